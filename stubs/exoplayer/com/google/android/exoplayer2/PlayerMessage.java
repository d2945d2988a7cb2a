// Stand-in for ExoPlayer's com.google.android.exoplayer2.PlayerMessage (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2;

/** A message to a player component: its target (a), type (d) and payload (e). */
public final class PlayerMessage {

    /** Receives messages; u handles one. */
    public interface Target {
        void u(int messageType, Object payload) throws ExoPlaybackException;
    }

    public final Target a;

    public final int d;

    public final Object e;

    private boolean processed;

    public PlayerMessage(Target target, int type, Object payload) {
        this.a = target;
        this.d = type;
        this.e = payload;
    }

    /** markAsProcessed: wakes a thread waiting for the delivery. */
    public synchronized void b(boolean isDelivered) {
        processed = true;
        notifyAll();
    }
}
