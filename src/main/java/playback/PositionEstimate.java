package playback;

/**
 * One estimate of the played frame position of an RTSP AudioTrack: the position itself, the
 * clamped playback head it was built from, how it was obtained, and the System.nanoTime() it
 * stands for.
 */
public final class PositionEstimate {
    public final long framePosition;
    public final long headPosition;
    public final boolean interpolated;
    public final boolean rejected;
    public final boolean stale;
    public final boolean outOfRange;
    public final long driftSignedUs;
    public final long driftAbsUs;
    public final boolean reset;
    public long systemNanos;

    public PositionEstimate(long framePosition, long headPosition, boolean interpolated, boolean rejected,
            boolean stale, boolean outOfRange, long driftSignedUs, long driftAbsUs, boolean reset) {
        this.framePosition = framePosition;
        this.headPosition = headPosition;
        this.interpolated = interpolated;
        this.rejected = rejected;
        this.stale = stale;
        this.outOfRange = outOfRange;
        this.driftSignedUs = driftSignedUs;
        this.driftAbsUs = driftAbsUs;
        this.reset = reset;
    }
}
