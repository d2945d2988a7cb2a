/*
 * Immutable receiver playback statistics in which null strings become empty and negative
 * durations, positions, buffer times and frame counts become 0, so readers need no null or sign
 * checks; a positionMs of -5 is stored as 0.
 */
package app.cast;

/** 接收端播放统计快照 */
public final class PlaybackStats {
    public final String sessionId;
    public final long durationMs;
    public final long positionMs;
    public final String mediaUrl;
    public final long bufferedMs;
    public final long droppedFrames;
    public final long renderedFrames;
    public final String codec;
    public final String mimeType;
    public final String streamLabel;
    public final String errorCode;
    public final String errorMessage;
    public final String debugInfo;

    public PlaybackStats(
            String sessionId,
            long durationMs,
            long positionMs,
            String mediaUrl,
            long bufferedMs,
            long droppedFrames,
            long renderedFrames,
            String codec,
            String mimeType,
            String streamLabel,
            String errorCode,
            String errorMessage,
            String debugInfo) {
        // Every string field follows the same rule, so a null errorCode or debugInfo reads as an
        // empty string.
        this.sessionId = sessionId == null ? "" : sessionId;
        this.durationMs = Math.max(0L, durationMs);
        this.positionMs = Math.max(0L, positionMs);
        this.mediaUrl = mediaUrl == null ? "" : mediaUrl;
        this.bufferedMs = Math.max(0L, bufferedMs);
        this.droppedFrames = Math.max(0L, droppedFrames);
        this.renderedFrames = Math.max(0L, renderedFrames);
        this.codec = codec == null ? "" : codec;
        this.mimeType = mimeType == null ? "" : mimeType;
        this.streamLabel = streamLabel == null ? "" : streamLabel;
        this.errorCode = errorCode == null ? "" : errorCode;
        this.errorMessage = errorMessage == null ? "" : errorMessage;
        this.debugInfo = debugInfo == null ? "" : debugInfo;
    }
}
