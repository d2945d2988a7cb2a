/*
 * First-stage check of a media-period catch-up. It clears the session's health-check slot, stops
 * through onCatchupContextChanged if the source changed, and measures frames rendered since
 * renderedFramesStart and the age of the last frame. A healthy result posts a CompletionCheckTask
 * for the rest of the budget; otherwise ClockSync is told the catch-up is unhealthy.
 */
package com.pelvilia.receiver.player.exolegacy;

import android.os.SystemClock;

public final class HealthCheckTask implements Runnable {
    public final ClockSync owner;
    public final long generation;
    public final Object token;
    public final String sessionId;
    public final long retryCount;
    public final long renderedFramesStart;
    public final long backlogMs;
    public final long budgetMs;

    public HealthCheckTask(ClockSync owner, long generation, Object command,
                    String sessionId, long retryCount, long renderedFramesStart,
                    long backlogMs, long budgetMs) {
        this.owner = owner;
        this.generation = generation;
        this.token = command;
        this.sessionId = sessionId;
        this.retryCount = retryCount;
        this.renderedFramesStart = renderedFramesStart;
        this.backlogMs = backlogMs;
        this.budgetMs = budgetMs;
    }

    @Override
    public final void run() {
        // Cleared before any branch, so the session does not keep a reference to a task that has
        // already run.
        owner.session.healthCheckTask = null;
        if (!owner.session.clockSync.isCurrentSource(generation, token, sessionId)) {
            owner.session.clockSync.onCatchupContextChanged(generation, retryCount);
            return;
        }
        long currentRenderedFrames;
        long lastFrameAgeMs;
        synchronized (owner.session.lock) {
            currentRenderedFrames = owner.session.renderedFrameCount;
            // No render yet gives an infinite age, which fails the 500 ms test below.
            lastFrameAgeMs = owner.session.lastRenderMs <= 0L
                ? Long.MAX_VALUE : Math.max(0L, SystemClock.elapsedRealtime() - owner.session.lastRenderMs);
        }
        long renderedFrames = currentRenderedFrames - renderedFramesStart;
        // Healthy means at least 15 new frames and a last frame no older than 500 ms. For example,
        // 20 frames with the last one 120 ms ago passes, while 20 frames with the last one 800 ms
        // ago does not.
        if (renderedFrames >= 15L && lastFrameAgeMs <= 500L) {
            ClockSync clockSync = owner.session.clockSync;
            // The completion check waits out the budget minus 1500 ms, clamped at zero. A 4000 ms
            // budget posts it 2500 ms later; a 1000 ms budget posts it with no delay.
            long completionDelayMs = Math.max(0L, budgetMs - 1500L);
            LegacyExoPlayer session = clockSync.session;
            session.log("rtsp media-period-catchup healthy backlogMs=" + backlogMs
                + " renderedFrames=" + renderedFrames + " lastFrameAgeMs=" + lastFrameAgeMs
                + " remainingMs=" + completionDelayMs);
            // Passes the current frame count as the new start, so the completion check counts only
            // frames rendered after this point.
            CompletionCheckTask completionCheck = new CompletionCheckTask(clockSync, generation, token,
                sessionId, retryCount, currentRenderedFrames, backlogMs);
            // Stored on the session before posting; CompletionCheckTask clears it when it runs.
            session.completionCheckTask = completionCheck;
            session.handler.postDelayed(completionCheck, completionDelayMs);
            return;
        }
        owner.session.clockSync.onCatchupUnhealthy(generation, backlogMs, renderedFrames, lastFrameAgeMs, "health-check");
    }
}
