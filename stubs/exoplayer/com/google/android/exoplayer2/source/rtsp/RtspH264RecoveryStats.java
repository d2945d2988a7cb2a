// Stand-in for the RTSP diagnostics of the modified ExoPlayer build this tree uses (no registry serves it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source.rtsp;

/** The state of H.264 loss recovery (waiting for an IDR frame). */
public final class RtspH264RecoveryStats {

    public final int trackId;
    public final int firstSequenceNumber;
    public final long rtpTimestamp;
    public final boolean waitingForIdr;
    public final int corruptedAccessUnitCount;
    public final int droppedAccessUnitCount;
    public final int reason;
    public final long waitedMs;
    public final int lossSequenceNumber;
    public final long lossTimestamp;
    public final int recoveredCount;

    public RtspH264RecoveryStats(int trackId, int firstSequenceNumber, long rtpTimestamp, boolean waitingForIdr, int corruptedAccessUnitCount, int droppedAccessUnitCount, int reason, long waitedMs, int lossSequenceNumber, long lossTimestamp, int recoveredCount) {
        this.trackId = trackId;
        this.firstSequenceNumber = firstSequenceNumber;
        this.rtpTimestamp = rtpTimestamp;
        this.waitingForIdr = waitingForIdr;
        this.corruptedAccessUnitCount = corruptedAccessUnitCount;
        this.droppedAccessUnitCount = droppedAccessUnitCount;
        this.reason = reason;
        this.waitedMs = waitedMs;
        this.lossSequenceNumber = lossSequenceNumber;
        this.lossTimestamp = lossTimestamp;
        this.recoveredCount = recoveredCount;
    }
}
