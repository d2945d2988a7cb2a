// Stand-in for the RTSP policies of the modified ExoPlayer build this tree uses (no registry serves it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source.rtsp;

/** How an RTSP source picks its RTP transport. */
public final class RtspTransportStrategy {

    public static final int EXOPLAYER_DEFAULT = 0;
    public static final int FORCE_TCP = 1;
    public static final int FORCE_UDP = 2;
    public static final int AUTO_UDP_THEN_TCP = 3;

    private RtspTransportStrategy() {
    }
}
