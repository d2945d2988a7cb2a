/*
 * Captures a session's identity values at creation so a later action can tell whether they still
 * hold.
 */
package app.capability;

public final class StaleCheck {
    public final PlaybackSession session;
    public final PlayerAdapter adapter;
    public final long mediaGeneration;
    public final long positionBase;
    public final long renderAttempt;
    public final long surfaceGeneration;

    public StaleCheck(PlaybackSession playbackSession, PlayerAdapter adapter, long mediaGeneration, long positionBase, long playerAttempt, long surfaceGeneration) {
        this.session = playbackSession;
        this.adapter = adapter;
        this.mediaGeneration = mediaGeneration;
        this.positionBase = positionBase;
        this.renderAttempt = playerAttempt;
        this.surfaceGeneration = surfaceGeneration;
    }

    /**
     * Under the session lock, returns true only if the playback mode is ready, the first frame was
     * rendered and the adapter is the same object. Media generation, adapterGeneration (held here
     * as positionBase), render attempt and surface generation must also equal the captured values.
     * Any change makes this check false.
     */
    public final boolean isCurrent() {
        synchronized (this.session) {
            return this.session.playbackMode.isReady() && this.session.firstFrameRendered && this.session.adapter == this.adapter && this.session.mediaGeneration == this.mediaGeneration && this.session.adapterGeneration == this.positionBase && this.session.renderAttempt == this.renderAttempt && this.session.surfaceGeneration == this.surfaceGeneration;
        }
    }
}
