package fenribex;

/**
 * A snapshot of the image interaction stream, as the StartImageInteractionStream,
 * GetImageInteractionStreamStatus and StopImageInteractionStream actions report it.
 */
public final class SessionStatus {
    public final boolean accepted;
    public final String status;
    public final String reason;
    public final String sessionId;
    public final long generationId;
    public final long lastReceivedSeq;
    public final long lastAppliedSeq;
    public final long droppedCount;
    public final long coalescedCount;
    public final String lastError;
    public final String originalDisconnectReason;
    public final String latestHandshakeStage;
    public final int latestHandshakeStatus;
    public final String activeGestureOwner;
    public final String activeGestureId;
    public final long activeGestureAgeMs;
    public final long activeGestureLeaseRemainingMs;
    public final String lastGestureLivenessReason;

    public SessionStatus(boolean accepted, String status, String reason, String sessionId, long generationId,
            long lastReceivedSeq, long lastAppliedSeq, long droppedCount, long coalescedCount, String lastError,
            String originalDisconnectReason, String latestHandshakeStage, int latestHandshakeStatus,
            String activeGestureOwner, String activeGestureId, long activeGestureAgeMs,
            long activeGestureLeaseRemainingMs, String lastGestureLivenessReason) {
        this.accepted = accepted;
        this.status = status;
        this.reason = reason;
        this.sessionId = sessionId;
        this.generationId = generationId;
        this.lastReceivedSeq = lastReceivedSeq;
        this.lastAppliedSeq = lastAppliedSeq;
        this.droppedCount = droppedCount;
        this.coalescedCount = coalescedCount;
        this.lastError = lastError;
        this.originalDisconnectReason = originalDisconnectReason;
        this.latestHandshakeStage = latestHandshakeStage;
        this.latestHandshakeStatus = latestHandshakeStatus;
        this.activeGestureOwner = activeGestureOwner;
        this.activeGestureId = activeGestureId;
        this.activeGestureAgeMs = activeGestureAgeMs;
        this.activeGestureLeaseRemainingMs = activeGestureLeaseRemainingMs;
        this.lastGestureLivenessReason = lastGestureLivenessReason;
    }

    /** A request that was refused before any session was touched. */
    public static SessionStatus rejected(String reason) {
        return new SessionStatus(false, "REJECTED", reason, "", 0L, 0L, 0L, 0L, 0L, "", "", "", 0, "", "", 0L, 0L,
                "");
    }
}
