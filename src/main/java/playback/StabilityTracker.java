package playback;

/** Stable once one second has passed since the first check after a reset. */
public final class StabilityTracker {
    public static final long STABLE_AFTER_US = 1000000L;
    public long sinceUs = Long.MIN_VALUE;

    public boolean isStable(long nowUs) {
        if (sinceUs == Long.MIN_VALUE) {
            sinceUs = nowUs;
        }
        return nowUs - sinceUs >= STABLE_AFTER_US;
    }

    public void reset() {
        sinceUs = Long.MIN_VALUE;
    }
}
