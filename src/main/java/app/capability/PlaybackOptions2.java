/*
 * Stores playback options in final fields and normalizes each constructor argument. Buffer and
 * step durations are clamped to at least 0, timeoutMs and the three delay fields go through
 * validTimeOrUnset so the unset marker survives, and a rate that is not positive becomes 1. mode
 * is stored as given and may be null.
 */
package app.capability;

public final class PlaybackOptions2 {

    /**
     * timeoutMs and the three delay fields receive the unset marker here, so they stay unset
     * instead of being clamped to 0.
     */
    public static final PlaybackOptions2 DEFAULT = new PlaybackOptions2(
            false,
            0,
            0,
            -9223372036854775807L,
            "none",
            false,
            false,
            false,
            -9223372036854775807L,
            -9223372036854775807L,
            -9223372036854775807L,
            1f,
            0,
            0,
            0,
            0,
            0,
            0
    );

    public final boolean autoPlay;
    public final long minBufferMs;
    public final long maxBufferMs;
    public final long timeoutMs;
    public final String mode;
    public final boolean loop;
    public final boolean mute;
    public final boolean fullscreen;
    public final long startDelayMs;
    public final long endDelayMs;
    public final long seekDelayMs;
    public final float rate;
    public final long rewindMs;
    public final long forwardMs;
    public final long skipMs;
    public final long holdMs;
    public final long pauseMs;
    public final long resumeMs;

    public PlaybackOptions2(boolean autoPlay, long minBufferMs, long maxBufferMs, long timeoutMs, String mode, boolean loop, boolean mute, boolean fullscreen, long startDelayMs, long endDelayMs, long seekDelayMs, float rate, long rewindMs, long forwardMs, long skipMs, long holdMs, long pauseMs, long resumeMs) {
        this.autoPlay = autoPlay;
        this.minBufferMs = Math.max(0, minBufferMs);
        this.maxBufferMs = Math.max(0, maxBufferMs);
        this.timeoutMs = validTimeOrUnset(timeoutMs);
        this.mode = mode;
        this.loop = loop;
        this.mute = mute;
        this.fullscreen = fullscreen;
        this.startDelayMs = validTimeOrUnset(startDelayMs);
        this.endDelayMs = validTimeOrUnset(endDelayMs);
        this.seekDelayMs = validTimeOrUnset(seekDelayMs);
        // A rate of 0 or -2 becomes 1, and 1.5 stays 1.5. NaN also becomes 1 because NaN > 0f is
        // false.
        this.rate = rate > 0f ? rate : 1f;
        this.rewindMs = Math.max(0, rewindMs);
        this.forwardMs = Math.max(0, forwardMs);
        this.skipMs = Math.max(0, skipMs);
        this.holdMs = Math.max(0, holdMs);
        this.pauseMs = Math.max(0, pauseMs);
        this.resumeMs = Math.max(0, resumeMs);
    }

    // -9223372036854775807L marks an unset time and is passed through unchanged
    public static long validTimeOrUnset(long value) {
        // Any other negative becomes 0, including Long.MIN_VALUE, which is one below the marker.
        // For example, -1 gives 0 and 250 stays 250.
        return value == -9223372036854775807L ? -9223372036854775807L : Math.max(0, value);
    }
}
