package playback.events;

import android.os.Handler;

/**
 * An owner that reacts to a broadcast on its own thread (MultiEventReceiver's KIND_RENEWAL): the
 * receiver posts the owner's action to its handler instead of running it on the broadcast thread.
 */
public final class ClockSnapshot {
    public final Handler handler;
    public final Runnable action;

    public ClockSnapshot(Handler handler, Runnable action) {
        this.handler = handler;
        this.action = action;
    }
}
