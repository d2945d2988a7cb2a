package playback;

/**
 * The A/V offset correction of the RTSP audio pipeline. The pipeline steps {@link #offset} under
 * this object's lock; the other fields time the steps (-1 means unset).
 */
public final class DriftMonitor {
    public int direction;
    public long directionSince = -1L;
    public long stableSince = -1L;
    public long offset;
    public long lastAdjust;

    /** The target latency moved by the current correction, never below 0. */
    public synchronized long applyOffset(long targetUs) {
        long sum = targetUs + offset;
        if (((targetUs ^ sum) & (offset ^ sum)) < 0L) {
            sum = offset > 0L ? Long.MAX_VALUE : 0L;
        }
        return Math.max(0L, sum);
    }

    public synchronized void reset() {
        direction = 0;
        directionSince = -1L;
        stableSince = -1L;
        offset = 0L;
        lastAdjust = 0L;
    }
}
