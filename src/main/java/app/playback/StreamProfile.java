/*
 * Bundles one profile id with its buffer, network, session, playback and display settings, and
 * offers two preset factories that share one default display.
 */
package app.playback;

public final class StreamProfile {
    /**
     * One shared 23 by 23 enabled instance, which both factories use.
     */
    public static final DisplayOptions DEFAULT_DISPLAY = new DisplayOptions();
    public final int profileId;
    public final BufferPolicy bufferPolicy;
    public final NetworkPolicy networkPolicy;
    public final SessionOptions sessionOptions;
    public final PlaybackPolicy playbackPolicy;
    public final DisplayOptions displayOptions;

    public StreamProfile(int profileId, BufferPolicy bufferPolicy, NetworkPolicy networkPolicy,
                         SessionOptions sessionOptions, PlaybackPolicy playbackPolicy,
                         DisplayOptions displayOptions) {
        this.profileId = profileId;
        this.bufferPolicy = bufferPolicy;
        this.networkPolicy = networkPolicy;
        this.sessionOptions = sessionOptions;
        this.playbackPolicy = playbackPolicy;
        this.displayOptions = displayOptions;
    }

    /**
     * The standard preset has 3 channels with buffering enabled, autoplay with no repeat and one
     * retry, an active session with reset, all media on and a stall threshold of 4000.
     */
    public static StreamProfile createStandard(int profileId) {
        return new StreamProfile(profileId,
            new BufferPolicy(3, true, 180000L, 180000L, 500000L),
            new NetworkPolicy(500L, false, 1, true),
            new SessionOptions(2, 1L, true, false, true),
            new PlaybackPolicy(true, true, true, 0L, 0L, 0L, 4000L, 0L),
            DEFAULT_DISPLAY);
    }

    /**
     * The minimal preset disables buffering with every size at its floor of 1, repeats with 8
     * retries and no autoplay, starts the session paused and turns every medium off.
     */
    public static StreamProfile createMinimal(int profileId) {
        return new StreamProfile(profileId,
            new BufferPolicy(1, false, 1L, 1L, 1L),
            new NetworkPolicy(500L, true, 8, false),
            new SessionOptions(2, 1L, true, true, false),
            new PlaybackPolicy(false, false, false, 0L, 0L, 0L, 0L, 0L),
            DEFAULT_DISPLAY);
    }

    /**
     * True only for profile ids 2, 4 and 5; the bufferPolicy enabled flag plays no part.
     */
    public final boolean isBufferedMode() {
        return profileId == 2 || profileId == 4 || profileId == 5;
    }
}
