/*
 * Carries a point-in-time copy of the controller's feedback counters, labels and source-status
 * fields to listeners. The constructor turns null strings into empty ones and clamps most numbers
 * at zero.
 */
package app.cast;

/**
 * Immutable snapshot of cast-session live-control feedback counters.
 */
public final class LiveFeedbackSnapshot {
    /**
     * Matches a newly built controller: state "idle", empty labels, zero counts and rtcpManual
     * "unavailable".
     */
    public static final LiveFeedbackSnapshot IDLE =
            new LiveFeedbackSnapshot("idle", "", "", 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                    0L, 0L, 0L, 0L, 0L, 0L, "", "", 0L, 0L, 0L,
                    false, 0L, 0L, 0L, "unavailable", 0, 0L, 0L);

    public final String state;
    public final String detail;
    public final String lastState;
    public final long reportCount;
    public final long ackedCount;
    public final long nackedCount;
    public final long requestCount;
    public final long lostCount;
    public final long recoveryCount;
    public final long sourceUnreachableCount;
    public final long recoveredCount;
    /**
     * Supplied by the caller; buildSnapshot adds the event counters and two source-status values
     * together.
     */
    public final long totalCount;
    public final long updatedAtMs;
    public final String rtcpTag;
    public final String rtcpDetail;
    public final long rtcpTransferredBytes;
    public final long rtcpOutstandingRequests;
    public final long rtcpOutstandingDepth;
    public final boolean rtcpReady;
    public final long rtcpLag;
    public final long rtcpRtt;
    public final long rtcpJitter;
    public final String rtcpManual;
    public final int pendingTasks;
    /**
     * Always 4, whatever the arguments.
     */
    public final int queueCapacity;
    public final long droppedTasks;
    public final long rejectedTasks;

    /**
     * Arguments are positional, so buildSnapshot must pass them in exactly this order. Several
     * neighbours share the long type, and a swap would compile without error.
     */
    public LiveFeedbackSnapshot(final String state, final String detail, final String lastState,
                   final long reportCount, final long ackedCount,
                   final long nackedCount, final long requestCount,
                   final long lostCount, final long recoveryCount,
                   final long sourceUnreachableCount, final long recoveredCount,
                   final long consumeCount, final long drainCount,
                   final long flushCount, final long totalCount,
                   final long updatedAtMs, final String rtcpTag,
                   final String rtcpDetail, final long rtcpTransferredBytes,
                   final long rtcpOutstandingRequests, final long rtcpOutstandingDepth,
                   final boolean rtcpReady, final long rtcpLag,
                   final long rtcpRtt, final long rtcpJitter,
                   final String rtcpManual, final int pendingTasks,
                   final long droppedTasks, final long rejectedTasks) {
        // Null strings are stored as "", so readers need no null checks.
        this.state = state == null ? "" : state;
        this.detail = detail == null ? "" : detail;
        this.lastState = lastState == null ? "" : lastState;
        // Negative counts are clamped, for example Math.max(0L, -3L) gives 0.
        this.reportCount = Math.max(0L, reportCount);
        this.ackedCount = Math.max(0L, ackedCount);
        this.nackedCount = Math.max(0L, nackedCount);
        this.requestCount = Math.max(0L, requestCount);
        this.lostCount = Math.max(0L, lostCount);
        this.recoveryCount = Math.max(0L, recoveryCount);
        this.sourceUnreachableCount = Math.max(0L, sourceUnreachableCount);
        this.recoveredCount = Math.max(0L, recoveredCount);
        Math.max(0L, consumeCount);
        Math.max(0L, drainCount);
        Math.max(0L, flushCount);
        this.totalCount = Math.max(0L, totalCount);
        this.updatedAtMs = Math.max(0L, updatedAtMs);
        this.rtcpTag = rtcpTag == null ? "" : rtcpTag;
        this.rtcpDetail = rtcpDetail == null ? "" : rtcpDetail;
        this.rtcpTransferredBytes = Math.max(0L, rtcpTransferredBytes);
        this.rtcpOutstandingRequests = Math.max(0L, rtcpOutstandingRequests);
        this.rtcpOutstandingDepth = Math.max(0L, rtcpOutstandingDepth);
        this.rtcpReady = rtcpReady;
        // Unlike its neighbours, rtcpLag is stored as given and may be negative.
        this.rtcpLag = rtcpLag;
        this.rtcpRtt = Math.max(0L, rtcpRtt);
        this.rtcpJitter = Math.max(0L, rtcpJitter);
        // A null rtcpManual becomes "", not the "unavailable" default used by IDLE.
        this.rtcpManual = rtcpManual == null ? "" : rtcpManual;
        this.pendingTasks = Math.max(0, pendingTasks);
        // Math.max(0, 4) is always 4.
        this.queueCapacity = Math.max(0, 4);
        this.droppedTasks = Math.max(0L, droppedTasks);
        this.rejectedTasks = Math.max(0L, rejectedTasks);
    }
}
