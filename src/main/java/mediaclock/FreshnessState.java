package mediaclock;

/**
 * The state of the decoder-output freshness check: its mode (1 disabled, 2 observe only,
 * 3 enforce), thresholds, the last clock seen, the worst lateness and whether the next accepted
 * frame resets the clock epoch. Guarded by its own monitor.
 */
public final class FreshnessState {

    public final int mode;

    public final long clockStallThresholdUs;

    public final long absoluteLateAcceptUs;

    public final boolean verbose;

    public long lastClockUs = -1L;

    public long maxLateUs;

    public boolean pendingClockEpochReset;

    public long onTimeRenderCount;

    public long lastOnTimeLateUs;

    public FreshnessState(int mode, long clockStallThresholdUs, long absoluteLateAcceptUs, boolean verbose) {
        this.mode = mode;
        this.clockStallThresholdUs = Math.max(0L, clockStallThresholdUs);
        this.absoluteLateAcceptUs = Math.max(0L, absoluteLateAcceptUs);
        this.verbose = verbose;
    }

    /** A frame within the stall threshold was let through, lateUs behind the clock. */
    public void recordOnTimeRender(long lateUs) {
        onTimeRenderCount++;
        lastOnTimeLateUs = lateUs;
    }
}
