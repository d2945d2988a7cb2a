// Stand-in for the RTSP diagnostics of the modified ExoPlayer build this tree uses (no registry serves it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source.rtsp;

/** A reset of a backlogged RTP reordering queue. */
public final class RtspBacklogRecoveryStats {

    public final int trackId;
    public final int transportMode;
    public final int queueSize;
    public final int droppedCount;
    public final long oldestAgeMs;
    public final long spanMs;
    public final long realtimeMs;
    public final int nextSequence;
    public final int keptSequence;
    public final int previousExpected;
    public final int previousLast;
    public final long maxArrivalJitterMs;
    public final long maxQueueDelayMs;
    public final boolean mediaPeriodRecovery;
    public final long recoveryCount;
    public final long recoveryTimeUs;
    public final String reason;

    public RtspBacklogRecoveryStats(int trackId, int transportMode, int queueSize, int droppedCount, long oldestAgeMs, long spanMs, long realtimeMs, int nextSequence, int keptSequence, int previousExpected, int previousLast, long maxArrivalJitterMs, long maxQueueDelayMs, boolean mediaPeriodRecovery, long recoveryCount, long recoveryTimeUs, String reason) {
        this.trackId = trackId;
        this.transportMode = transportMode;
        this.queueSize = queueSize;
        this.droppedCount = droppedCount;
        this.oldestAgeMs = oldestAgeMs;
        this.spanMs = spanMs;
        this.realtimeMs = realtimeMs;
        this.nextSequence = nextSequence;
        this.keptSequence = keptSequence;
        this.previousExpected = previousExpected;
        this.previousLast = previousLast;
        this.maxArrivalJitterMs = maxArrivalJitterMs;
        this.maxQueueDelayMs = maxQueueDelayMs;
        this.mediaPeriodRecovery = mediaPeriodRecovery;
        this.recoveryCount = recoveryCount;
        this.recoveryTimeUs = recoveryTimeUs;
        this.reason = reason;
    }
}
