// Stand-in for the RTSP diagnostics of the modified ExoPlayer build this tree uses (no registry serves it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source.rtsp;

/** Receives diagnostics of an RTSP media period; every callback does nothing unless overridden. */
public interface RtspDiagnosticsListener {

    default void onFirstDecodableVideoAccessUnitReady(RtspH264AccessUnitStats stats) {
    }

    default void onFirstRtpPacketReceived(RtpPacketStats stats) {
    }

    default void onH264AccessUnitCorrupted(RtspH264RecoveryStats stats) {
    }

    default void onH264AccessUnitDroppedUntilIdr(RtspH264RecoveryStats stats) {
    }

    default void onH264AccessUnitReady(RtspH264AccessUnitReadyStats stats) {
    }

    default void onH264WaitForIdrEnded(RtspH264RecoveryStats stats) {
    }

    default void onH264WaitForIdrStarted(RtspH264RecoveryStats stats) {
    }

    default void onH264WaitForIdrTimedOut(RtspH264RecoveryStats stats) {
    }

    default void onRtcpFeedbackSendFailed(RtcpFeedbackRequest request, Exception error) {
    }

    default void onRtcpFeedbackThrottled(RtcpFeedbackRequest request) {
    }

    default void onRtcpFirSent(RtcpFeedbackRequest request) {
    }

    default void onRtcpPliSent(RtcpFeedbackRequest request) {
    }

    default void onRtcpSenderReport(RtcpSenderReportStats stats) {
    }

    default void onRtpPacketDequeued(RtpPacketStats packet, RtpReorderingStats queue) {
    }

    default void onRtpPacketDropped(RtpPacketStats packet, RtpReorderingStats queue) {
    }

    default void onRtpPacketReceived(RtpPacketStats packet) {
    }

    default void onRtpReorderingQueueReset(RtpReorderingStats queue) {
    }

    default void onRtspBacklogQueueReset(RtspBacklogRecoveryStats stats) {
    }

    default void onRtspDecoderInputQueued(RtspDecoderInputQueuedStats stats) {
    }

    default void onRtspMediaPeriodRecoveryRequired(RtspMediaPeriodRecoveryStats stats) {
    }

    default void onRtspRtpTrackActivity(RtspRtpTrackActivityStats stats) {
    }

    default void onRtspSampleRead(RtspSampleReadStats stats) {
    }

    default void onTransportFallback(RtspTransportFallbackStats stats) {
    }

    default void onTransportReady(int trackId, int transportMode, String transport) {
    }
}
