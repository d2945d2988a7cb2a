package audio;

/**
 * Playback clock state by kind. Kind 0 unwraps an AudioTrack playhead, which the device reports
 * as an unsigned 32-bit frame count, into a running 64-bit count (lastRaw is Long.MIN_VALUE
 * before the first reading). Kind 2 holds the clock offset a player adjusts from timestamp samples
 * (offsetUs, the last sample and the last adjustment).
 */
public final class AdmissionPolicy {
    public final int kind;
    public long lastRaw = Long.MIN_VALUE;
    public long wrapOffset;
    public long unwrapped;
    public long offsetUs;
    public long lastSampleUs;
    public long lastAdjustUs;

    public AdmissionPolicy(int kind) {
        this.kind = kind;
    }

    /**
     * A reading below the last one while playing is a wraparound past 2^32. While not playing the
     * device may restart its count, so a lower reading is taken as it is.
     */
    public void update(long raw, boolean playing) {
        if (lastRaw != Long.MIN_VALUE && raw < lastRaw) {
            if (playing) wrapOffset += 1L << 32;
            else wrapOffset = 0;
        }
        lastRaw = raw;
        unwrapped = wrapOffset + raw;
    }
}
