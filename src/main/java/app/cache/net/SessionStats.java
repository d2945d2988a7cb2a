package app.cache.net;

/**
 * Immutable set of session counters. Null strings become empty, negative numbers are
 * clamped to zero and {@code maxQueue} is at least 1.
 */
public final class SessionStats {
    /**
     * Zero counters with a queue limit of 64; the constructor keeps these values unchanged.
     */
    public static final SessionStats EMPTY = new SessionStats(0, false, "",
            0L, 0L, 0L, "", 0L, 0L, 0L, 0L, 64);

    public final int attempts;
    public final boolean hasMore;
    public final String cursor;
    public final long startMs;
    public final long endMs;
    public final long totalBytes;
    public final String status;
    public final long sentCount;
    public final long ackCount;
    public final long retryCount;
    public final long errorCount;
    public final int maxQueue;

    public SessionStats(int attempts,
                 boolean hasMore,
                 String cursor,
                 long startMs,
                 long endMs,
                 long totalBytes,
                 String status,
                 long sentCount,
                 long ackCount,
                 long retryCount,
                 long errorCount,
                 int maxQueue) {
        // Negative values are clamped to zero rather than rejected.
        this.attempts = Math.max(0, attempts);
        this.hasMore = hasMore;
        this.cursor = cursor == null ? "" : cursor;
        this.startMs = Math.max(0L, startMs);
        this.endMs = Math.max(0L, endMs);
        this.totalBytes = Math.max(0L, totalBytes);
        this.status = status == null ? "" : status;
        this.sentCount = Math.max(0L, sentCount);
        this.ackCount = Math.max(0L, ackCount);
        this.retryCount = Math.max(0L, retryCount);
        this.errorCount = Math.max(0L, errorCount);
        // A zero or negative maxQueue becomes 1, e.g. 0 and -5 both give 1.
        this.maxQueue = Math.max(1, maxQueue);
    }
}
