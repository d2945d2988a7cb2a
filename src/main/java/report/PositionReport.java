package report;

import app.capability.SeekSource;

/**
 * One position report of the session: the position to show (a seek target while it settles),
 * the adapter's raw position, the duration, the pending seek target and its age (-1 when no seek
 * is pending) and the seek's source.
 */
public final class PositionReport {
    public final long positionMs;
    public final long rawPositionMs;
    public final long durationMs;
    public final long targetPositionMs;
    public final long targetAgeMs;
    public final SeekSource source;

    public PositionReport(long positionMs, long rawPositionMs, long durationMs, long targetPositionMs, long targetAgeMs,
            SeekSource source) {
        this.positionMs = Math.max(0L, positionMs);
        this.rawPositionMs = Math.max(0L, rawPositionMs);
        this.durationMs = Math.max(0L, durationMs);
        this.targetPositionMs = targetPositionMs;
        this.targetAgeMs = targetAgeMs;
        this.source = source == null ? SeekSource.UNKNOWN : source;
    }
}
