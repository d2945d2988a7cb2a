package app.cast.timer;

/**
 * Answer of a pointer overlay host to open, status and stop requests: whether it accepted, why
 * not, the overlay state, the session id and generation, whether the pointer is visible and the
 * last applied pointer sequence.
 */
public final class MappingResult {
    public final boolean accepted;
    public final String reason;
    public final String status;
    /** The session id. */
    public final String source;
    /** The session generation (its creation time). */
    public final long delayMs;
    /** Whether the pointer is visible. */
    public final boolean retryable;
    /** The last applied pointer sequence. */
    public final long durationMs;

    public MappingResult(boolean accepted, String reason, String status, String sessionId, long generation,
            boolean visible, long lastSeq) {
        this.accepted = accepted;
        this.reason = reason == null ? "" : reason;
        this.status = status == null ? "" : status;
        this.source = sessionId == null ? "" : sessionId;
        this.delayMs = generation;
        this.retryable = visible;
        this.durationMs = lastSeq;
    }

    public static MappingResult rejected(String reason) {
        return new MappingResult(false, reason, "", "", 0L, false, 0L);
    }
}
