package app.task2;

import app.capability.PlaybackPosition;

/**
 * Runs a SystemPlayer command on the owner thread only while its gate is still ready. A
 * caller-sensitive command must also target the media generation the player has loaded.
 */
public final class NotifyRunnable implements Runnable {
    public final SystemPlayer player;
    public final PlaybackPosition gate;
    public final boolean callerSensitive;
    public final Runnable action;

    public NotifyRunnable(SystemPlayer player, PlaybackPosition gate, boolean callerSensitive, Runnable action) {
        this.player = player;
        this.gate = gate;
        this.callerSensitive = callerSensitive;
        this.action = action;
    }

    @Override
    public final void run() {
        if (!gate.isReady()) {
            return;
        }
        if (callerSensitive && gate.getPosition() != player.progressTime) {
            player.reportInfo("system command dropped stale generation=" + gate.getPosition());
            return;
        }
        action.run();
    }
}
