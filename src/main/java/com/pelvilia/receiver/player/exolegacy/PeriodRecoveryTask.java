/*
 * Posted recovery step for a media period. It clears the session's recoveryPosted flag. If the
 * source is no longer current, it finishes a pending completion when one applies; otherwise it
 * tries a media-period catch-up with a computed delay and rebuilds the session if the catch-up
 * does not start.
 */
package com.pelvilia.receiver.player.exolegacy;

import receiver.support.ReceiverSupport;

public final class PeriodRecoveryTask implements Runnable {
    public final ClockSync owner;
    public final Object key;
    public final String sessionId;
    public final long anchorMs;
    public final long minDelayMs;
    public final long pendingDelayMs;
    public final int trackIndex;
    public final int streamIndex;

    public PeriodRecoveryTask(ClockSync owner, Object command, String sessionId,
                       long retryCount, long backlogMs, long budgetMs, int trackIndex, int streamIndex) {
        this.owner = owner;
        this.key = command;
        this.sessionId = sessionId;
        // The fields are named differently from the constructor parameters: retryCount is kept as
        // anchorMs, backlogMs as minDelayMs and budgetMs as pendingDelayMs.
        this.anchorMs = retryCount;
        this.minDelayMs = backlogMs;
        this.pendingDelayMs = budgetMs;
        this.trackIndex = trackIndex;
        this.streamIndex = streamIndex;
    }

    @Override
    public final void run() {
    synchronized (owner.session.lock) {
            owner.session.recoveryPosted = false;
        }
    LegacyExoPlayer engine = owner.session;
    // Current means started, transport state 2, the same source object by identity and the same
    // uri, catch-up enabled and not released.
    if (!(engine.started && engine.transportState == 2 && engine.currentSource == key && engine.uri.equals(sessionId) && engine.catchupEnabled && !engine.released)) {
        synchronized (owner.session.lock) {
            LegacyExoPlayer current = owner.session;
            if (ReceiverSupport.isCompletedPlayback(current.completionGeneration, anchorMs, current.completionPending)) {
                owner.session.finishCompletion();
            }
        }
        return;
    }
    long maxDelayMs;
    synchronized (owner.session.lock) {
        maxDelayMs = Math.max(minDelayMs, pendingDelayMs);
        // The delay is the largest of the two stored values, 800 ms, and maxOfNonNegative over the
        // render, queue and source backlogs. For example, 300 and 500 with a backlog figure of
        // 1200 give 1200; if every figure is below 800, the result is 800.
        maxDelayMs = Math.max(maxDelayMs, Math.max(800L, ReceiverSupport.maxOfNonNegative(owner.session.renderBacklogMs, owner.session.queueBacklogMs, owner.session.sourceBacklogMs)));
    }
    // A started catch-up ends the task; only a false result leads to the rebuild.
    if (owner.session.clockSync.startMediaPeriodCatchup(key, sessionId, anchorMs, trackIndex, streamIndex, maxDelayMs)) {
        return;
    }
    owner.session.recoveryPolicy.rebuildSessionForBacklog(maxDelayMs, "media-period-recovery-signal");
    }
}
