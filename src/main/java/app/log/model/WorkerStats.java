package app.log.model;

/** Counters of log workers: entries accepted and dropped, the deepest queue, and entries still pending. */
public final class WorkerStats {

    public final long accepted;

    public final long dropped;

    public final int peakQueue;

    public final int pending;

    public WorkerStats(long accepted, long dropped, int peakQueue, int pending) {
        this.accepted = accepted;
        this.dropped = dropped;
        this.peakQueue = peakQueue;
        this.pending = pending;
    }
}
