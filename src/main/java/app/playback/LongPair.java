package app.playback;

/**
 * Mutable pair of long values.
 */
public final class LongPair {
    /**
     * Both fields are mutable and there is no equals or hashCode, so pairs compare by identity.
     */
    public long first;
    public long second;

    public LongPair(long first, long second) {
        this.first = first;
        this.second = second;
    }
}
