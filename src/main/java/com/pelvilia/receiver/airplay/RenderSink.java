package com.pelvilia.receiver.airplay;

/**
 * The last frame a video output presented: the frame token (timeUs), its id and count, the
 * release time, and the codec generation (presentationTime) it belongs to.
 */
public final class RenderSink {
    public final long timeUs;
    public final long frameId;
    public final long frameCount;
    public final long releaseNs;
    public final long presentationTime;

    public RenderSink(long timeUs, long frameId, long frameCount, long releaseNs, long presentationTime) {
        this.timeUs = timeUs;
        this.frameId = frameId;
        this.frameCount = frameCount;
        this.releaseNs = releaseNs;
        this.presentationTime = presentationTime;
    }
}
