// Stand-in for the RTSP diagnostics of the modified ExoPlayer build this tree uses (no registry serves it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source.rtsp;

/** The first decodable H.264 access unit of a track. */
public final class RtspH264AccessUnitStats {

    public final int trackId;
    public final int firstSequenceNumber;
    public final long rtpTimestamp;
    public final long sampleTimeUs;
    public final boolean hasSps;
    public final boolean hasPps;
    public final long elapsedSinceStartMs;

    public RtspH264AccessUnitStats(int trackId, int firstSequenceNumber, long rtpTimestamp, long sampleTimeUs, boolean hasSps, boolean hasPps, long elapsedSinceStartMs) {
        this.trackId = trackId;
        this.firstSequenceNumber = firstSequenceNumber;
        this.rtpTimestamp = rtpTimestamp;
        this.sampleTimeUs = sampleTimeUs;
        this.hasSps = hasSps;
        this.hasPps = hasPps;
        this.elapsedSinceStartMs = elapsedSinceStartMs;
    }
}
