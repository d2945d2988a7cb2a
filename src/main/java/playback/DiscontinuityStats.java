package playback;

/** Counts of the re-anchors of the RTSP audio write loop: requested resets and pts gaps. */
public final class DiscontinuityStats {
    public long resets;
    public long gaps;
    public long maxGapUs;

    public synchronized void onReset() {
        resets++;
    }

    public synchronized void onGap(long gapUs) {
        gaps++;
        maxGapUs = Math.max(maxGapUs, Math.abs(gapUs));
    }
}
