/*
 * Static helpers that schedule work. submit tracks up to eight ResourceReleaser tasks and runs
 * each one through a single-thread executor, setting overloaded when the cap is reached or the
 * executor rejects a task. isIdle is true only while overloaded is unset and every tracked task
 * reports released. runOnce runs keyed tasks until one completes normally, and can record the
 * exception type of each failure.
 */
package app.update;

import app.system.NamedThreadFactory;
import app.task.DispatchRunnable;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class TaskRunner {
    /**
     * Holds the keys whose task finished without throwing; nothing removes them in this class.
     */
    public static final Set runningKeys = Collections.newSetFromMap(new ConcurrentHashMap());
    public static final ConcurrentHashMap errorNames = new ConcurrentHashMap();
    public static final CopyOnWriteArrayList activeTasks = new CopyOnWriteArrayList();
    /**
     * Uses at most one worker thread, which ends after 5 seconds idle, and up to 4 queued tasks.
     * AbortPolicy throws when the worker is busy and the queue is full.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            0,
            1,
            5,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue(4),
            new NamedThreadFactory(4),
            new ThreadPoolExecutor.AbortPolicy());
    public static volatile boolean overloaded;

    public static void submit(ResourceReleaser task, Runnable dispatcher) {
        boolean accepted;

        synchronized (activeTasks) {
            // This class only adds to activeTasks, so after eight accepted submits every later one
            // is dropped.
            if (activeTasks.size() >= 8) {
                overloaded = true;
                accepted = false;
            } else {
                accepted = activeTasks.add(task);
            }
        }
        if (!accepted) {
            return;
        }
        try {
            executor.execute(new DispatchRunnable(task, dispatcher, 28));
        } catch (RejectedExecutionException error) {
            overloaded = true;
            ErrorReporter.logError("release-scheduling", error);
        }
    }

    public static boolean isIdle() {
        if (overloaded) {
            return false;
        }
        // Iterating the copy-on-write list walks a snapshot, so concurrent submits do not disturb
        // the loop.
        for (ResourceReleaser task : (CopyOnWriteArrayList<ResourceReleaser>) activeTasks) {
            if (!task.isReleased()) {
                return false;
            }
        }
        return true;
    }

    // Runs the task unless its key already succeeded; a failure is logged and,
    // if requested, its exception type is recorded under the key.
    public static void runOnce(Runnable task, String key, boolean hasRunSucceed) {
        ConcurrentHashMap map;
        Set runningKeys;
        Throwable failure;

        map = errorNames;
        runningKeys = TaskRunner.runningKeys;
        if (runningKeys.contains(key)) {
            return;
        }
        try {
            task.run();
            // The key is recorded only after a normal return, so a failed task is tried again on
            // the next call.
            runningKeys.add(key);
            map.remove(key);
        } catch (RuntimeException | LinkageError e) {
            failure = e;
            if (hasRunSucceed) {
                // A stored name is removed only by a later success; when hasRunSucceed is false,
                // an earlier entry is left in place.
                map.put(key, failure.getClass().getSimpleName());
            }
            ErrorReporter.logError(key, failure);
        }
    }
}
