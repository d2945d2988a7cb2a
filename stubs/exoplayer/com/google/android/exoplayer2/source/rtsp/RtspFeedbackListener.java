// Stand-in for the RTSP diagnostics of the modified ExoPlayer build this tree uses (no registry serves it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source.rtsp;

/** Told about RTCP feedback (PLI/FIR key-frame requests) of an RTSP media period. */
public interface RtspFeedbackListener {

    default void onRtcpFeedbackRequested(RtcpFeedbackRequest request) {
    }

    default void onRtcpFeedbackSent(RtcpFeedbackRequest request) {
    }

    default void onRtcpFeedbackSendFailed(RtcpFeedbackRequest request, Exception error) {
    }

    default void onRtcpFeedbackThrottled(RtcpFeedbackRequest request) {
    }

    default void onRtcpSenderReport(RtcpSenderReportStats stats) {
    }
}
