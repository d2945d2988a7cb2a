// Stand-in for the RTSP diagnostics of the modified ExoPlayer build this tree uses (no registry serves it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source.rtsp;

/** The outcome of an RTCP feedback request: a is the status (1 sent, 2 throttled, 3 failed), b the request, c a detail. */
public final class RtcpFeedbackResult {

    public final int a;
    public final RtcpFeedbackRequest b;
    public final String c;

    public RtcpFeedbackResult(int a, RtcpFeedbackRequest b, String c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
