/*
 * Immutable holder for a cast session's reported status; CastStateMapper.buildStatus fills it
 * positionally.
 */
package app.cache.net;

/** Status of the current cast session. */
public final class CastStatus {
    public final String sessionId;
    public final long positionMs;
    public final long receivedMs;
    public final long bufferedMs;
    public final String mediaType;
    public final String sessionPhase;
    public final String connectionState;
    public final String health;
    public final String stageCode;
    public final boolean completedNormally;
    public final String endReason;
    public final String errorMessage;

    /**
     * Null strings become empty and negative times become 0, except that sessionPhase,
     * connectionState and health are stored as given and may be null. Example: a positionMs of -5
     * is stored as 0.
     */
    public CastStatus(String sessionId, long positionMs, long receivedMs, long bufferedMs, String mediaType,
                      String sessionPhase, String connectionState, String health, String stageCode,
                      boolean completedNormally, String endReason, String errorMessage) {
        this.sessionId = sessionId == null ? "" : sessionId;
        this.positionMs = Math.max(0L, positionMs);
        this.receivedMs = Math.max(0L, receivedMs);
        this.bufferedMs = Math.max(0L, bufferedMs);
        this.mediaType = mediaType == null ? "" : mediaType;
        this.sessionPhase = sessionPhase;
        this.connectionState = connectionState;
        this.health = health;
        this.stageCode = stageCode == null ? "" : stageCode;
        this.completedNormally = completedNormally;
        this.endReason = endReason == null ? "" : endReason;
        this.errorMessage = errorMessage == null ? "" : errorMessage;
    }

}
