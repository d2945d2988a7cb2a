package app.cast.timer;

/**
 * The player's media clock as the pointer overlay needs it: the media generation, the media time
 * in microseconds at the anchor, the System.nanoTime of that anchor, and whether the clock runs.
 */
public final class SyncWindow {
    public static final SyncWindow DISABLED = new SyncWindow(0L, 0L, 0L, false);

    public final long generation;
    public final long mediaTimeUs;
    public final long anchorNanos;
    public final boolean enabled;

    public SyncWindow(long generation, long mediaTimeUs, long anchorNanos, boolean enabled) {
        this.generation = generation;
        this.mediaTimeUs = mediaTimeUs;
        this.anchorNanos = anchorNanos;
        this.enabled = enabled;
    }
}
