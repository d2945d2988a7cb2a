/*
 * Posts a single 2-second timeout task on the given handler. scheduleTimeout removes any earlier
 * post first, so calling it again restarts the delay instead of queueing a second run.
 * cancelTimeout removes the post, clears pending and advances generation.
 */
package app.update;

import android.content.Context;
import android.os.Handler;

import com.jalrobex.labi.cast.receiver.MainActivity;

import java.util.concurrent.ExecutorService;


public final class IdleTimer {
    public final Context appContext;
    public final Handler handler;
    public final ExecutorService executor;
    public final DelayedActivityTask delayedTask;
    public final SampleSmoother state = new SampleSmoother();
    public final app.cast.timer.DispatchTask timeoutTask = new app.cast.timer.DispatchTask(17, this);
    public String lastMessage = "";
    public int generation;
    public boolean active;
    public boolean pending;

    public IdleTimer(MainActivity activity, Handler uiHandler, ExecutorService executor, DelayedActivityTask openTask) {
        // Only the application context is kept, not the activity.
        Context applicationContext = activity.getApplicationContext();
        appContext = applicationContext;
        handler = uiHandler;
        this.executor = executor;
        delayedTask = openTask;
    }

    public final void scheduleTimeout() {
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 2000L);
    }

    public final void cancelTimeout() {
        handler.removeCallbacks(timeoutTask);
        pending = false;
        generation++;
    }

}
