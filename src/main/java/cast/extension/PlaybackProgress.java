package cast.extension;

/** Immutable playback progress. */
public final class PlaybackProgress {
    final String label;
    final long position;
    final long duration;
    final long buffered;
    public static final PlaybackProgress EMPTY = new PlaybackProgress(0L, 0L, 0L, "");

    PlaybackProgress(long position, long duration, long buffered, String label) {
        // A null label becomes empty and negative values clamp to 0. Position is not limited to
        // duration.
        this.label = label == null ? "" : label;
        this.position = Math.max(0L, position);
        this.duration = Math.max(0L, duration);
        this.buffered = Math.max(0L, buffered);
    }
}
