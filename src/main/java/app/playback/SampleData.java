package app.playback;

import app.cache.net.MatchCondition;

/**
 * A payload with a timestamp, a duration and flags.
 */
public final class SampleData {
    public final Object payload;
    public final long timestampUs;
    public final long durationUs;
    public final long flags;

    /**
     * Copies the provided bytes so later caller mutation cannot affect stored data; a null array becomes empty
     * and a negative timestamp becomes zero.
     */
    public SampleData(byte[] payload, long timestampUs, long durationUs, long flags) {
        // Readers must handle either payload type, byte[] or MatchCondition.
        this.payload = payload == null ? new byte[0] : payload.clone();
        this.timestampUs = Math.max(0L, timestampUs);
        // The duration is stored without clamping and may be negative.
        this.durationUs = durationUs;
        this.flags = flags;
    }

    /** Stores the given condition as the payload. */
    public SampleData(long timestampUs, long durationUs, long flags, MatchCondition payload) {
        // Unlike the byte constructor, this one does not clamp the timestamp, and it stores the
        // condition by reference.
        this.timestampUs = timestampUs;
        this.durationUs = durationUs;
        this.flags = flags;
        this.payload = payload;
    }
}
