/*
 * Owns two scheduled pools, one with two threads and a single-thread timer pool, plus the set of
 * registered task handles. cancelTask and shutdownAll are synchronized on the instance and keep
 * taskCount and queuedCount in step with the set and both queues. shutdownAll acts only once and
 * then stops both pools.
 */
package cast.extension;

import app.cast.DaemonThreadFactory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class TaskScheduler {

    public final ScheduledThreadPoolExecutor pool;

    public final ScheduledThreadPoolExecutor timerPool;

    public final HashSet<TaskHandles> tasks = new HashSet<TaskHandles>();

    public final int maxPending = 16;
    
    public boolean shutdown;

    public volatile int taskCount;
    
    public volatile int queuedCount;

    public volatile long cancelledCount;

    public volatile long rejectedCount;
    
    public volatile long lastCheckMs;
    

    public TaskScheduler(DaemonThreadFactory threadFactory) {

        pool = new ScheduledThreadPoolExecutor(2, threadFactory);

        // Delayed and periodic tasks still queued at shutdown are dropped rather than run.
        pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

        pool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);

        timerPool = new ScheduledThreadPoolExecutor(1, threadFactory);

        timerPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

        timerPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
    }
    

    public final synchronized void cancelTask(TaskHandles task) {

        // Unknown or already cancelled handles are ignored, so a second cancel is not counted
        // twice.
        if (!tasks.remove(task)) return;

        taskCount = tasks.size();

        Future<?> timer = task.timeoutTask;

        task.timeoutTask = null;

        // cancel(false) lets a running task finish; cancelledCount grows only when the timeout
        // task was still pending.
        if (timer != null && timer.cancel(false)) cancelledCount++;

        Future<?> ref = task.refreshTask;

        if (ref != null) ref.cancel(false);

        task.refreshTask = null;

        // Purging drops cancelled entries from both queues so that queuedCount counts only live
        // tasks.
        pool.purge();
        timerPool.purge();

        updateCounts();
    }
    

    public final void updateCounts() {

        int pending = pool.getQueue().size();

        pending += timerPool.getQueue().size();

        queuedCount = pending;
    }
    

    public final synchronized void shutdownAll() {

        if (shutdown) return;

        shutdown = true;

        // Iterates over a copy because cancelTask removes each handle from the set.
        for (TaskHandles task : new ArrayList<TaskHandles>(tasks)) {

            cancelTask(task);
        }

        pool.shutdownNow();

        timerPool.shutdownNow();
    }
}
