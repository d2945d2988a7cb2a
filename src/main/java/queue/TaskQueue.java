package queue;

/**
 * The outcome of claiming a pending DLNA start slot: the handle that was claimed (payload) and
 * whether a stop was requested for it while it started (stopRequested).
 */
public final class TaskQueue {
    public final Object payload;
    public final boolean stopRequested;

    public TaskQueue(Object payload, boolean stopRequested) {
        this.payload = payload;
        this.stopRequested = stopRequested;
    }
}
