package app.buffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.cast.ChannelHolder;
import app.log.model.LogEntry;
import app.log.worker.LogWorker;

/**
 * The workers of one log-sink snapshot: one LogWorker per output channel, each with its own
 * bounded queue, started at once. An entry goes to every worker.
 */
public final class BufferPool {
    public final int capacity;
    public final int poolSize;
    public final List<LogWorker> workers;

    public BufferPool(int capacity, int poolSize, List<ChannelHolder> holders) {
        this.capacity = capacity;
        this.poolSize = poolSize;
        List<LogWorker> list = new ArrayList<>();
        int index = 0;
        for (ChannelHolder holder : holders) {
            LogWorker worker = new LogWorker(holder, capacity, "cast-log-" + index++);
            worker.start();
            list.add(worker);
        }
        this.workers = Collections.unmodifiableList(list);
    }

    /** Offers the entry to every worker; an interrupt stops the round and is kept on the thread. */
    public void enqueue(LogEntry entry) {
        for (LogWorker worker : workers) {
            try {
                worker.offer(entry);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
