/*
 * Release listener for one player adapter that forwards success or failure to PlaybackSession's
 * static handlers, along with the session and the sequence captured at creation. Both ordinal
 * values route to the same handlers.
 */
package app.capability;

public final class ReleaseCallback implements ReleaseCallback2 {
    public final PlaybackSession session;
    /**
     * Passed unchanged to both handlers.
     */
    public final long copySeq;
    public final PlayerAdapter adapter;
    public final int ordinal;

    public ReleaseCallback(PlaybackSession paramPlaybackSession, long paramLong, PlayerAdapter paramPlayerAttempt, int paramInt) {
        this.session = paramPlaybackSession;
        this.copySeq = paramLong;
        this.adapter = paramPlayerAttempt;
        this.ordinal = paramInt;
    }

    @Override
    public final void onReleased() {
        switch (ordinal) {
            case 0:
                PlaybackSession.onAdapterReleased(session, copySeq);
                break;
            default:
                PlaybackSession.onAdapterReleased(session, copySeq);
                break;
        }
    }

    @Override
    public final void onError(Throwable paramThrowable) {
        switch (ordinal) {
            case 0:
                PlaybackSession.onAdapterReleaseFailed(session, copySeq, adapter, paramThrowable);
                break;
            default:
                PlaybackSession.onAdapterReleaseFailed(session, copySeq, adapter, paramThrowable);
                break;
        }
    }
}
