/*
 * Watches screen-on and user-present broadcasts and debounces the resulting wake events on the
 * main looper. register adds a MultiEventReceiver once per registration, onScreenWake records the
 * latest reason and reposts the delayed wake task, and unregister cancels that task and drops the
 * receiver and listener. All three lock on the monitor itself.
 */
package cast.extension;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import app.cache.net.MultiEventReceiver;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;

public final class ScreenWakeMonitor {
  public Object listener;
  public String reason;
  public final Object wakeTask;
  public boolean registered;
  /**
   * Typed Object so the second constructor can store other objects here; the casts below expect
   * the Handler and ActionTask that the no-argument constructor sets.
   */
  public final Object handler;
  public Object receiver;

  public ScreenWakeMonitor() {
    Handler handler = new Handler(Looper.getMainLooper());
    this.reason = "";
    this.wakeTask = new ActionTask(1, this);
    this.handler = handler;
  }

  // Stores the latest reason and reposts the wake task 500 ms later, collapsing bursts of events.
  public static void onScreenWake(ScreenWakeMonitor screenWakeMonitor, String reason) {
    synchronized (screenWakeMonitor) {
      // An empty reason becomes screen-wake; a null one would throw here.
      screenWakeMonitor.reason = reason.length() == 0 ? "screen-wake" : reason;
      ((Handler) screenWakeMonitor.handler).removeCallbacks((ActionTask) screenWakeMonitor.wakeTask);
      ((Handler) screenWakeMonitor.handler).postDelayed((ActionTask) screenWakeMonitor.wakeTask, 500L);
    }
  }

  public ScreenWakeMonitor(long id, DlnaHttpServer httpServer, SsdpPublisher ssdpPublisher, CastReceiverSupport receiverSupport, UpnpEventPublisher eventPublisher, boolean registered, String reason) {
      this.handler = httpServer;
      this.receiver = ssdpPublisher;
      this.listener = receiverSupport;
      this.wakeTask = eventPublisher;
      this.registered = registered;
      this.reason = reason;
   }

   public final synchronized void register(Context context, DebugFaultRouter router) {
      // Repeated calls or a null context do nothing, so the receiver is registered at most once.
      if (!this.registered && context != null) {
         this.listener = router;
         this.receiver = new MultiEventReceiver(7, this);
         IntentFilter filter = new IntentFilter();
         filter.addAction("android.intent.action.SCREEN_ON");
         filter.addAction("android.intent.action.USER_PRESENT");
         context.registerReceiver((MultiEventReceiver)this.receiver, filter);
         this.registered = true;
      }
   }

   public final synchronized void unregister(Context context) {
      ((Handler)this.handler).removeCallbacks((ActionTask)this.wakeTask);
      if (!this.registered) {
         this.listener = null;
         this.receiver = null;
         this.reason = "";
      } else {
         if (context != null) {
            // Failures from unregisterReceiver are ignored so the fields below are still cleared.
            try {
               MultiEventReceiver registeredReceiver = (MultiEventReceiver)this.receiver;
               if (registeredReceiver != null) {
                  context.unregisterReceiver(registeredReceiver);
               }
            } catch (Exception e) {
            }
         }

         this.registered = false;
         this.listener = null;
         this.receiver = null;
         this.reason = "";
      }
   }
}
