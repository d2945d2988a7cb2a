package app.capability;

/** Mutable limits that ResourceConfig copies; every limit starts at 0, false or empty. */
public final class ResourceConfigBuilder {
    public long minApiLevel;
    public long minTotalMemoryBytes;
    public boolean allowSoftwareDecode;
    public boolean allowHdr;
    public boolean allowTunnel;
    public long maxWidth;
    public long maxHeight;
    public long maxBitrate;
    public long maxFps;
    public long minFps;
    public long maxChannels;
    public long maxSampleRate;
    public long minSampleRate;
    public long maxDecoders;
    public long maxSurfaces;
    public String codecName = "";
    public String codecProfile = "";
    public long maxTextureBytes;
    public long maxBufferBytes;
    public long maxCacheBytes;
    public long maxThreads;
    public long maxQueue;
    public long maxDelayMs;
    // Receiver runtime status read by LiveFeedbackController.
    public String state = "";
    public long sessionToken;
    public long codecInput;
    public long codecQueue;
    public long codecOutput;
    public long renderedAt;
    public long seq;
    public long latencyOffset;
    public long surfaceA;
    public long surfaceB;
    public String eventName = "";
    public long presentedSeq;
    public long frameCount;
    public long packetCount;
    public long nackCount;
    public long sampleCount;
    public boolean forced;
    public boolean updated;
    public boolean measured;
    public long errorCount;
    public long stallCount;
    public long receivedBytes;
}
