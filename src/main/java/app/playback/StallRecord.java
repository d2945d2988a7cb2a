package app.playback;

/** The last input stall of the video pipeline: the frame it stalled on and how long things had waited. */
public final class StallRecord {

    public final long ptsUs;
    public final long queueGeneration;
    public final long codecGeneration;
    public final long atMs;
    public final long frameAgeMs;
    public final long stallMs;
    public final long renderWaitMs;

    public StallRecord(long ptsUs, long queueGeneration, long codecGeneration, long atMs, long frameAgeMs, long stallMs, long renderWaitMs) {
        this.ptsUs = ptsUs;
        this.queueGeneration = queueGeneration;
        this.codecGeneration = codecGeneration;
        this.atMs = atMs;
        this.frameAgeMs = frameAgeMs;
        this.stallMs = stallMs;
        this.renderWaitMs = renderWaitMs;
    }

    @Override
    public String toString() {
        return "ptsUs=" + ptsUs + " queueGeneration=" + queueGeneration + " codecGeneration=" + codecGeneration
                + " atMs=" + atMs + " frameAgeMs=" + frameAgeMs + " stallMs=" + stallMs + " renderWaitMs=" + renderWaitMs;
    }
}
