// Stand-in for the RTSP diagnostics of the modified ExoPlayer build this tree uses (no registry serves it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source.rtsp;

/** A request to recover (reload) an RTSP media period. */
public final class RtspMediaPeriodRecoveryStats {

    public final int trackId;
    public final int transportMode;
    public final int reason;
    public final long realtimeMs;
    public final int recoveryCount;
    public final long lastSampleTimeUs;
    public final long lastPacketRealtimeMs;
    public final long bufferedPositionUs;
    public final long positionUs;
    public final int queueSize;
    public final int sequenceNumber;
    public final int lastSequenceNumber;
    public final int droppedCount;
    public final String mimeType;

    public RtspMediaPeriodRecoveryStats(int trackId, int transportMode, int reason, long realtimeMs, int recoveryCount, long lastSampleTimeUs, long lastPacketRealtimeMs, long bufferedPositionUs, long positionUs, int queueSize, int sequenceNumber, int lastSequenceNumber, int droppedCount, String mimeType) {
        this.trackId = trackId;
        this.transportMode = transportMode;
        this.reason = reason;
        this.realtimeMs = realtimeMs;
        this.recoveryCount = recoveryCount;
        this.lastSampleTimeUs = lastSampleTimeUs;
        this.lastPacketRealtimeMs = lastPacketRealtimeMs;
        this.bufferedPositionUs = bufferedPositionUs;
        this.positionUs = positionUs;
        this.queueSize = queueSize;
        this.sequenceNumber = sequenceNumber;
        this.lastSequenceNumber = lastSequenceNumber;
        this.droppedCount = droppedCount;
        this.mimeType = mimeType;
    }
}
