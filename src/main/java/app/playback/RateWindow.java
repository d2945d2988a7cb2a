package app.playback;

/**
 * The pacing clock of decoded video frames: frames are released at anchorNs plus their pts distance
 * from anchorPtsUs, starting latencyNs after the anchor frame; a frame later than lateToleranceNs
 * starts a new anchor. With smoothing, spacing follows the last released frame.
 */
public final class RateWindow {

    public final long latencyNs;

    public final long lateToleranceNs;

    public final boolean smoothing;

    public long anchorPtsUs;

    public long anchorNs;

    public long lastPtsUs;

    public long lastDeadlineNs;

    public long lastReleasedPtsUs;

    public long lastReleasedNs;

    /**
     * @param latencyUs delay of an anchor frame's release after it is decoded, in microseconds
     * @param lateToleranceMs how late a frame may be against the anchor before a new anchor starts
     * @param smoothing whether spacing follows the last released frame
     */
    public RateWindow(long latencyUs, long lateToleranceMs, boolean smoothing) {
        this.latencyNs = Math.max(0L, latencyUs) * 1000L;
        this.lateToleranceNs = Math.max(0L, lateToleranceMs) * 1_000_000L;
        this.smoothing = smoothing;
        resetWindow();
    }

    /** Forgets the anchor and the last frames, so the next frame starts a new anchor. */
    public void resetWindow() {
        anchorPtsUs = Long.MIN_VALUE;
        anchorNs = 0L;
        lastPtsUs = Long.MIN_VALUE;
        lastDeadlineNs = 0L;
        lastReleasedPtsUs = Long.MIN_VALUE;
        lastReleasedNs = 0L;
    }
}
