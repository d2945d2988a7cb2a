/*
 * Immutable timing snapshot in which every duration, position, offset and generation is clamped to
 * zero or more, and speed falls back to 1 when it is NaN, infinite or not positive. The
 * nine-argument constructor delegates to the full one with a reliable position, speed 1 and no
 * looping. EMPTY is that shorter form called with all zeros and false.
 */
package app.capability;

/**
 * A snapshot an adapter reports: duration, position and buffered position, whether the stream is
 * live and seekable, the generation (progress time) it belongs to, and further offsets and times.
 */
public final class PlaybackTiming {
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

    public final long durationMs;
    public final long positionMs;
    public final long bufferedMs;
    public final float speed;
    public final boolean loops;
    public final boolean live;
    public final boolean seekable;
    public final long generation;
    public final long maxBufferMs;
    public final long liveEdgeMs;
    public final long latencyMs;
    public final boolean positionUnreliable;

    public PlaybackTiming(
            long durationMs,
            long positionMs,
            long bufferedMs,
            boolean live,
            boolean seekable,
            long generation,
            long maxBufferMs,
            long liveEdgeMs,
            long latencyMs
    ) {
        // Defaults: a reliable position, speed 1, no looping.
        this(
                durationMs,
                positionMs,
                bufferedMs,
                live,
                seekable,
                generation,
                maxBufferMs,
                liveEdgeMs,
                latencyMs,
                false,
                1f,
                false
        );
    }

    public PlaybackTiming(
            long durationMs,
            long positionMs,
            long bufferedMs,
            boolean live,
            boolean seekable,
            long generation,
            long maxBufferMs,
            long liveEdgeMs,
            long latencyMs,
            boolean positionUnreliable,
            float speed,
            boolean loops
    ) {
        this.loops = loops;
        // A negative input, e.g. -40, reads back as 0, so none of these fields can report a
        // negative value.
        this.positionMs = Math.max(0, positionMs);
        this.durationMs = Math.max(0, durationMs);
        this.bufferedMs = Math.max(0, bufferedMs);
        this.live = live;
        this.seekable = seekable;
        // Clamped like the times, so a negative generation cannot be told apart from 0.
        this.generation = Math.max(0, generation);
        this.maxBufferMs = Math.max(0, maxBufferMs);
        this.liveEdgeMs = Math.max(0, liveEdgeMs);
        this.latencyMs = Math.max(0, latencyMs);
        this.positionUnreliable = positionUnreliable;
        // Examples: 0, -2 or NaN is stored as 1, while 0.5 is kept, so speed is always a positive
        // finite number.
        this.speed = Float.isNaN(speed)
                || Float.isInfinite(speed)
                || speed <= 0f ? 1f : speed;
    }
}
