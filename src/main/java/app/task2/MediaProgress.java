package app.task2;

import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;

/** Applies a value on the owner thread: kind 0 the playback speed, 1 the volume. */
public final class MediaProgress implements Runnable {
    public final SystemPlayer player;
    public final float value;
    public final int kind;

    public MediaProgress(SystemPlayer player, float value, int kind) {
        this.player = player;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        SystemPlayer p = player;
        if (kind == 1) {
            p.volume = Float.isNaN(value) ? p.volume : Math.max(0f, Math.min(1f, value));
            p.applyVolume();
            return;
        }
        if (Float.isNaN(value) || value <= 0f) {
            return;
        }
        p.speed = value;
        p.targetSpeed = value;
        // MediaPlayer starts playing when its speed is set, so the speed waits for start() unless
        // playback already runs.
        if (p.mediaPlayer == null || p.playbackState != 5) {
            p.speedPending = true;
            return;
        }
        try {
            SystemPlayer.applyPlaybackSpeed(p.mediaPlayer, value);
            p.speedPending = false;
        } catch (Throwable t) {
            p.reportError(LegacyMediaUtils.buildSystemPlayerError("SYSTEM_SPEED_FAILED", "speed", t));
        }
    }
}
