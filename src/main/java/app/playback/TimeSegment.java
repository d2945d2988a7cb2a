package app.playback;

/**
 * One stretch of time-stretched audio output: the output frames [startFrame, endFrame) were
 * played at rate (per mille) from sourceFrames input frames that start at ptsUs and last
 * durationUs.
 */
public final class TimeSegment {
    public final int rate;
    public final long startFrame;
    public final long endFrame;
    public final long ptsUs;
    public final long durationUs;
    public final long sourceFrames;

    public TimeSegment(int rate, long startFrame, long endFrame, long ptsUs, long durationUs, long sourceFrames) {
        this.rate = rate;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.ptsUs = ptsUs;
        this.durationUs = durationUs;
        this.sourceFrames = sourceFrames;
    }
}
