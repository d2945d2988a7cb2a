package cast.extension;

/** Immutable playback progress. */
public final class PlaybackProgress {
    public final String source;
    public final long sequence;
    public final long position;
    public final long duration;

    public static final PlaybackProgress EMPTY = new PlaybackProgress(0L, 0L, 0L, "");

    PlaybackProgress(long sequence, long position, long duration, String source) {
        // A null source becomes empty and negative values clamp to 0. Position is not limited to
        // duration.
        this.source = source == null ? "" : source;
        this.sequence = Math.max(0L, sequence);
        this.position = Math.max(0L, position);
        this.duration = Math.max(0L, duration);
    }
}
