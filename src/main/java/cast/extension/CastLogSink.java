/*
 * Routes log events into a pool of worker queues held in a JsonParser snapshot. applyConfig builds
 * a new sink list and options, swaps the snapshot under CastLogging.lock, then stops the old
 * pool's workers. shouldLog and deliver filter by the snapshot's minimum level and lenient flag
 * before enqueueing, and flush polls the worker counters until nothing is pending. sinkState is
 * read without locking, so each call works on the snapshot it read first. Every method except
 * reset casts it to JsonParser, so a JsonParser snapshot must be in place before they run.
 */
package cast.extension;

import app.buffer.BufferPool;
import app.cast.CastChannel;
import app.cast.LogBackend;
import app.cast.SafeLogEvent;
import app.log.LogBuffer;
import app.log.builder.LogBuilder;
import app.log.model.LogEntry;
import app.log.model.LogType;
import app.log.model.WorkerStats;
import app.log.worker.LogWorker;
import app.options.CastOptions;
import app.receiver.log.LogcatSink;
import app.update.JsonParser;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.logging.CastLogging;
import playback.events.PlayerBundleFactory;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class CastLogSink implements LogBackend {
    // Holds the active JsonParser snapshot, or an empty RegistryEntry array for the other variant.
    public volatile Object sinkState;

    public CastLogSink(int kind) {
        switch (kind) {
            case 1:
                sinkState = new JsonParser(CastOptions.defaults());
                return;
            default:
                new PlayerBundleFactory(27);
                sinkState = new RegistryEntry[0];
                return;
        }
    }

    @Override
    public void applyConfig(boolean consoleOwned, CastOptions level, boolean persistent, int capacity) {
        LogBuffer persistentSink = CastLogging.sink;
        // The persistent sink is configured even when persistent is false, and before the options
        // are validated, so an exception below leaves that change in place.
        persistentSink.configure(capacity, persistent);

        CastOptions effective = level != null ? level : CastOptions.defaults();
        LogBuilder workbench = new LogBuilder();
        // A level of 0 becomes 2.
        workbench.level = effective.level == 0 ? 2 : effective.level;
        if (effective.capacity < 16 || effective.capacity > 100_000) {
            throw new IllegalArgumentException("Log queue capacity must be in range 16..100000.");
        }
        workbench.capacity = effective.capacity;
        // Sink order: logcat if console-owned, then the persistent sink, then each non-null
        // channel from the options in list order.
        if (consoleOwned) {
            workbench.sinks.add(new LogcatSink());
        }
        if (persistent) {
            workbench.sinks.add(persistentSink);
        }
        for (CastChannel channel : (List<CastChannel>) effective.channels) {
            if (channel != null) {
                workbench.sinks.add(channel);
            }
        }
        JsonParser fresh = new JsonParser(new CastOptions(workbench.level, workbench.capacity, (List) workbench.sinks));

        JsonParser old;
        // The swap is done under the shared logging lock, so each concurrent applyConfig retires a
        // distinct old snapshot.
        synchronized (CastLogging.lock) {
            old = (JsonParser) sinkState;
            sinkState = fresh;
        }
        if (old != null) {
            // Stop the previous workers: drop queued entries, interrupt, then join within a shared 100 ms budget.
            BufferPool pool = (BufferPool) old.source;
            long deadline = TimeUnit.MILLISECONDS.toNanos(Math.max(0L, 100L)) + System.nanoTime();
            for (LogWorker worker : pool.workers) {
                worker.running = false;
                // tryLock means a worker whose lock is busy keeps its queue; it is still marked
                // stopped and interrupted.
                if (worker.lock.tryLock()) {
                    try {
                        ArrayDeque queue = worker.queue;
                        int size = queue.size();
                        queue.clear();
                        // Pending is reduced by the number of entries dropped, so the counters
                        // that flush reads match the emptied queue.
                        worker.pending.addAndGet(-size);
                        // Wakes producers blocked on a full queue, so they can observe that the
                        // worker has stopped.
                        worker.notFull.signalAll();
                    } finally {
                        worker.lock.unlock();
                    }
                }
                worker.thread.interrupt();
            }
            // Joins start only after every worker has been signalled, so all workers wind down at
            // the same time.
            for (LogWorker worker : pool.workers) {
                long remaining = deadline - System.nanoTime();
                if (remaining > 0L) {
                    long waitMillis = TimeUnit.NANOSECONDS.toMillis(remaining);
                    // If less than 1 ms remains, the value rounds to 0 and the join is skipped,
                    // because join(0) would wait indefinitely.
                    if (waitMillis > 0L) {
                        try {
                            worker.thread.join(waitMillis);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag and moves on to the remaining workers.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                worker.thread.isAlive();
            }
        }
    }

    @Override
    public boolean shouldLog(int level, String tag, String event) {
        JsonParser current = (JsonParser) sinkState;
        if (level != 0) {
            int minLevel = current.pos;
            // True only for a non-zero level that ranks at or above the minimum (a minimum of 0
            // admits every level) while the lenient flag is set.
            if ((minLevel == 0 || AirPlayStatusCodes.rank(level) >= AirPlayStatusCodes.rank(minLevel)) && current.lenient) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void deliver(SafeLogEvent event) {
        JsonParser current = (JsonParser) sinkState;
        int minLevel = current.pos;
        int level = event.severity;
        if (minLevel == 0 || AirPlayStatusCodes.rank(level) >= AirPlayStatusCodes.rank(minLevel)) {
            String message = event.message;
            if (level != 0) {
                int threshold = current.pos;
                if ((threshold == 0 || AirPlayStatusCodes.rank(level) >= AirPlayStatusCodes.rank(threshold)) && current.lenient) {
                    LogType type = LogType.LOG;
                    // Severity 4 is enqueued with 2 as the second argument, and every other
                    // severity with 1.
                    LogEntry entry = level == 4
                            ? new LogEntry(type, 2, event.message, 0L, event)
                            : new LogEntry(type, 1, message, 0L, event);
                    ((BufferPool) current.source).enqueue(entry);
                }
            }
        }
    }

    /**
     * Synchronizes on this object, not on CastLogging.lock, which applyConfig uses for its swap.
     */
    public synchronized void reset() {
        sinkState = new RegistryEntry[0];
    }

    @Override
    public boolean flush() {
        JsonParser current = (JsonParser) sinkState;
        long start = System.nanoTime();
        long timeout = TimeUnit.MILLISECONDS.toNanos(Math.max(0L, 1000L));
        // Waits until no worker has pending entries, polling every 2 ms up to the timeout.
        while (true) {
            long accepted = 0L;
            long dropped = 0L;
            int peakQueue = 0;
            int pending = 0;
            for (LogWorker worker : ((BufferPool) current.source).workers) {
                // Stats are summed across all workers, but only the pending total decides the
                // outcome.
                WorkerStats stats = new WorkerStats(worker.accepted.get(), worker.dropped.get(), worker.peakQueue, worker.pending.get());
                accepted += stats.accepted;
                dropped += stats.dropped;
                peakQueue = Math.max(peakQueue, stats.peakQueue);
                pending += stats.pending;
            }
            if (new WorkerStats(accepted, dropped, peakQueue, pending).pending <= 0) {
                return true;
            }
            // Gives up after 1000 ms, or at once on interrupt with the flag restored; either way
            // the result is false.
            if (System.nanoTime() - start >= timeout) {
                break;
            }
            try {
                Thread.sleep(2L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return false;
    }
}
