/*
 * Formats and emits one load log line under a per-second budget kept in its RateLimitedLogger.
 * Lines within budget are sent to the player's logLoad with the dropped total appended; lines over
 * budget are only counted.
 */
package com.pelvilia.receiver.player.exolegacy;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class LoadLogTask implements Runnable {
    public final RateLimitedLogger limiter;
    public final LoadSlot loadSlot;
    public final String kind;
    public final Object loadInfo;
    public final Object mapping;
    public final Throwable error;
    public final boolean cancelled;

    public LoadLogTask(RateLimitedLogger limiter,
                       LoadSlot loadSlot,
                       String kind,
                       Object loadInfo,
                       Object mapping,
                       Throwable error,
                       boolean cancelled) {
        this.limiter = limiter;
        this.loadSlot = loadSlot;
        this.kind = kind;
        this.loadInfo = loadInfo;
        this.mapping = mapping;
        this.error = error;
        this.cancelled = cancelled;
    }

    @Override
    public void run() {
        RateLimitedLogger limiter = this.limiter;
        AtomicLong droppedCount = (AtomicLong) limiter.droppedCount;
        try {
            long now = System.nanoTime();
            // A window lasts one second of System.nanoTime from its start; the first message after
            // that starts a fresh window with count 0.
            if (now - limiter.windowStartNanos >= TimeUnit.SECONDS.toNanos(1L)) {
                limiter.windowStartNanos = now;
                limiter.windowCount = 0;
            }
            // messages beyond the per-second budget are only counted
            if (limiter.windowCount++ >= RateLimitedLogger.MAX_PER_SECOND) {
                // The count is compared before it is raised, so 12 lines pass per window; with 15
                // in one window, 3 are counted, and later lines report dropped=3 or more because
                // the counter is not reset here.
                droppedCount.incrementAndGet();
            } else {
                PlayerHolder holder = (PlayerHolder) limiter.logger;
                String message = RateLimitedLogger.describeLoad(kind, loadInfo, mapping, error, cancelled)
                        + " dropped=" + droppedCount.get();
                holder.player.logLoad(loadSlot, message);
            }
        } catch (Throwable ignored) {
            // Any failure while describing or logging is counted as a drop and does not propagate.
            droppedCount.incrementAndGet();
        }
    }
}
