/*
 * Computes lag, state classes and delay steps from a due time, an observed offset and a previous
 * lag, all measured against a lag allowance that is capped by max(20000, previous lag). The same
 * clamp appears in computeLag, classifyState and computeDelayBucket, and saturatedAdd keeps the
 * sums from overflowing upward.
 */
package app.playback;

public final class TimeWindow {
    /**
     * Uses mode 0, so both values are stored as given.
     */
    public static final TimeWindow ZERO = new TimeWindow(0L, 0L, 0);
    public final long lagAllowance;
    public final long delayBudget;

    /**
     * Only the first two arguments are stored, unclamped; the other seven are not kept.
     */
    public TimeWindow(long lagAllowance, long delayBudget, boolean powerSaving, boolean dozing, boolean canPause,
                      boolean canLimitBuffer, long minimumPlaybackBuffer, long pauseBuffer, boolean started) {
        this.lagAllowance = lagAllowance;
        this.delayBudget = delayBudget;
    }

    /**
     * With an observed offset of 50000, an allowance of 30000 and a previous lag of 10000, the cap
     * is 20000, so the lag is 30000; a negative result becomes 0.
     */
    public long computeLag(long observedOffset, long previousLag) {
        long now = Math.max(0L, observedOffset);
        long clamp = Math.max(20000L, Math.max(0L, previousLag));
        return Math.max(0L, now - Math.min(lagAllowance, clamp));
    }

    /**
     * Returns 2 when either offset is not positive or the due time is past the observed offset
     * plus the capped allowance, 1 when it is within that bound, and 3 when the due time plus the
     * delay budget is still before the session offset.
     */
    public int classifyState(long dueTime, long observedOffset, long previousLag, long sessionOffset) {
        if (observedOffset <= 0L || sessionOffset <= 0L) {
            return 2;
        }
        if (TimeWindow.saturatedAdd(dueTime, delayBudget) >= sessionOffset) {
            long clamp = Math.max(20000L, Math.max(0L, previousLag));
            if (dueTime > TimeWindow.saturatedAdd(observedOffset, Math.min(lagAllowance, clamp))) {
                return 2;
            }
            return 1;
        }
        return 3;
    }

    /**
     * Rounds the gap up to thousands and clamps it to 1..10: a due time of 35500, an observed
     * offset of 30000 and an allowance of 0 give (5500 + 999) / 1000 = 6. A non-positive offset
     * gives 5.
     */
    public long computeDelayBucket(long dueTime, long observedOffset, long previousLag) {
        if (observedOffset <= 0L) {
            return 5L;
        }
        long clamp = Math.max(20000L, Math.max(0L, previousLag));
        return Math.max(1L, Math.min(10L, (dueTime - TimeWindow.saturatedAdd(observedOffset, Math.min(lagAllowance, clamp)) + 999L) / 1000L));
    }

    /**
     * A positive second term that would push the sum past Long.MAX_VALUE yields Long.MAX_VALUE
     * instead.
     */
    public static long saturatedAdd(long observedOffset, long dueTime) {
        if (dueTime > 0L && observedOffset > Long.MAX_VALUE - dueTime) {
            return Long.MAX_VALUE;
        }
        return observedOffset + dueTime;
    }

    // Mode 2 clamps the values; any other mode stores them as given.
    public TimeWindow(long lagAllowance, long delayBudget, int mode) {
        switch (mode) {
            case 2:
                this.lagAllowance = Math.max(0L, lagAllowance);
                this.delayBudget = Math.max(1L, delayBudget);
                return;
            default:
                this.lagAllowance = lagAllowance;
                this.delayBudget = delayBudget;
                return;
        }
    }
}
