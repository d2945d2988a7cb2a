package clock;

/**
 * The output latency of a mirroring session, estimated from presentation samples: a ring of the
 * last five measured lags, the times of the last seen and accepted samples, and the current
 * estimate, which MirrorMediaSession moves toward the median.
 */
public final class LatencyEstimator {
    public final long[] samples = new long[5];
    public final long[] sorted = new long[5];
    public int index;
    public int count;
    public long estimateUs;
    public long lastSeenNs;
    public long lastAcceptNs;
    public long lastTimestampNs;

    /** Drops the sample history; the estimate itself is kept. */
    public void reset() {
        index = 0;
        count = 0;
        lastSeenNs = 0L;
        lastAcceptNs = 0L;
        lastTimestampNs = 0L;
    }
}
