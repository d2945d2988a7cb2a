package rtp.h264;

import android.os.SystemClock;

import cast.extension.DlnaTask;
import cast.extension.TaskRunnable;
import cast.extension.TaskSlot;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * kind 1: the fields of a DataSpec under construction (uri, position, length, key, flags,
 * headers). kind 2: the GENA notify queue, which runs at most one task per key at a time on a
 * small pool; a key's slot keeps the one task waiting behind the running one.
 */
public final class NotifyQueue {
    public final int kind;

    // kind 1
    public Object uri;
    public long position;
    public long length = -1L;
    public String key;
    public int flags;
    public Object headers;

    // kind 2
    public final Object lock = new Object();
    public final HashMap<String, TaskSlot> pending = new HashMap<>();
    public final HashMap<String, Long> queuedAtMs = new HashMap<>();
    public final ThreadPoolExecutor executor;
    public final int capacity = 32;
    public long droppedCount;
    public long replacedCount;
    public int cancelled;

    public NotifyQueue(int kind) {
        this.kind = kind;
        if (kind == 2) {
            executor = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            executor.allowCoreThreadTimeOut(true);
        } else {
            executor = null;
        }
    }

    /** Runs task for key in slot; false when the pool refuses it. Call under lock. */
    public boolean submit(String key, TaskSlot slot, DlnaTask task) {
        try {
            executor.execute(new TaskRunnable(this, key, slot, task));
        } catch (RejectedExecutionException e) {
            return false;
        }
        queuedAtMs.put(key, SystemClock.elapsedRealtime());
        return true;
    }

    /** Hands the slot's waiting task to the pool after the running one. Call under lock. */
    public boolean requeue(String key, TaskSlot slot, DlnaTask next) {
        return submit(key, slot, next);
    }

    /** Drops the key: its waiting task is not run, and a running one sees its slot gone. */
    public void cancel(String key) {
        synchronized (lock) {
            TaskSlot slot = pending.remove(key);
            queuedAtMs.remove(key);
            if (slot != null) cancelled++;
        }
    }

    public void shutdown() {
        executor.shutdownNow();
        synchronized (lock) {
            pending.clear();
            queuedAtMs.clear();
        }
    }

    public int cancelledCount() {
        synchronized (lock) {
            return cancelled;
        }
    }

    public int threadCount() {
        return executor.getPoolSize();
    }

    /** elapsedRealtime of the oldest queued key still pending, 0 when none. */
    public long oldestEntryMs() {
        synchronized (lock) {
            long oldest = 0L;
            for (Map.Entry<String, Long> entry : queuedAtMs.entrySet()) {
                if (pending.containsKey(entry.getKey()) && (oldest == 0L || entry.getValue() < oldest)) {
                    oldest = entry.getValue();
                }
            }
            return oldest;
        }
    }

    /** elapsedRealtime of the newest queued key still pending, 0 when none. */
    public long newestEntryMs() {
        synchronized (lock) {
            long newest = 0L;
            for (Map.Entry<String, Long> entry : queuedAtMs.entrySet()) {
                if (pending.containsKey(entry.getKey())) newest = Math.max(newest, entry.getValue());
            }
            return newest;
        }
    }
}
