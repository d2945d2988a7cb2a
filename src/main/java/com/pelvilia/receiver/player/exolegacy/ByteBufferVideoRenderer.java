package com.pelvilia.receiver.player.exolegacy;

/**
 * An RTSP media source as CastReceiverSupport.configureRtspSource built it, with the transport it
 * settled on (1 player default, 2 TCP, 3 UDP, 4 UDP then TCP) and which extras took effect.
 */
public final class ByteBufferVideoRenderer {
    public final Object mediaSource;
    public final int transportMode;
    public final boolean recoveryConfigured;
    public final boolean forceTcp;
    public final boolean feedbackConfigured;
    public final boolean packetDiagnosticsEnabled;

    public ByteBufferVideoRenderer(Object mediaSource, int transportMode, boolean recoveryConfigured,
            boolean forceTcp, boolean feedbackConfigured, boolean packetDiagnosticsEnabled) {
        this.mediaSource = mediaSource;
        this.transportMode = transportMode;
        this.recoveryConfigured = recoveryConfigured;
        this.forceTcp = forceTcp;
        this.feedbackConfigured = feedbackConfigured;
        this.packetDiagnosticsEnabled = packetDiagnosticsEnabled;
    }
}
