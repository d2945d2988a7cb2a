package audio;

/**
 * Playback-rate control in thousandths of nominal (1000 = normal speed). The offset reported by
 * the output (presentation time minus media time) is compared with the first one seen; a growing
 * offset means audio falls behind and is sped up, a shrinking one slows it, by 1 per mille per
 * millisecond of drift, within ±maxDeviation. A new rate is decided at most once per intervalMs.
 */
public final class RateState {
    public final int maxDeviation;
    public final long intervalMs;
    public int appliedRate = 1_000;
    public int targetRate = 1_000;
    public long lastChangeMs = -1;
    public long lastUpdateMs;
    public long baselineUs = Long.MIN_VALUE;
    /** When the current target first differed from the applied rate; -1 while they agree. */
    public long pendingSince = -1;

    public RateState(int maxDeviation, long intervalMs) {
        this.maxDeviation = maxDeviation;
        this.intervalMs = intervalMs;
        this.lastUpdateMs = -intervalMs;
    }

    /** setPlaybackRate changes the resampler in coarser steps before API 23, so the band is narrower there. */
    public static RateState forSdk(int sdk) {
        return new RateState(sdk >= 23 ? 20 : 10, 1_000L);
    }

    /** Long.MIN_VALUE as offset means no usable reading: the rate goes back to nominal. */
    public int computeRate(long offsetUs, long nowMs) {
        if (offsetUs == Long.MIN_VALUE) {
            baselineUs = Long.MIN_VALUE;
            targetRate = 1_000;
            return targetRate;
        }
        // A negative lastUpdateMs marks a fresh or flushed output: its offset is the new baseline.
        if (baselineUs == Long.MIN_VALUE || lastUpdateMs < 0) {
            baselineUs = offsetUs;
            lastUpdateMs = Math.max(0L, nowMs);
            return appliedRate;
        }
        if (nowMs - lastUpdateMs < intervalMs) return appliedRate;
        long driftMs = (offsetUs - baselineUs) / 1_000L;
        targetRate = (int) Math.max(1_000L - maxDeviation, Math.min(1_000L + maxDeviation, 1_000L + driftMs));
        lastUpdateMs = nowMs;
        if (targetRate != appliedRate) {
            lastChangeMs = nowMs;
            if (pendingSince < 0) pendingSince = nowMs;
        } else {
            pendingSince = -1;
        }
        return targetRate;
    }
}
