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
}
