package playback;

/**
 * Decides what the write loop does with a buffer from the playback position against now:
 * 1 plays, 2 waits (the position is ahead), 3 catches up (behind, when the speed policy and a
 * stable output allow it), 4 resyncs (too far off). Settled once 500 ms have passed since a
 * restart.
 */
public final class SyncDecider {
    public static final long SETTLE_MS = 500L;
    public static final long WAIT_US = 20000L;
    public static final long CATCH_UP_US = 40000L;
    public static final long RESYNC_US = 200000L;
    public long startMs = Long.MIN_VALUE;
    public long lastMs = Long.MIN_VALUE;

    public void update(long nowMs) {
        if (startMs == Long.MIN_VALUE) {
            startMs = nowMs;
        }
        lastMs = nowMs;
    }

    public boolean isSettled() {
        return startMs != Long.MIN_VALUE && lastMs - startMs >= SETTLE_MS;
    }

    public void restart(long nowMs) {
        startMs = nowMs;
        lastMs = nowMs;
    }

    public int decide(long positionUs, long nowUs, boolean speedUpEligible, boolean midRangeEligible, boolean stable) {
        long lateUs = nowUs - positionUs;
        if (lateUs < -WAIT_US) {
            return 2;
        }
        if (lateUs > RESYNC_US) {
            return 4;
        }
        if (lateUs > CATCH_UP_US && stable && (speedUpEligible || midRangeEligible)) {
            return 3;
        }
        return 1;
    }
}
