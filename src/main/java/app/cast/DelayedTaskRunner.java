/*
 * Keeps at most one pending delayed ReceiverTask on a single-thread scheduler, using a generation
 * counter so newer requests replace older ones and stale ones are dropped. scheduleLatest takes a
 * generation from the caller, while reschedule advances the counter itself. Both cancel the
 * pending task before scheduling a new one. Shutdown bumps the generation and stops the executor;
 * cancelCount and rejectCount tally work that was dropped or refused.
 */
package app.cast;

import android.os.Build;

import app.cache.net.ReceiverTask;
import app.capability.PlaybackThreadFactory;
import app.concurrent.ExecutorHelper;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DelayedTaskRunner {
    public volatile ScheduledFuture pendingTask;
    /**
     * Guarded by this object's monitor and only ever grows, so a task built with an older value
     * carries a smaller number than the current one.
     */
    public long generation;
    public volatile long cancelCount;
    public volatile long rejectCount;
    public final int mode;
    public final ScheduledThreadPoolExecutor executor;

    /**
     * Mode 1 uses PlaybackThreadFactory(3) and, on API 21 and up, remove-on-cancel. Any other mode
     * uses WatchdogThreadFactory(0). Both modes reject by throwing and drop delayed and periodic tasks on
     * shutdown.
     */
    public DelayedTaskRunner(int mode) {
        this.mode = mode;
        switch (mode) {
            case 1: {
                ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1, new PlaybackThreadFactory(3));
                this.executor = pool;
                if (Build.VERSION.SDK_INT >= 21) {
                    ExecutorHelper.enableRemoveOnCancel(pool);
                }
                pool.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
                pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
                pool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
                return;
            }
            default: {
                ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1, new WatchdogThreadFactory(0), new ThreadPoolExecutor.AbortPolicy());
                this.executor = pool;
                pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
                pool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
                return;
            }
        }
    }

    /**
     * Mode 0 cancels before bumping the generation, and any other mode, including 1, bumps first;
     * both end in shutdownNow, which also interrupts a running task.
     */
    public final void shutdownByMode() {
        switch (this.mode) {
            case 0:
                terminate();
                return;
            default:
                terminateAndBump();
                return;
        }
    }

    /**
     * cancel(false) lets a task that is already running finish, and cancelCount counts only tasks
     * actually stopped; purge drops the cancelled entry from the executor queue.
     */
    public void cancelScheduled() {
        ScheduledFuture payload = this.pendingTask;
        if (payload == null) {
            return;
        }
        if (payload.cancel(false)) {
            this.cancelCount++;
        }
        this.pendingTask = null;
        this.executor.purge();
    }

    public void cancelPending() {
        ScheduledFuture payload = this.pendingTask;
        if (payload == null) {
            return;
        }
        if (payload.cancel(false)) {
            this.cancelCount++;
        }
        this.pendingTask = null;
        this.executor.purge();
    }

    public void scheduleLatest(long generation, long delayMillis, SessionEndpoint target) {
        boolean rejected;
        synchronized (this) {
            // Example: with generation 5 stored, a call with 4 is counted as cancelled and
            // ignored, while a call with 5 or 6 replaces the pending task.
            if (generation < this.generation) {
                this.cancelCount++;
                return;
            }
            this.generation = generation;
            cancelScheduled();
            try {
                // A negative delay is clamped to 0, so the task runs as soon as possible.
                this.pendingTask = this.executor.schedule(new ReceiverTask(this, generation, target, 9), Math.max(0L, delayMillis), TimeUnit.MILLISECONDS);
                rejected = false;
            } catch (RejectedExecutionException e) {
                this.rejectCount++;
                this.pendingTask = null;
                rejected = true;
            }
        }
        // The rejection is reported to the target's session after the monitor is released, along
        // with the generation that failed to schedule.
        if (rejected) {
            target.session.finishStopGrace(generation);
        }
    }

    /**
     * If the executor is already shut down, the request only counts as rejected and the generation
     * stays unchanged.
     */
    public synchronized void reschedule(ReceiverTask payload, long initialDelayMillis) {
        if (this.executor.isShutdown()) {
            this.rejectCount++;
            return;
        }
        cancelPending();
        long generation = this.generation + 1;
        this.generation = generation;
        try {
            this.pendingTask = this.executor.schedule(new ReceiverTask(this, generation, payload, 4), Math.max(0L, initialDelayMillis), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            this.pendingTask = null;
            this.rejectCount++;
        }
    }

    private synchronized void terminateAndBump() {
        this.generation++;
        cancelScheduled();
        this.executor.shutdownNow();
    }

    private synchronized void terminate() {
        cancelPending();
        this.generation++;
        this.executor.shutdownNow();
    }
}
