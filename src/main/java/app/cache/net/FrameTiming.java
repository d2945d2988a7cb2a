package app.cache.net;

/**
 * Immutable snapshot of a PlaybackTrace: the media it follows, when its session started and the
 * events recorded so far. PlaybackTrace replaces it whole on each change.
 */
public final class FrameTiming {
    public final String mediaUri;
    public final String mediaType;
    public final String resolvedUrl;
    public final long startPositionMs;
    public final long startedAtMs;
    public final long startedElapsedRealtimeMs;
    public final long lastEventAtMs;
    public final QueueStatus[] events;

    public FrameTiming(String mediaUri, String mediaType, String resolvedUrl, long startPositionMs, long startedAtMs,
            long startedElapsedRealtimeMs, long lastEventAtMs, QueueStatus[] events) {
        this.mediaUri = mediaUri;
        this.mediaType = mediaType;
        this.resolvedUrl = resolvedUrl;
        this.startPositionMs = startPositionMs;
        this.startedAtMs = startedAtMs;
        this.startedElapsedRealtimeMs = startedElapsedRealtimeMs;
        this.lastEventAtMs = lastEventAtMs;
        this.events = events;
    }
}
