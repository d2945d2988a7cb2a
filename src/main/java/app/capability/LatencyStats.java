package app.capability;

/**
 * The live pipeline's latency measurements as the debug reports show them: capture-to-render,
 * access-unit-to-decoder and decoder-to-render percentiles, the last RTCP sender report, queue
 * depths and the audio and media clocks. DEFAULT holds no measurement.
 */
public final class LatencyStats {
    public static final LatencyStats DEFAULT = new LatencyStats();

    public long accessUnitReadyCount;
    public long accessUnitToDecoderInputMaxMs;
    public long accessUnitToDecoderInputP50Ms;
    public long accessUnitToDecoderInputP95Ms;
    public long accessUnitToDecoderInputSampleCount;
    public PlaybackOptions2 audioClock = PlaybackOptions2.DEFAULT;
    public boolean captureToRenderAvailable;
    public long captureToRenderLastMs;
    public long captureToRenderMaxMs;
    public long captureToRenderP50Ms;
    public long captureToRenderP95Ms;
    public long captureToRenderSampleCount;
    public String captureToRenderUnavailableReason = "";
    public long decoderInputCount;
    public long decoderInputToRenderMaxMs;
    public long decoderInputToRenderP50Ms;
    public long decoderInputToRenderP95Ms;
    public long decoderInputToRenderSampleCount;
    public long exoBufferedDurationMs;
    public long lastAccessUnitAssembledElapsedRealtimeMs;
    public long lastAccessUnitRtpTimestamp;
    public long lastDecoderInputElapsedRealtimeMs;
    public long lastDecoderInputRtpTimestamp;
    public long lastRenderedFrameAccessUnitAssembledElapsedRealtimeMs;
    public long lastRenderedFrameDecoderInputElapsedRealtimeMs;
    public long lastRenderedFrameElapsedRealtimeMs;
    public long lastRenderedFrameRtpTimestamp;
    public long lastRenderedFrameSenderNtpTimeMs;
    public long lastRtcpSrClockRate;
    public long lastRtcpSrNtpTimeMs;
    public long lastRtcpSrOctetCount;
    public long lastRtcpSrPacketCount;
    public long lastRtcpSrRawNtpFraction;
    public long lastRtcpSrRawNtpSeconds;
    public long lastRtcpSrReceivedElapsedRealtimeMs;
    public long lastRtcpSrRtpTimestamp;
    public long lastRtcpSrSsrc;
    public String lastRtcpSrTransportMode = "";
    public PlaybackOptions2 mediaClock = PlaybackOptions2.DEFAULT;
    public String reason = "";
    public long renderedFrameEventCount;
    public long rtcpSrAgeMs;
    public long rtcpSrSampleCount;
    public long rtpQueueMs;
    public long sampleQueueMs;
}
