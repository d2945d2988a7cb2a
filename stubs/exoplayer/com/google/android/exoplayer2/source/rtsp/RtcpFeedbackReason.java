// Stand-in for the RTSP feedback reasons of the modified ExoPlayer build this tree uses (no registry serves it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source.rtsp;

/** Why a key frame is requested over RTCP. */
public final class RtcpFeedbackReason {

    public static final int FIRST_PACKET_TIMEOUT = 2;

    private RtcpFeedbackReason() {
    }
}
