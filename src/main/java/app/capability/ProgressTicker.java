/*
 * Schedules one-shot progress ticks on a single-thread scheduled executor. Each tick is a
 * DeferredAction built from this ticker, a long token and kind 3, delayed by intervalMs. The
 * latest future is held in scheduled so it can be cancelled, and reset raises generation and
 * cancels under the ticker's lock. Cancellations and rejections are counted in volatile fields.
 */
package app.capability;

import android.os.Build;
import app.cast.SessionEndpoint;
import app.cast.dlna.DeferredAction;
import app.concurrent.ExecutorHelper;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ProgressTicker {
    public final SessionEndpoint endpoint;
    public final ScheduledThreadPoolExecutor executor;
    /**
     * Raised on every reset, so a value captured before a reset no longer equals it.
     */
    public long generation;
    public volatile ScheduledFuture scheduled;
    public int pendingCount;
    public volatile long lastPositionMs;
    public volatile long tickCount;
    public volatile long missedTicks;
    public volatile long cancelCount;
    public volatile long rejectCount;
    public volatile long intervalMs;
    /** Ticks that threw, and how many of the latest did in a row (five stop the ticker). */
    public long failureCount;
    public int consecutiveFailures;

    public ProgressTicker(SessionEndpoint sessionEndpoint) {
        PlaybackThreadFactory threadFactory = new PlaybackThreadFactory(2);
        this.intervalMs = 250;
        this.endpoint = sessionEndpoint;
        this.executor = new ScheduledThreadPoolExecutor(1, threadFactory);
        // removeOnCancel is enabled only on API level 21 or later. On older levels cancelled ticks
        // stay queued until purge, which cancelScheduled also calls.
        if (Build.VERSION.SDK_INT >= 21) {
            ExecutorHelper.enableRemoveOnCancel(this.executor);
        }
        // AbortPolicy makes schedule throw RejectedExecutionException, for example after shutdown,
        // and scheduleTick counts that in rejectCount.
        this.executor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        // After shutdown, queued delayed and periodic tasks are dropped instead of run.
        this.executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        this.executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
    }

    /**
     * The new future replaces scheduled without cancelling the previous one. On rejection,
     * scheduled is left null.
     */
    public final void scheduleTick(long j) {
        try {
            this.scheduled = this.executor.schedule(new DeferredAction(this, j, 3), this.intervalMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            this.rejectCount += 1;
            this.scheduled = null;
        }
    }

    public final void cancelScheduled() {
        if (this.scheduled == null) {
            return;
        }
        // cancel(false) does not interrupt a tick that is already running. The counter rises only
        // when the cancel succeeds, so not for a tick that has already run.
        if (this.scheduled.cancel(false)) {
            this.cancelCount += 1;
        }
        this.scheduled = null;
        // purge removes cancelled tasks from the queue right away.
        this.executor.purge();
    }

    /**
     * Raising generation, cancelling and zeroing pendingCount all happen under the ticker's lock,
     * so code synchronized on the ticker never sees them half-done.
     */
    public final void reset() {
        synchronized (this) {
            this.generation += 1;
            cancelScheduled();
            this.pendingCount = 0;
        }
    }
}
