/*
 * Runs a state-changed notification for a manifest index on a playback session, but only if the
 * session has not moved on since this callback was built. The sequence is compared while holding
 * the session's lock. The notification is sent after that lock is released.
 */
package app.capability;

import app.legal.ManifestIndex;

public final class DeferredCallback implements Runnable {
    public final PlaybackSession session;
    /**
     * Value of the session's stateEventSequence when this callback was built.
     */
    public final long seq;
    public final ManifestIndex callback;
    public final int kind;

    public DeferredCallback(PlaybackSession paramPlaybackSession, long paramLong, ManifestIndex paramManifestIndex, int paramInt) {
        this.session = paramPlaybackSession;
        this.seq = paramLong;
        this.callback = paramManifestIndex;
        this.kind = paramInt;
    }

    @Override
    public final void run() {
        // Kind 0 also needs playbackStage 5; other kinds check only stateEventSequence.
        switch (kind) {
            case 0:
                fireDeferredCallbacks();
                break;
            default:
                synchronized (session) {
                    // Any state event after construction changes stateEventSequence, so this
                    // callback then returns without notifying.
                    if (seq != session.stateEventSequence) {
                        return;
                    }
                }
                this.session.notifyStateChanged(this.callback);
                break;
        }
    }

    private void fireDeferredCallbacks() {
        synchronized (this.session) {
            if (this.seq != this.session.stateEventSequence || this.session.playbackStage != 5) {
                return;
            }
        }
        this.session.notifyStateChanged(this.callback);
    }
}
