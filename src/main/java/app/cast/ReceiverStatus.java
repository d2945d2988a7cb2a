/*
 * Immutable receiver snapshot whose constructor normalizes raw values: three timing and sequence
 * values clamp at zero, five counters map any negative to -1, a null status becomes "unavailable",
 * while stageName and sampleCount pass through unchanged.
 */
package app.cast;

/** Snapshot of receiver state; {@link #UNAVAILABLE} is the fallback when no receiver answers. Negative counters become -1. */
public final class ReceiverStatus {
    public final boolean available; public final String stageName; public final long readToPresentMs;
    public final String boundarySource; public final long sampleCount; public final long consumeSeq;
    public final long sampledAtMs; public final long frameCount; public final long packetCount;
    public final long nackCount; public final long presentedFrameSeq; public final long displayedFrameSeq;

    /**
     * The fallback marks the five counters unset with -1 rather than zero.
     */
    public static final ReceiverStatus UNAVAILABLE = new ReceiverStatus(
            false, "receiver_unavailable", 0L, "unavailable", 0L, 0L, 0L, -1L, -1L, -1L, -1L, -1L);

    public ReceiverStatus(boolean available, String reason, long timeoutMillis, String status, long session,
                          long tx, long rx, long starts, long updates, long errors, long retries, long bitrate) {
        this.available = available; this.stageName = reason;
        this.readToPresentMs = Math.max(0L, timeoutMillis);
        this.boundarySource = status == null ? "unavailable" : status;
        // Session is stored as given, so sampleCount may stay negative.
        this.sampleCount = session;
        this.consumeSeq = Math.max(0L, tx); this.sampledAtMs = Math.max(0L, rx);
        this.frameCount = unsetIfNegative(starts); this.packetCount = unsetIfNegative(updates);
        this.nackCount = unsetIfNegative(errors); this.presentedFrameSeq = unsetIfNegative(retries);
        this.displayedFrameSeq = unsetIfNegative(bitrate);
    }

    /**
     * Example: -5 becomes -1, while 0 and 7 stay as they are.
     */
    public static long unsetIfNegative(long v) { return v < 0L ? -1L : v; }
}
