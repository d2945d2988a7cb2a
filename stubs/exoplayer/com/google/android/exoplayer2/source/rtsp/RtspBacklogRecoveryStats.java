// Stand-in for the RTSP diagnostics of the modified ExoPlayer build this tree uses (no registry serves it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source.rtsp;

/** A reset of a backlogged RTP reordering queue. */
public final class RtspBacklogRecoveryStats {

    /** The recovery reason code; a queue reset names none (0, "unknown"). */
    public final int reason = 0;
    public final int trackId;
    public final int transportMode;
    public final int queueDepth;
    public final int droppedPacketCount;
    public final long oldestPacketAgeMs;
    public final long queueSpanMs;
    public final long realtimeMs;
    public final int expectedSequenceNumber;
    public final int actualSequenceNumber;
    public final int lastDequeuedSequenceNumber;
    public final int lastQueuedSequenceNumber;
    public final long recentPacketInterArrivalMaxMs;
    public final long extractorReadStallMs;
    public final boolean dataChannelReadInProgress;
    public final long dataChannelReadInProgressMs;
    public final long dataChannelConsumerStallMs;
    public final String dataChannelReaderThreadName;

    public RtspBacklogRecoveryStats(int trackId, int transportMode, int queueDepth, int droppedPacketCount, long oldestPacketAgeMs, long queueSpanMs, long realtimeMs, int expectedSequenceNumber, int actualSequenceNumber, int lastDequeuedSequenceNumber, int lastQueuedSequenceNumber, long recentPacketInterArrivalMaxMs, long extractorReadStallMs, boolean dataChannelReadInProgress, long dataChannelReadInProgressMs, long dataChannelConsumerStallMs, String dataChannelReaderThreadName) {
        this.trackId = trackId;
        this.transportMode = transportMode;
        this.queueDepth = queueDepth;
        this.droppedPacketCount = droppedPacketCount;
        this.oldestPacketAgeMs = oldestPacketAgeMs;
        this.queueSpanMs = queueSpanMs;
        this.realtimeMs = realtimeMs;
        this.expectedSequenceNumber = expectedSequenceNumber;
        this.actualSequenceNumber = actualSequenceNumber;
        this.lastDequeuedSequenceNumber = lastDequeuedSequenceNumber;
        this.lastQueuedSequenceNumber = lastQueuedSequenceNumber;
        this.recentPacketInterArrivalMaxMs = recentPacketInterArrivalMaxMs;
        this.extractorReadStallMs = extractorReadStallMs;
        this.dataChannelReadInProgress = dataChannelReadInProgress;
        this.dataChannelReadInProgressMs = dataChannelReadInProgressMs;
        this.dataChannelConsumerStallMs = dataChannelConsumerStallMs;
        this.dataChannelReaderThreadName = dataChannelReaderThreadName;
    }
}
