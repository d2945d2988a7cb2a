package app.playback;

import android.os.SystemClock;
import android.view.View;

import app.cache.media.CodecFactory;
import app.cache.net.ExternalVideoWorker;
import app.system.NavigationQueue;
import app.system.WebPageSession;
import app.update.ActivityActionTask;
import app.update.ErrorReporter;
import app.update.PendingStartTask;
import app.update.TaskRunner;

import com.jalrobex.labi.cast.receiver.ProjectionDiscoveryService;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;
import com.pelvilia.receiver.webpage.WebPageModule;


/**
 * A small deferred task, picked by kind, on the object it was made for:
 * <ul>
 *   <li>1: body of an ExternalVideoWorker's thread, which runs the sender's commands until
 *       closed;</li>
 *   <li>5: on the main thread, closes a WebPageModule's web-page channels (active session and
 *       fallback queue) and clears them;</li>
 *   <li>15: the network-info timeout of a CodecFactory: reports "no info" to its waiting
 *       PendingStartTask (which ignores it once a result came or while the factory is enabled);</li>
 *   <li>25 and 26: for an ActivityActionTask, the activity shows its notice, or refreshes the
 *       runtime at once;</li>
 *   <li>28: the start retry of a ProjectionDiscoveryService while the TaskRunner is busy;</li>
 *   <li>29: the end of a pulse animation: the view scales back to normal.</li>
 * </ul>
 */
public final class ChannelStopTask implements Runnable {

    /** How long the discovery service waits between start retries. */
    static final long RETRY_INTERVAL_MS = 100L;

    public final int kind;

    public final Object target;

    public ChannelStopTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                // The worker runs its commands until close() sets stopped and unparks it.
                ((ExternalVideoWorker) target).runCommands();
                return;
            }
            case 5: {
                WebPageModule module = (WebPageModule) target;
                WebPageSession session = module.activeChannel;
                EncryptedPayload fallback = module.fallbackChannel;
                module.activeChannel = null;
                module.fallbackChannel = null;
                if (session != null) {
                    session.close();
                }
                if (fallback != null && fallback.second instanceof NavigationQueue) {
                    ((NavigationQueue) fallback.second).close();
                }
                return;
            }
            case 15: {
                CodecFactory factory = (CodecFactory) target;
                ((PendingStartTask) factory.secondary).onResult(factory, null);
                return;
            }
            case 25:
                ((ActivityActionTask) target).activity.showNotice(null, true);
                return;
            case 26:
                ((ActivityActionTask) target).activity.scheduleRuntimeRefresh(true);
                return;
            case 27:
                // A forced update no longer applies: the cast service is restored.
                ((app.update.UpgradeResultHandler) ((app.cast.timer.DispatchTask) target).payload).activity.refreshConnection();
                return;
            case 28:
                retryStart((ProjectionDiscoveryService) target);
                return;
            case 29: {
                View view = (View) target;
                view.animate().scaleX(1.0F).scaleY(1.0F).setDuration(70).start();
                return;
            }
            default:
                throw new IllegalStateException("Unknown task kind " + kind);
        }
    }

    /**
     * Starts the session once the TaskRunner is idle. While it stays busy the retry comes back
     * every 100 ms until the deadline; past it the service gives up and stops.
     */
    private void retryStart(ProjectionDiscoveryService service) {
        if (!service.releaseScheduled) {
            return;
        }
        if (TaskRunner.isIdle()) {
            service.releaseScheduled = false;
            service.startBackgroundSession();
            return;
        }
        if (SystemClock.elapsedRealtime() >= service.releaseDeadline) {
            service.releaseScheduled = false;
            ErrorReporter.logError("background-release-timeout", (Throwable) null);
            service.stopSelfSafely();
            return;
        }
        if (!service.handler.postDelayed(this, RETRY_INTERVAL_MS)) {
            service.releaseScheduled = false;
            service.stopSelfSafely();
        }
    }
}
