package snapshot;

/**
 * What PlaybackSession last told its listeners about the picture: the session, the media
 * generation, render attempt and surface generation it belongs to, and the quality enhancement
 * state then in force. Listeners hand it back to ask whether it is still current.
 */
public final class InfoSnapshot {
    public final Object session;
    public final long generation;
    public final long renderAttempt;
    public final long surfaceGeneration;
    public final Object capabilities;

    public InfoSnapshot(Object session, long generation, long renderAttempt, long surfaceGeneration, Object capabilities) {
        this.session = session;
        this.generation = generation;
        this.renderAttempt = renderAttempt;
        this.surfaceGeneration = surfaceGeneration;
        this.capabilities = capabilities;
    }
}
