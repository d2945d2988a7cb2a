/*
 * Single-slot delayed scheduler backed by one daemon thread. schedule replaces any pending task,
 * reset and cancelIfTag drop it, and shutdown stops the executor. Every replacement or cancel
 * bumps generation, and each queued ReceiverTask is given the generation current when it was
 * queued. Callers pass a seq: one lower than the last accepted seq is dropped and counted.
 */
package cast.extension;

import app.cache.net.ReceiverTask;
import app.cast.DaemonThreadFactory;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Keeps at most one pending delayed task; scheduling a new one replaces the old. */
public final class DelayedTaskQueue {
    public final ScheduledThreadPoolExecutor executor;
    public volatile ScheduledFuture pendingTask;
    public long generation = 0;
    public volatile String pendingTag = "";
    public volatile long droppedCount = 0;
    public volatile long rejectedCount = 0;
    public volatile long lastSeq = Long.MIN_VALUE;

    public DelayedTaskQueue(String threadName) {
        // AbortPolicy makes the executor throw RejectedExecutionException once it is shut down,
        // which schedule counts as rejected. The two policies below stop queued delayed tasks from
        // running after shutdown.
        this.executor = new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory(3, threadName), new ThreadPoolExecutor.AbortPolicy());
        this.executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        this.executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
    }

    public final synchronized void reset() {
        this.cancelPending();
        ++this.generation;
    }

    public final synchronized void cancelIfTag(String tag) {
        // A null tag is treated as "", so it matches a task that was scheduled with a null tag.
        String safeTag = tag == null ? "" : tag;
        if (this.pendingTask != null && this.pendingTag.equals(safeTag)) {
            this.cancelPending();
            ++this.generation;
        }
    }

    public final synchronized boolean schedule(String tag, long seq, Runnable runnable, long delayMs) {
        String safeTag = tag == null ? "" : tag;

        if (this.executor.isShutdown()) {
            ++this.rejectedCount;
            return false;
        }
        // Equal seqs are accepted: after seq 5, another seq 5 replaces the pending task, while seq
        // 3 is dropped. lastSeq starts at Long.MIN_VALUE, so the first call always passes.
        if (seq >= this.lastSeq) {
            this.lastSeq = seq;
            this.cancelPending();
            long currentGeneration = ++this.generation;
            this.pendingTag = safeTag;
            try {
                this.pendingTask = this.executor.schedule(
                        new ReceiverTask(this, currentGeneration, runnable, 6),
                        Math.max(0L, delayMs),
                        TimeUnit.MILLISECONDS
                );
                return true;
            } catch (RejectedExecutionException error) {
                this.pendingTask = null;
                this.pendingTag = "";
                ++this.rejectedCount;
                return false;
            }
        } else {
            ++this.droppedCount;
            return false;
        }
    }

    public final synchronized void shutdown() {
        this.cancelPending();
        ++this.generation;
        this.executor.shutdownNow();
    }

    public final String describeStats() {
        StringBuilder sb = new StringBuilder("{\"queuedTaskCount\":");
        // queuedTaskCount is 0 or 1, matching the fixed capacity of one.
        int queued = this.pendingTask == null ? 0 : 1;
        sb.append(queued);
        sb.append(",\"queueCapacity\":1,\"droppedTaskCount\":");
        sb.append(this.droppedCount);
        sb.append(",\"rejectedTaskCount\":");
        sb.append(this.rejectedCount);
        sb.append("}");
        return sb.toString();
    }

    public final void cancelPending() {
        if (this.pendingTask == null) return;
        // cancel(false) returns true only if the task had not yet run, so only such tasks count as
        // dropped. purge then removes the cancelled entry from the executor queue. Within this
        // class, cancelPending is called only from synchronized methods.
        if (this.pendingTask.cancel(false)) ++this.droppedCount;
        this.pendingTask = null;
        this.pendingTag = "";
        this.executor.purge();
    }
}
