package app.log.worker;

import app.cast.CastChannel;
import app.cast.ChannelHolder;
import app.cast.SafeLogEvent;
import app.log.model.LogEntry;

import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Hands log entries to one sink on its own thread. offer queues an entry, waiting up to 50 ms for
 * room when the queue is full and dropping it after; the thread writes queued events to the sink in
 * order until running is cleared.
 */
public final class LogWorker implements Runnable {

    public final ChannelHolder holder;

    public final int capacity;

    public final ArrayDeque queue = new ArrayDeque();

    public final ReentrantLock lock = new ReentrantLock();

    public final Condition notFull = lock.newCondition();

    public final Condition notEmpty = lock.newCondition();

    /** Entries queued and not yet written (or dropped). */
    public final AtomicInteger pending = new AtomicInteger();

    public final AtomicLong accepted = new AtomicLong();

    public final AtomicLong dropped = new AtomicLong();

    public int peakQueue;

    public volatile boolean running = true;

    public final Thread thread;

    public LogWorker(ChannelHolder holder, int capacity, String name) {
        this.holder = holder;
        this.capacity = Math.max(1, capacity);
        this.thread = new Thread(this, name);
        this.thread.setDaemon(true);
    }

    public void start() {
        thread.start();
    }

    /** Queues entry; false when it was dropped (stopped, or still full after 50 ms). */
    public boolean offer(LogEntry entry) throws InterruptedException {
        lock.lock();
        try {
            long waitNs = TimeUnit.MILLISECONDS.toNanos(50L);
            while (running && queue.size() >= capacity && waitNs > 0L) {
                waitNs = notFull.awaitNanos(waitNs);
            }
            if (!running || queue.size() >= capacity) {
                dropped.incrementAndGet();
                return false;
            }
            queue.addLast(entry);
            pending.incrementAndGet();
            accepted.incrementAndGet();
            peakQueue = Math.max(peakQueue, queue.size());
            notEmpty.signal();
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void run() {
        CastChannel channel = holder.channel;
        while (running) {
            LogEntry entry;
            lock.lock();
            try {
                while (running && queue.isEmpty()) {
                    notEmpty.await();
                }
                if (!running) {
                    return;
                }
                entry = (LogEntry) queue.pollFirst();
                notFull.signal();
            } catch (InterruptedException e) {
                return;
            } finally {
                lock.unlock();
            }
            try {
                if (entry.event instanceof SafeLogEvent) {
                    channel.setListener((SafeLogEvent) entry.event);
                }
            } catch (RuntimeException ignored) {
                // A failing sink loses this entry only; the worker keeps going.
            } finally {
                pending.decrementAndGet();
            }
        }
    }
}
