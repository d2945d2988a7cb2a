// Stand-in for the RTSP diagnostics of the modified ExoPlayer build this tree uses (no registry serves it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source.rtsp;

/** The state of an RTP reordering queue, as reported to diagnostics. */
public final class RtpReorderingStats {

    public final int trackId;
    public final int transportMode;
    public final int queueSize;
    public final int lastSequenceNumber;
    public final int expectedSequenceNumber;
    public final int delta;
    public final int lateCount;
    public final int duplicateCount;
    public final int queueResetCount;
    public final long oldestAgeMs;
    public final long queueSpanMs;
    public final long cumulativeDistance;
    public final long receivedPacketCount;
    public final long totalReorderDistance;
    public final long discardedCount;
    public final long reorderSampleCount;
    public final int maxReorderDistance;
    public final int lastPoppedSeq;
    public final int lastQueuedSeq;
    public final long nackCount;
    public final long nackLostPackets;
    public final long nackRetransmitCount;
    public final long nackAbandonCount;
    public final long nackGapSkipCount;
    public final long recoveredCount;
    public final int recoveredGapSize;
    public final long recoveryDelayMs;
    public final int recoveredNackSeq;

    public RtpReorderingStats(int trackId, int transportMode, int queueSize, int lastSequenceNumber, int expectedSequenceNumber, int delta, int lateCount, int duplicateCount, int queueResetCount, long oldestAgeMs, long queueSpanMs, long cumulativeDistance, long receivedPacketCount, long totalReorderDistance, long discardedCount, long reorderSampleCount, int maxReorderDistance, int lastPoppedSeq, int lastQueuedSeq, long nackCount, long nackLostPackets, long nackRetransmitCount, long nackAbandonCount, long nackGapSkipCount, long recoveredCount, int recoveredGapSize, long recoveryDelayMs, int recoveredNackSeq) {
        this.trackId = trackId;
        this.transportMode = transportMode;
        this.queueSize = queueSize;
        this.lastSequenceNumber = lastSequenceNumber;
        this.expectedSequenceNumber = expectedSequenceNumber;
        this.delta = delta;
        this.lateCount = lateCount;
        this.duplicateCount = duplicateCount;
        this.queueResetCount = queueResetCount;
        this.oldestAgeMs = oldestAgeMs;
        this.queueSpanMs = queueSpanMs;
        this.cumulativeDistance = cumulativeDistance;
        this.receivedPacketCount = receivedPacketCount;
        this.totalReorderDistance = totalReorderDistance;
        this.discardedCount = discardedCount;
        this.reorderSampleCount = reorderSampleCount;
        this.maxReorderDistance = maxReorderDistance;
        this.lastPoppedSeq = lastPoppedSeq;
        this.lastQueuedSeq = lastQueuedSeq;
        this.nackCount = nackCount;
        this.nackLostPackets = nackLostPackets;
        this.nackRetransmitCount = nackRetransmitCount;
        this.nackAbandonCount = nackAbandonCount;
        this.nackGapSkipCount = nackGapSkipCount;
        this.recoveredCount = recoveredCount;
        this.recoveredGapSize = recoveredGapSize;
        this.recoveryDelayMs = recoveryDelayMs;
        this.recoveredNackSeq = recoveredNackSeq;
    }
}
