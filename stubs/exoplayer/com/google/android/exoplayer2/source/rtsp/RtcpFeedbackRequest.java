// Stand-in for the RTSP diagnostics of the modified ExoPlayer build this tree uses (no registry serves it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source.rtsp;

/** A request for RTCP key-frame feedback. This build names its fields with letters: a channel, b strategy (1 PLI, 2 FIR), c duration in microseconds, d feedback mode, e sender SSRC, f track index, g start time in milliseconds, h reason. */
public final class RtcpFeedbackRequest {

    public final int a;
    public final int b;
    public final int c;
    public final int d;
    public final int e;
    public final int f;
    public final long g;
    public final String h;

    public RtcpFeedbackRequest(int a, int b, int c, int d, int e, int f, long g, String h) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
    }
}
