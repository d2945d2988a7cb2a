// Stand-in for the RTSP diagnostics of the modified ExoPlayer build this tree uses (no registry serves it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source.rtsp;

/** An H.264 access unit that is ready for the decoder. */
public final class RtspH264AccessUnitReadyStats {

    public final int trackId;
    public final int firstSequenceNumber;
    public final long rtpTimestamp;
    public final long sampleTimeUs;
    public final boolean hasIdr;
    public final long realtimeMs;

    public RtspH264AccessUnitReadyStats(int trackId, int firstSequenceNumber, long rtpTimestamp, long sampleTimeUs, boolean hasIdr, long realtimeMs) {
        this.trackId = trackId;
        this.firstSequenceNumber = firstSequenceNumber;
        this.rtpTimestamp = rtpTimestamp;
        this.sampleTimeUs = sampleTimeUs;
        this.hasIdr = hasIdr;
        this.realtimeMs = realtimeMs;
    }
}
