package app.capability;

/** A snapshot of position, range, activity, and buffer participation. */
public final class PlaybackTiming {
    /**
     * An all-zero snapshot that is not playing and has speed 1.
     */
    public static final PlaybackTiming EMPTY = new PlaybackTiming(
            0,
            0,
            0,
            false,
            false,
            0,
            0,
            0,
            0
    );

    public final long positionMs;
    public final long durationMs;
    public final long bufferedMs;
    public final float playbackSpeed;
    public final boolean loops;
    public final boolean playing;
    public final boolean seeking;
    public final long minBufferMs;
    public final long maxBufferMs;
    public final long liveEdgeMs;
    public final long latencyMs;
    public final boolean dropFrames;

    public PlaybackTiming(
            long positionMs,
            long durationMs,
            long bufferedMs,
            boolean playing,
            boolean seeking,
            long minBufferMs,
            long maxBufferMs,
            long liveEdgeMs,
            long latencyMs
    ) {
        // Defaults: no frame dropping, speed 1, no looping.
        this(
                positionMs,
                durationMs,
                bufferedMs,
                playing,
                seeking,
                minBufferMs,
                maxBufferMs,
                liveEdgeMs,
                latencyMs,
                false,
                1f,
                false
        );
    }

    public PlaybackTiming(
            long positionMs,
            long durationMs,
            long bufferedMs,
            boolean playing,
            boolean seeking,
            long minBufferMs,
            long maxBufferMs,
            long liveEdgeMs,
            long latencyMs,
            boolean dropFrames,
            float playbackSpeed,
            boolean loops
    ) {
        this.loops = loops;
        // Negative times and buffer sizes are clamped to 0.
        this.positionMs = Math.max(0, positionMs);
        this.durationMs = Math.max(0, durationMs);
        this.bufferedMs = Math.max(0, bufferedMs);
        this.playing = playing;
        this.seeking = seeking;
        this.minBufferMs = Math.max(0, minBufferMs);
        this.maxBufferMs = Math.max(0, maxBufferMs);
        this.liveEdgeMs = Math.max(0, liveEdgeMs);
        this.latencyMs = Math.max(0, latencyMs);
        this.dropFrames = dropFrames;
        // NaN, infinite, zero or negative speed falls back to 1.
        this.playbackSpeed = Float.isNaN(playbackSpeed)
                || Float.isInfinite(playbackSpeed)
                || playbackSpeed <= 0f ? 1f : playbackSpeed;
    }
}
