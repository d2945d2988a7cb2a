/*
 * Runs one of four PlaybackActivity steps chosen by code, and each step returns at once if the
 * activity is destroyed or finishing. Codes 0 and 1 both consume the pending source name through
 * its FlagValue, so only the one that runs first attaches the runtime. Code 0 logs a warning and
 * adds a fallback suffix, while code 1 also cancels the startup watchdog. Code 2 and other values
 * reapply the runtime's current state: code 2 only before content is active, and other values only
 * after.
 */
package app.update;

import android.os.SystemClock;
import android.view.View;

import app.cache.net.ReceiverRuntime;
import cast.route.FlagValue;
import com.jalrobex.labi.cast.receiver.PlaybackActivity;

public final class PlaybackTaskRunner implements Runnable {
    public final PlaybackActivity activity;
    public final int code;

    public PlaybackTaskRunner(PlaybackActivity activity, int code) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0: {
                PlaybackActivity activity = this.activity;
                if (activity.destroyed || activity.isFinishing()) {
                    return;
                }
                // enabled marks the name as taken. The first run sets it and clears the name, and
                // later runs see it set and get null.
                FlagValue flag = activity.pendingSource;
                boolean wasEnabled = flag.enabled;
                String name = null;
                // Consume the pending source only once.
                if (!wasEnabled) {
                    flag.enabled = true;
                    name = flag.name;
                    flag.name = null;
                }
                if (name != null) {
                    // Elapsed time is zero when no creation time was recorded. With creation at
                    // 10000 and now at 10450, it is 450.
                    StringBuilder builder = new StringBuilder("timeoutMs=500 elapsedMs=").append(activity.createdElapsedMs > 0L ? Math.max(0L, SystemClock.elapsedRealtime() - activity.createdElapsedMs) : 0L).append(" windowAttached=");
                    View host = activity.playbackHost;
                    StringBuilder windowBuilder = builder.append(host != null && host.getWindowToken() != null).append(" shown=");
                    View shownView = activity.playbackHost;
                    String text = windowBuilder.append(shownView != null && shownView.isShown()).append(" resumed=").append(activity.resumed).toString();
                    activity.traceLog.warn("playback-shell", "first-draw-fallback", text);
                    // The suffix on the source name tells the fallback attach apart from a normal
                    // one.
                    activity.attachRuntime(name.concat("-first-draw-fallback"));
                    return;
                }
                return;
            }
            case 1: {
                PlaybackActivity activity = this.activity;
                if (activity.destroyed || activity.isFinishing()) {
                    return;
                }
                // Removing the startup watchdog here stops a pending post of it from running after
                // a normal first draw.
                activity.mainHandler.removeCallbacks(activity.startupWatchdog);
                FlagValue flag = activity.pendingSource;
                boolean wasEnabled = flag.enabled;
                String name = null;
                if (!wasEnabled) {
                    flag.enabled = true;
                    name = flag.name;
                    flag.name = null;
                }
                // This is logged even when the name was already taken; attachPending records which
                // case occurred.
                String text = new StringBuilder("attachPending=").append(name != null).append(" elapsedMs=").append(activity.createdElapsedMs > 0L ? Math.max(0L, SystemClock.elapsedRealtime() - activity.createdElapsedMs) : 0L).toString();
                activity.traceLog.debug("playback-shell", "first-draw", text);
                if (name != null) {
                    activity.attachRuntime(name);
                    return;
                }
                return;
            }
            case 2: {
                PlaybackActivity activity = this.activity;
                if (activity.destroyed || activity.isFinishing() || activity.contentActive) {
                    return;
                }
                ReceiverRuntime runtime = activity.playbackSession;
                if (runtime != null) {
                    PlaybackActivity.applyPlaybackState(activity, runtime.currentState());
                    return;
                }
                // With no runtime, the activity finishes only once the wall clock passes
                // startDeadlineMs. Before that, the run does nothing.
                if (System.currentTimeMillis() > activity.startDeadlineMs) {
                    activity.finish();
                    return;
                }
                return;
            }
            default: {
                PlaybackActivity activity = this.activity;
                // closeScheduled is cleared before the checks, so it resets even when the activity
                // is gone or content is inactive.
                activity.closeScheduled = false;
                if (activity.destroyed || activity.isFinishing() || !activity.contentActive) {
                    return;
                }
                ReceiverRuntime runtime = activity.playbackSession;
                if (runtime != null) {
                    PlaybackActivity.applyPlaybackState(activity, runtime.currentState());
                }
            }
        }
    }
}
