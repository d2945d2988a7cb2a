package app.player.ui;

import app.capability.PlaybackDecision;

/**
 * One consistent read of the session for the controls: its playback decision, position, duration,
 * speed and player type (the adapter kind the player menu selects).
 */
public final class ControlsSnapshot {
    public final PlaybackDecision state;
    public final long positionMs;
    public final long durationMs;
    public final float speed;
    public final int playerType;

    public ControlsSnapshot(PlaybackDecision state, long positionMs, long durationMs, float speed, int playerType) {
        this.state = state;
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.speed = speed;
        this.playerType = playerType;
    }
}
