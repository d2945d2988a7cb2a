/*
 * Holds capability limits and receiver status values, copied once from a ResourceConfigBuilder
 * into final fields. The constructor reads each matching builder field. minApiLevel,
 * minTotalMemoryBytes, maxHeight, maxBitrate, maxFps and the byte, thread, queue and delay caps
 * are clamped to at least 0. codecProfile, state and eventName turn null into an empty string, and
 * every other value is copied unchanged.
 */
package app.capability;

public final class ResourceConfig {

    /**
     * Built from a new ResourceConfigBuilder through the same constructor, so it obeys the same
     * clamping.
     */
    public static final ResourceConfig DEFAULT = new ResourceConfig(new ResourceConfigBuilder());

    public final long minApiLevel;
    public final long minTotalMemoryBytes;
    public final boolean allowSoftwareDecode;
    public final boolean allowHdr;
    public final boolean allowTunnel;
    public final long maxWidth;
    public final long maxHeight;
    public final long maxBitrate;
    public final long maxFps;
    public final long minFps;
    public final long maxChannels;
    public final long maxSampleRate;
    public final long minSampleRate;
    public final long maxDecoders;
    public final long maxSurfaces;
    public final String codecName;
    public final String codecProfile;

    public final long maxTextureBytes;
    public final long maxBufferBytes;
    public final long maxCacheBytes;
    public final long maxThreads;
    public final long maxQueue;
    public final long maxDelayMs;
    // Receiver runtime status read by LiveFeedbackController.
    public final String state;
    public final long sessionToken;
    public final long codecInput;
    public final long codecQueue;
    public final long codecOutput;
    public final long renderedAt;
    public final long seq;
    public final long latencyOffset;
    public final long surfaceA;
    public final long surfaceB;
    public final String eventName;
    public final long presentedSeq;
    public final long frameCount;
    public final long packetCount;
    public final long nackCount;
    public final long sampleCount;
    public final boolean forced;
    public final boolean updated;
    public final boolean measured;
    public final long errorCount;
    public final long stallCount;
    public final long receivedBytes;

    /**
     * Needs a non-null source; otherwise the first read throws NullPointerException.
     */
    public ResourceConfig(ResourceConfigBuilder source) {
        minApiLevel = Math.max(0, source.minApiLevel);
        minTotalMemoryBytes = Math.max(0, source.minTotalMemoryBytes);
        allowSoftwareDecode = source.allowSoftwareDecode;
        allowHdr = source.allowHdr;
        allowTunnel = source.allowTunnel;
        // maxWidth skips clamping while maxHeight is clamped, so a source with both at -1 gives
        // maxWidth -1 and maxHeight 0.
        maxWidth = source.maxWidth;
        maxHeight = Math.max(0, source.maxHeight);
        maxBitrate = Math.max(0, source.maxBitrate);
        maxFps = Math.max(0, source.maxFps);
        // From minFps through maxSurfaces, values are copied as given. No range is checked, so
        // minFps may exceed maxFps.
        minFps = source.minFps;
        maxChannels = source.maxChannels;
        maxSampleRate = source.maxSampleRate;
        minSampleRate = source.minSampleRate;
        maxDecoders = source.maxDecoders;
        maxSurfaces = source.maxSurfaces;
        // codecName keeps a null value, unlike codecProfile on the next line.
        codecName = source.codecName;
        codecProfile = source.codecProfile == null ? "" : source.codecProfile;
        maxTextureBytes = Math.max(0, source.maxTextureBytes);
        maxBufferBytes = Math.max(0, source.maxBufferBytes);
        maxCacheBytes = Math.max(0, source.maxCacheBytes);
        maxThreads = Math.max(0, source.maxThreads);
        maxQueue = Math.max(0, source.maxQueue);
        maxDelayMs = Math.max(0, source.maxDelayMs);
        state = source.state == null ? "" : source.state;
        // All status values from sessionToken on are copied raw and may be negative; only state
        // and eventName are normalized.
        sessionToken = source.sessionToken;
        codecInput = source.codecInput;
        codecQueue = source.codecQueue;
        codecOutput = source.codecOutput;
        renderedAt = source.renderedAt;
        seq = source.seq;
        latencyOffset = source.latencyOffset;
        surfaceA = source.surfaceA;
        surfaceB = source.surfaceB;
        eventName = source.eventName == null ? "" : source.eventName;
        presentedSeq = source.presentedSeq;
        frameCount = source.frameCount;
        packetCount = source.packetCount;
        nackCount = source.nackCount;
        sampleCount = source.sampleCount;
        forced = source.forced;
        updated = source.updated;
        measured = source.measured;
        errorCount = source.errorCount;
        stallCount = source.stallCount;
        receivedBytes = source.receivedBytes;
    }
}
