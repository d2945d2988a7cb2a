package app.metadata;

/**
 * What a playback session tells its listeners about its video output: which session, media
 * generation, render attempt and surface generation the facts belong to, and the output
 * capabilities (quality enhancement state) at that point. A listener hands it back to the
 * session to check it is still current.
 */
public final class MetadataEvent {
    public final Object session;
    public final long generation;
    public final long renderAttempt;
    public final long surfaceGeneration;
    public final Object capabilities;

    public MetadataEvent(Object session, long generation, long renderAttempt, long surfaceGeneration,
            Object capabilities) {
        this.session = session;
        this.generation = generation;
        this.renderAttempt = renderAttempt;
        this.surfaceGeneration = surfaceGeneration;
        this.capabilities = capabilities;
    }

    /** Two capability values are the same when both are null or they are equal. */
    public static boolean sameCapabilities(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
