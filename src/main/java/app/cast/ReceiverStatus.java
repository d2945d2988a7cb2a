package app.cast;

/** Snapshot of receiver state; {@link #UNAVAILABLE} is the fallback when no receiver answers. Negative counters become -1. */
public final class ReceiverStatus {
    public final boolean available; public final String reason; public final long timeoutMillis;
    public final String statusText; public final long sessionId; public final long bytesSent;
    public final long bytesReceived; public final long startedAt; public final long updatedAt;
    public final long lastError; public final long retryCount; public final long bitrate;

    /**
     * In UNAVAILABLE, -1 marks the counters as unset, and the timeout and byte counts are zero.
     */
    public static final ReceiverStatus UNAVAILABLE = new ReceiverStatus(
            false, "receiver_unavailable", 0L, "unavailable", 0L, 0L, 0L, -1L, -1L, -1L, -1L, -1L);

    public ReceiverStatus(boolean available, String reason, long timeoutMillis, String status, long session,
                          long tx, long rx, long starts, long updates, long errors, long retries, long bitrate) {
        this.available = available; this.reason = reason;
        // The timeout and byte counts clamp to 0, while the counters below map any negative to -1.
        // For example, -5 becomes -1.
        this.timeoutMillis = Math.max(0L, timeoutMillis);
        // A null status becomes "unavailable", but reason and sessionId are stored as given.
        this.statusText = status == null ? "unavailable" : status;
        this.sessionId = session;
        this.bytesSent = Math.max(0L, tx); this.bytesReceived = Math.max(0L, rx);
        this.startedAt = unsetIfNegative(starts); this.updatedAt = unsetIfNegative(updates);
        this.lastError = unsetIfNegative(errors); this.retryCount = unsetIfNegative(retries);
        this.bitrate = unsetIfNegative(bitrate);
    }

    /**
     * For example, -7 gives -1, while 0 and 12 pass through unchanged.
     */
    public static long unsetIfNegative(long v) { return v < 0L ? -1L : v; }
}
