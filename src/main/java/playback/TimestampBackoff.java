package playback;

/**
 * Pauses AudioTrack timestamp queries for backoffMs after maxFailures rejected timestamps in a
 * row; nextQueryMs 0 means no pause.
 */
public final class TimestampBackoff {
    public final int maxFailures;
    public final long backoffMs;
    public int failures;
    public long nextQueryMs;

    public TimestampBackoff(int maxFailures, long backoffMs) {
        this.maxFailures = Math.max(1, maxFailures);
        this.backoffMs = Math.max(0L, backoffMs);
    }
}
