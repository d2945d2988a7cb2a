/*
 * Carries one immutable set of queue and session counters, normalizing inputs in the constructor
 * so stored numbers stay non-negative and maxQueue stays at least 1.
 */
package app.cache.net;

/**
 * Immutable set of session counters. Null strings become empty, negative numbers are
 * clamped to zero and {@code maxQueue} is at least 1.
 */
public final class SessionStats {
    /**
     * All counters and times start at zero, and the queue limit starts at 64.
     */
    public static final SessionStats EMPTY = new SessionStats(0, false, "",
            0L, 0L, 0L, "", 0L, 0L, 0L, 0L, 64);

    public final int queueSize;
    public final boolean running;
    public final String lastSource;
    public final long lastStartedAtMs;
    public final long lastFinishedAtMs;
    public final long lastRejectTimeMs;
    public final String lastReason;
    public final long completedCount;
    public final long failedCount;
    public final long rejectedCount;
    public final long replacedCount;
    public final int maxQueue;

    public SessionStats(int queueSize,
                 boolean running,
                 String lastSource,
                 long lastStartedAtMs,
                 long lastFinishedAtMs,
                 long lastRejectTimeMs,
                 String lastReason,
                 long completedCount,
                 long failedCount,
                 long rejectedCount,
                 long replacedCount,
                 int maxQueue) {
        // A negative queue size is stored as 0.
        this.queueSize = Math.max(0, queueSize);
        this.running = running;
        this.lastSource = lastSource == null ? "" : lastSource;
        // Times and counts below are clamped the same way: a negative value such as -1 is stored
        // as 0.
        this.lastStartedAtMs = Math.max(0L, lastStartedAtMs);
        this.lastFinishedAtMs = Math.max(0L, lastFinishedAtMs);
        this.lastRejectTimeMs = Math.max(0L, lastRejectTimeMs);
        this.lastReason = lastReason == null ? "" : lastReason;
        this.completedCount = Math.max(0L, completedCount);
        this.failedCount = Math.max(0L, failedCount);
        this.rejectedCount = Math.max(0L, rejectedCount);
        this.replacedCount = Math.max(0L, replacedCount);
        // The limit never drops below 1: passing 0 or -8 stores 1, while 64 stays 64.
        this.maxQueue = Math.max(1, maxQueue);
    }
}
