/*
 * Bounded queue of side-effect actions, deduplicated by label and guarded by one lock, with
 * counters describing its use. Constructing it starts a daemon thread running a DispatchTask given
 * this queue. enqueue appends or replaces entries and wakes waiters on the lock, and snapshot
 * copies the state and counters under that same lock.
 */
package app.cache.net;

import java.util.ArrayDeque;
import java.util.Iterator;

import app.cast.timer.DispatchTask;

public final class SideEffectQueue {

    /**
     * Guards pending and every counter; enqueue calls notifyAll on it after each insert.
     */
    public final Object lock = new Object();

    public final ArrayDeque pending = new ArrayDeque<>();

    public final boolean accepting = true;

    public final int capacity;

    public boolean running;

    public long lastStartedAtMs;

    public long lastFinishedAtMs;

    public long lastRejectTimeMs;

    public String lastSource = "";

    public String lastReason = "";

    public long fullRejectCount;

    public long replacedCount;

    public long completedCount;

    public long failedCount;

    {
        // Evaluates to 64; the max keeps the capacity at least 1.
        capacity = Math.max(1, 64);
        Thread worker = new Thread(new DispatchTask(5, this),
                "cast-runtime-side-effect");
        // As a daemon, this worker does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Queues an action; a pending action with the same non-empty label is replaced.
     * Returns 1 when queued, 2 when replaced, 3 when the queue is full and 4 when stopped.
     */
    public final int enqueue(String source, String label, Runnable action) {
        String from = source == null || source.length() == 0 ? "unknown" : source;
        // An empty label turns off replacement, so such actions are appended subject to capacity.
        String key = label.length() == 0 ? "" : label;
        synchronized (lock) {
            if (!accepting) {
                fullRejectCount ++;
                lastSource = from;
                lastRejectTimeMs = System.currentTimeMillis();
                lastReason = "executor-stopped";
                return 4;
            }

            // Only the first pending entry with the same label is removed, and the new action goes
            // to the tail. The queue size is therefore unchanged, even when the queue is full.
            if (key.length() > 0) {
                Iterator iterator = pending.iterator();
                while (iterator.hasNext()) {
                    PendingAction entry = (PendingAction) iterator.next();
                    if (key.equals(entry.label)) {
                        iterator.remove();
                        pending.addLast(new PendingAction(from, key, action));
                        lock.notifyAll();
                        replacedCount++;
                        return 2;
                    }
                }
            }

            // Checked after replacement, so with 64 pending actions a duplicate label still
            // returns 2 while a new label returns 3.
            if (pending.size() >= capacity) {
                fullRejectCount++;
                lastSource = from;
                lastRejectTimeMs = System.currentTimeMillis();
                lastReason = "queue-full";
                return 3;
            }

            pending.addLast(new PendingAction(from, key, action));
            lock.notifyAll();
            return 1;
        }
    }

    public final SessionStats snapshot() {
        synchronized (lock) {
            return new SessionStats(
                    pending.size(),
                    running,
                    lastSource,
                    lastStartedAtMs,
                    lastFinishedAtMs,
                    lastRejectTimeMs,
                    lastReason,
                    completedCount,
                    failedCount,
                    fullRejectCount,
                    replacedCount,
                    capacity
            );
        }
    }

}
