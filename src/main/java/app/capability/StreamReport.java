package app.capability;

/** A stream statistics report with the video size and enhancement state it was taken under. */
public final class StreamReport {
    public final VideoFormat videoSize;
    public final QualityEnhancementState enhancementState;
    public final StreamStats streamStats;

    public StreamReport(VideoFormat videoSize, QualityEnhancementState enhancementState, StreamStats streamStats) {
        this.videoSize = videoSize;
        this.enhancementState = enhancementState;
        this.streamStats = streamStats;
    }
}
