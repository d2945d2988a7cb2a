/*
 * Wraps a fixed-size ThreadPoolExecutor whose pool and queue depend on the mode given at
 * construction, and keeps counts of queued, discarded and rejected tasks. Submissions go through
 * one lock, wrap the task in a TaskRunner and update the counts. shutdownNow stops the pool,
 * counts the tasks that never started as discarded, and resets the queue count.
 */
package app.image;

import app.access.RuntimeThreadFactory;
import app.capability.PlaybackThreadFactory;
import app.cast.TaskRunner;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {

    public final ThreadPoolExecutor executor;
    public final Object lock = new Object();
    /**
     * Counters are only written under lock; volatile lets other threads read them without it.
     */
    public volatile int queuedCount;
    public volatile long discardedCount;
    public volatile long rejectedCount;
    public final int mode;

    public TaskExecutor(int n) {
        this.mode = n;
        switch (n) {
            case 1:
                // Mode 1 has one thread and one queue slot, so at most one task runs and one
                // waits.
                executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1), new RuntimeThreadFactory(4), new ThreadPoolExecutor.AbortPolicy());
                return;
            case 2:
                executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1), new PlaybackThreadFactory(0), new ThreadPoolExecutor.AbortPolicy());
                // The core thread is started now instead of on the first submission.
                executor.prestartCoreThread();
                return;
            case 3:
                executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1), new PlaybackThreadFactory(1), new ThreadPoolExecutor.AbortPolicy());
                executor.prestartCoreThread();

                return;
            default:
                // Any mode other than 1 to 3, including 0, gets two threads and six queue slots.
                executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(6), new RuntimeThreadFactory(1), new ThreadPoolExecutor.AbortPolicy());

        }


    }

    public void execute(Runnable task) {
        synchronized (lock) {
            // After shutdown nothing is queued; the call only counts a rejection.
            if (executor.isShutdown()) {
                rejectedCount++;
                return;
            }
            // A full queue drops its oldest task to make room for the new one.
            if (executor.getQueue().remainingCapacity() == 0 && executor.getQueue().poll() != null) {
                discardedCount++;
            }
            try {
                executor.execute(new TaskRunner(this,task,20));
                // queuedCount is a snapshot taken while still holding the lock.
                queuedCount = executor.getQueue().size();
            } catch (RejectedExecutionException ignored) {
                rejectedCount++;
            }
        }
    }


    public boolean tryExecute(TaskRunner task) {
        synchronized (lock) {
            if (executor.isShutdown()) {
                rejectedCount++;
                return false;
            }
            if (executor.getQueue().remainingCapacity() == 0 && executor.getQueue().poll() != null) {
                discardedCount++;
            }
            try {
                executor.execute(new TaskRunner(this,task,21));
                queuedCount = executor.getQueue().size();
                // Returns true once the pool accepted the wrapped task, and false on shutdown or
                // rejection.
                return true;
            } catch (RejectedExecutionException ignored) {
                rejectedCount++;
                return false;
            }
        }
    }

    /** The same as tryExecute for a plain task (the playback session's seek work). */
    public boolean tryExecute(Runnable task) {
        synchronized (lock) {
            if (executor.isShutdown()) {
                rejectedCount++;
                return false;
            }
            if (executor.getQueue().remainingCapacity() == 0 && executor.getQueue().poll() != null) {
                discardedCount++;
            }
            try {
                executor.execute(new TaskRunner(this, task, 20));
                queuedCount = executor.getQueue().size();
                return true;
            } catch (RejectedExecutionException ignored) {
                rejectedCount++;
                return false;
            }
        }
    }

    public void shutdownNow() {
        // Modes 0 and 2 and the default all stop the pool the same way; only mode 1 also cancels
        // tasks that are Futures.
        switch (mode) {

            case 0:
                shutdown();
                return;
            case 1:
                shutdownWithCancel();
                return;
            case 2:
                shutdownSafe();
                return;
            default:
                synchronized (lock) {
                    List<Runnable> pending = executor.shutdownNow();
                    discardedCount += pending.size();
                    queuedCount = 0;
                }

        }

    }

    private void shutdown() {
        synchronized (lock) {
            List<Runnable> pending = executor.shutdownNow();
            discardedCount += pending.size();
            queuedCount = 0;
        }
    }

    private void shutdownWithCancel() {
        synchronized (lock) {
            List<Runnable> pending = executor.shutdownNow();
            for (Runnable task : pending) {
                // cancel(false) does not interrupt; these tasks never started, so it only marks
                // them cancelled.
                if (task instanceof Future<?>) {
                    ((Future<?>) task).cancel(false);
                }
            }
            discardedCount += pending.size();
            queuedCount = 0;
        }

    }

    private void shutdownSafe() {
        synchronized (lock) {
            List<Runnable> pending = executor.shutdownNow();
            discardedCount += pending.size();
            queuedCount = 0;
        }

    }

}
