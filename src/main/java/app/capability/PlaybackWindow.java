package app.capability;

public final class PlaybackWindow {
    public static final PlaybackWindow DEFAULT = new PlaybackWindow(1, 0, 0, 0);
    public final long playbackId;
    public final int state;
    public final long startedAtMs;

    public PlaybackWindow(int state, long playbackId, long startedAtMs, long anchorTime) {
        this.playbackId = playbackId;
        // A state of 0 is stored as 1. A negative start time is clamped to 0.
        this.state = state == 0 ? 1 : state;
        this.startedAtMs = Math.max(0, startedAtMs);
        Math.max(this.startedAtMs, anchorTime);
    }
}
