/*
 * Runnable posted by HealthCheckTask to make the last check on a media-period catch-up. It clears
 * the session's completion-check slot and drops out through onCatchupContextChanged if the source
 * changed. It then counts frames rendered since the health check and measures the age of the last
 * frame. With enough fresh frames it requests catch-up speed and marks the session recovered;
 * otherwise it reports the catch-up unhealthy to ClockSync.
 */
package com.pelvilia.receiver.player.exolegacy;

import android.os.SystemClock;

import receiver.support.ReceiverSupport;

public final class CompletionCheckTask implements Runnable {
    public final ClockSync owner;
    public final long generation;
    public final Object token;
    public final String sessionId;
    public final long retryCount;
    public final long renderedFramesStart;
    public final long backlogMs;

    public CompletionCheckTask(ClockSync owner, long generation, Object command,
                        String sessionId, long retryCount, long renderedFramesStart,
                        long backlogMs) {
        this.owner = owner;
        this.generation = generation;
        this.token = command;
        this.sessionId = sessionId;
        this.retryCount = retryCount;
        this.renderedFramesStart = renderedFramesStart;
        this.backlogMs = backlogMs;
    }

    @Override
    public final void run() {
        // Cleared first, so the session no longer holds this task whichever branch follows.
        owner.session.completionCheckTask = null;
        if (!owner.session.clockSync.isCurrentSource(generation, token, sessionId)) {
            owner.session.clockSync.onCatchupContextChanged(generation, retryCount);
            return;
        }
        long currentRenderedFrames;
        long lastFrameAgeMs;
        synchronized (owner.session.lock) {
            currentRenderedFrames = owner.session.renderedFrameCount;
            // A lastRenderMs of zero or less means nothing has rendered, which gives an infinite
            // age that fails the 500 ms test. The max with zero keeps the age from going negative.
            lastFrameAgeMs = owner.session.lastRenderMs <= 0L ? Long.MAX_VALUE
                : Math.max(0L, SystemClock.elapsedRealtime() - owner.session.lastRenderMs);
        }
        // HealthCheckTask passes its own current count as renderedFramesStart, so this counts
        // frames since the health check. For example, 1040 now minus 1020 then gives 20, which
        // passes the 15-frame test if the last frame is at most 500 ms old.
        long renderedFrames = currentRenderedFrames - renderedFramesStart;
        if (renderedFrames >= 15L && lastFrameAgeMs <= 500L) {
            owner.session.recoveryPolicy.requestCatchupSpeed(backlogMs, "media-period-catchup-complete", false);
            // If the speed request left a speed reset pending, the catch-up is reported unhealthy
            // instead of recovered, and none of the recovery fields below change.
            if (owner.session.speedResetPending) {
                owner.session.clockSync.onCatchupUnhealthy(generation, backlogMs, renderedFrames, lastFrameAgeMs, "speed-reset");
                return;
            }
            owner.session.catchupStartedAtMs = 0L;
            synchronized (owner.session.lock) {
                owner.session.recoveryState = "recovered";
                owner.session.recoveryReason = "media-period-catchup-complete";
                // The floor is the backlog minus 80 per thousand of
                // clampConnectTimeout(backlogMs), never below zero. For example, if that call
                // returns 1000 for a 2000 ms backlog, the floor is 2000 - 80 = 1920.
                owner.session.recoveryBacklogFloorMs = Math.max(0L, backlogMs - 80L * LegacyMediaUtils.clampConnectTimeout(backlogMs) / 1000L);
                owner.session.catchupBacklogMs = 0L;
                owner.session.catchupAttempts = 0;
                ++owner.session.recoveryCount;
                // Runs finishCompletion while still holding the lock, and only when
                // isCompletedPlayback accepts the session's completion generation, this task's
                // retryCount and the pending flag.
                if (ReceiverSupport.isCompletedPlayback(owner.session.completionGeneration, retryCount, owner.session.completionPending)) {
                    owner.session.finishCompletion();
                }
            }
            owner.session.log("rtsp media-period-catchup completed backlogMs=" + backlogMs
                + " renderedFrames=" + renderedFrames + " lastFrameAgeMs=" + lastFrameAgeMs);
            return;
        }
        owner.session.clockSync.onCatchupUnhealthy(generation, backlogMs, renderedFrames, lastFrameAgeMs, "completion-check");
    }
}
