package app.capability;

/**
 * One live-transport action taken from PlaybackState: the buffer mode and session id to apply,
 * whether to play, the audio and video switches, the transport plan and the media position facts.
 */
public final class Action {
    public final BufferPolicy mode;
    public final int sessionId;
    public final boolean play;
    public final boolean audioEnabled;
    public final boolean videoEnabled;
    public final LiveTransportPlan transportPlan;
    public final boolean live;
    public final long positionMs;
    public final long bufferedMs;
    public final long durationMs;
    public final String label;

    public Action(BufferPolicy mode, int sessionId, boolean play, boolean audioEnabled, boolean videoEnabled,
            LiveTransportPlan transportPlan, boolean live, long positionMs, long bufferedMs, long durationMs, String label) {
        this.mode = mode;
        this.sessionId = sessionId;
        this.play = play;
        this.audioEnabled = audioEnabled;
        this.videoEnabled = videoEnabled;
        this.transportPlan = transportPlan;
        this.live = live;
        this.positionMs = positionMs;
        this.bufferedMs = bufferedMs;
        this.durationMs = durationMs;
        this.label = label;
    }
}
