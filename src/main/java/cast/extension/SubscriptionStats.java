/*
 * Immutable snapshot of publisher and notification-queue counters, with every value clamped to at
 * least zero by the constructor.
 */
package cast.extension;

public final class SubscriptionStats {
    public final int subscriptionCount;
    public final int notifyQueueCapacity;
    public final int subscriptionCapacity;
    public final int queuedCount;
    public final int rejectedCount;
    public final int cancelledCount;
    public final int changeCount;
    public final int failureCount;
    public final int threadCount;
    public final long oldestEntryMs;
    public final long newestEntryMs;

    /**
     * Arguments arrive in a different order from the field declarations, so callers must follow
     * this signature rather than the field list.
     */
    public SubscriptionStats(int subCount, int rejected, int notifyCount,
                             int failCount, int queuedCount, int capacity, int cancelled,
                             int threads, long oldestEntryMs, long newestEntryMs) {
        this.subscriptionCount = Math.max(0, subCount);
        // Fixed at 32 regardless of the arguments, unlike notifyQueueCapacity, which comes from
        // the capacity argument.
        this.subscriptionCapacity = Math.max(0, 32);
        this.rejectedCount = Math.max(0, rejected);
        // The notifyCount argument is stored as changeCount.
        this.changeCount = Math.max(0, notifyCount);
        this.failureCount = Math.max(0, failCount);
        this.queuedCount = Math.max(0, queuedCount);
        this.notifyQueueCapacity = Math.max(0, capacity);
        this.cancelledCount = Math.max(0, cancelled);
        this.threadCount = Math.max(0, threads);
        this.oldestEntryMs = Math.max(0L, oldestEntryMs);
        this.newestEntryMs = Math.max(0L, newestEntryMs);
    }
}
