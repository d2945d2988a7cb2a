// Stand-in for the RTSP diagnostics of the modified ExoPlayer build this tree uses (no registry serves it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source.rtsp;

/** Activity of an RTP track. Nothing in this project reads its fields. */
public final class RtspRtpTrackActivityStats {
}
