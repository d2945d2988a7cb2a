// Stand-in for the RTSP policies of the modified ExoPlayer build this tree uses (no registry serves it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source.rtsp;

/**
 * Which RTCP feedback an RTSP source may send: PLI and FIR key-frame requests, and generic NACKs
 * for lost packets (with their limits).
 */
public final class RtcpFeedbackPolicy {

    /** The sequence gap from which a lost-packet request is made. */
    public static final int DEFAULT_SEQUENCE_GAP_REQUEST_THRESHOLD = 1;

    public final boolean pliEnabled;
    public final boolean firEnabled;
    public final boolean genericNackEnabled;
    public final int genericNackMaxGapSize;
    public final int genericNackMaxRetries;
    public final long genericNackDeadlineMs;
    /** SSRC this receiver signs its RTCP feedback with (random per policy). */
    public int senderSsrc = new java.util.Random().nextInt() | 1;
    /** Key-frame requests closer together than this are throttled. */
    public long minRequestIntervalMs = 500L;

    public RtcpFeedbackPolicy(boolean pliEnabled, boolean firEnabled, boolean genericNackEnabled,
            int genericNackMaxGapSize, int genericNackMaxRetries, long genericNackDeadlineMs) {
        this.pliEnabled = pliEnabled;
        this.firEnabled = firEnabled;
        this.genericNackEnabled = genericNackEnabled;
        this.genericNackMaxGapSize = genericNackMaxGapSize;
        this.genericNackMaxRetries = genericNackMaxRetries;
        this.genericNackDeadlineMs = genericNackDeadlineMs;
    }

    public boolean canSendRtcpFeedback() {
        return pliEnabled || firEnabled;
    }

    public boolean canSendGenericNack() {
        return genericNackEnabled && genericNackMaxGapSize > 0 && genericNackMaxRetries > 0;
    }
}
