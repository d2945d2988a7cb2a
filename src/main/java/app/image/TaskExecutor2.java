/*
 * Runs a fixed pool of two threads with an eight-slot bounded queue that favours new work: when
 * the queue is full, the oldest waiting task is discarded to make room. All queue changes go
 * through lock. The volatile counters can be read outside the lock.
 */
package app.image;

import app.access.RuntimeThreadFactory;
import app.cast.TaskRunner;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor2 {
    public final Object lock = new Object();
    public final int capacity;
    public final ThreadPoolExecutor executor;
    public volatile int queuedCount;
    public volatile long rejectedCount;
    public volatile long droppedCount;

    public TaskExecutor2() {
        int threadCount = Math.max(1, 2);
        capacity = Math.max(1, 8);
        executor = new ThreadPoolExecutor(
                threadCount,
                threadCount,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(capacity),
                new RuntimeThreadFactory(3),
                new ThreadPoolExecutor.AbortPolicy());
    }

    public void clear2() {
        synchronized (lock) {
            // Only waiting tasks are removed; running tasks finish and must detect staleness
            // themselves. The drained count is added to droppedCount.
            int removed = executor.getQueue().drainTo(new ArrayList<Runnable>());
            executor.getQueue().clear();
            droppedCount += removed;
            queuedCount = 0;
        }
    }

    public void execute(Runnable runnable) {
        synchronized (lock) {
            // Work submitted after shutdown is counted as rejected instead of throwing.
            if (executor.isShutdown()) {
                rejectedCount += 1L;
                return;
            }
            // When the queue is full the oldest pending task is dropped.
            if (executor.getQueue().remainingCapacity() == 0 && executor.getQueue().poll() != null) {
                droppedCount += 1L;
            }
            try {
                // Each task is wrapped in a TaskRunner. AbortPolicy turns a refusal into a
                // RejectedExecutionException, which is counted below.
                executor.execute(new TaskRunner(this, runnable, 8));
                queuedCount = executor.getQueue().size();
            } catch (RejectedExecutionException ex) {
                rejectedCount += 1L;
            }
        }
    }
}
