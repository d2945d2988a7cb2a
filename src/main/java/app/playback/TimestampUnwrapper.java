package app.playback;

/**
 * A playback session's position snapshot for the diagnostics report (cast/extension/SessionDiagnostics):
 * the position (baseTimestamp), the adapter's own position (offset) and the duration (lastEstimate), in
 * milliseconds, and the pending seek: its target (lastRaw), its age (unwrapped) and its source (points),
 * -1 and null when no seek is pending.
 */
public final class TimestampUnwrapper {
    public final long baseTimestamp;
    public final long offset;
    public final long lastEstimate;
    public final long lastRaw;
    public final long unwrapped;
    public final Object points;

    public TimestampUnwrapper(long positionMs, long adapterPositionMs, long durationMs,
            long pendingSeekPositionMs, long pendingSeekAgeMs, Object pendingSeekSource) {
        this.baseTimestamp = positionMs;
        this.offset = adapterPositionMs;
        this.lastEstimate = durationMs;
        this.lastRaw = pendingSeekPositionMs;
        this.unwrapped = pendingSeekAgeMs;
        this.points = pendingSeekSource;
    }
}
