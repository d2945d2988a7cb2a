// Stand-in for the RtspMediaSource of the modified ExoPlayer build this tree uses (no registry serves it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source.rtsp;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;

/** A media source of an RTSP stream, with the transport, feedback and recovery settings it was made with. */
public final class RtspMediaSource implements MediaSource {

    public final MediaItem mediaItem;
    public final boolean forceUseRtpTcp;
    public final int transportStrategy;
    public final RtspDiagnosticsListener diagnosticsListener;
    public final RtspFeedbackListener feedbackListener;
    public final RtcpFeedbackPolicy feedbackPolicy;
    public final RtspBacklogRecoveryPolicy backlogRecoveryPolicy;
    public final boolean packetDiagnosticsEnabled;
    public final boolean lowLatencyRecoveryEnabled;

    RtspMediaSource(MediaItem mediaItem, Factory factory) {
        this.mediaItem = mediaItem;
        this.forceUseRtpTcp = factory.forceUseRtpTcp;
        this.transportStrategy = factory.transportStrategy;
        this.diagnosticsListener = factory.diagnosticsListener;
        this.feedbackListener = factory.feedbackListener;
        this.feedbackPolicy = factory.feedbackPolicy;
        this.backlogRecoveryPolicy = factory.backlogRecoveryPolicy;
        this.packetDiagnosticsEnabled = factory.packetDiagnosticsEnabled;
        this.lowLatencyRecoveryEnabled = factory.lowLatencyRecoveryEnabled;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    /** Makes RTSP media sources; each setter returns the factory. */
    public static final class Factory {

        private boolean forceUseRtpTcp;
        private int transportStrategy = RtspTransportStrategy.EXOPLAYER_DEFAULT;
        private RtspDiagnosticsListener diagnosticsListener;
        private RtspFeedbackListener feedbackListener;
        private RtcpFeedbackPolicy feedbackPolicy;
        private RtspBacklogRecoveryPolicy backlogRecoveryPolicy = RtspBacklogRecoveryPolicy.DISABLED;
        private boolean packetDiagnosticsEnabled;
        private boolean lowLatencyRecoveryEnabled;

        public Factory() {
        }

        public Factory setForceUseRtpTcp(boolean forceUseRtpTcp) {
            this.forceUseRtpTcp = forceUseRtpTcp;
            return this;
        }

        public Factory setRtspTransportStrategy(int transportStrategy) {
            this.transportStrategy = transportStrategy;
            return this;
        }

        public Factory setRtspDiagnosticsListener(RtspDiagnosticsListener listener) {
            this.diagnosticsListener = listener;
            return this;
        }

        public Factory setRtspFeedbackListener(RtspFeedbackListener listener) {
            this.feedbackListener = listener;
            return this;
        }

        public Factory setRtcpFeedbackPolicy(RtcpFeedbackPolicy policy) {
            this.feedbackPolicy = policy;
            return this;
        }

        public Factory setRtspBacklogRecoveryPolicy(RtspBacklogRecoveryPolicy policy) {
            this.backlogRecoveryPolicy = policy;
            return this;
        }

        public Factory setRtspPacketDiagnosticsEnabled(boolean enabled) {
            this.packetDiagnosticsEnabled = enabled;
            return this;
        }

        public Factory setLowLatencyRtspRecoveryEnabled(boolean enabled) {
            this.lowLatencyRecoveryEnabled = enabled;
            return this;
        }

        public RtspMediaSource createMediaSource(MediaItem mediaItem) {
            return new RtspMediaSource(mediaItem, this);
        }
    }

    /** An RTSP request that failed. */
    public static class RtspPlaybackException extends IOException {

        public RtspPlaybackException(String message) {
            super(message);
        }

        public RtspPlaybackException(Throwable cause) {
            super(cause);
        }
    }

    /** The server does not take RTP over UDP. */
    public static final class RtspUdpUnsupportedTransportException extends RtspPlaybackException {

        public RtspUdpUnsupportedTransportException(String message) {
            super(message);
        }
    }
}
