package timing;

/** Maps a stream timestamp (µs) to the local System.nanoTime() clock in µs by a fixed offset. */
public final class ClockMapping {
    public final long offsetUs;

    public ClockMapping(long offsetUs) {
        this.offsetUs = offsetUs;
    }

    public long map(long streamTimeUs) {
        return streamTimeUs + offsetUs;
    }
}
