package timing;

/** Interval checks on millisecond clocks. */
public final class IntervalMath {

    private IntervalMath() {
    }

    /**
     * Whether at least thresholdMs passed since lastMs, or since startMs when nothing happened yet
     * (lastMs 0 or less, or before the start).
     */
    public static boolean isIntervalElapsed(long nowMs, long startMs, long lastMs, long thresholdMs) {
        long sinceMs = lastMs > 0L && lastMs >= startMs ? lastMs : startMs;
        return nowMs - sinceMs >= thresholdMs;
    }
}
