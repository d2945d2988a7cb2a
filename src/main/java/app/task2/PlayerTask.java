package app.task2;

import android.media.MediaPlayer;

/**
 * A SystemPlayer command run on its owner thread, chosen by kind: 0 the position poll that waits
 * for playback to move, 1 the playback-info refresh, 2 play, 3 pause, 4 stop.
 */
public final class PlayerTask implements Runnable {
    public final SystemPlayer player;
    public final int kind;

    public PlayerTask(SystemPlayer player, int kind) {
        this.player = player;
        this.kind = kind;
    }

    @Override
    public final void run() {
        SystemPlayer p = player;
        MediaPlayer target = p.mediaPlayer;
        switch (kind) {
            case 0: {
                // Until a first frame is reported, a moving position counts as one; polling stops
                // once it is reported or playback is no longer running.
                if (target == null || p.playbackState != 5 || p.firstFrameReported) {
                    return;
                }
                long position = SystemPlayer.currentPositionOf(target);
                if (position > 0L && p.lastPositionUs >= 0L && position > p.lastPositionUs) {
                    p.reportFirstFrame("system-position-advanced");
                    return;
                }
                if (position >= 0L) {
                    p.lastPositionUs = position;
                }
                p.handler.postDelayed(this, 100L);
                return;
            }
            case 1:
                p.updatePlaybackInfo();
                return;
            case 2:
                p.playWhenPrepared = true;
                p.sourceType = 5;
                if (target == null) {
                    p.reportInfo("system play ignored reason=no-player");
                    return;
                }
                // While preparing or seeking to the start position, start() waits for the
                // prepared or seek-complete callback.
                if (p.playbackState == 2 || p.playbackState == 3 && p.seeking) {
                    p.reportInfo("system play deferred state=" + p.playbackState);
                    return;
                }
                if (p.playbackState == 3 || p.playbackState == 6 || p.playbackState == 8) {
                    p.ended = false;
                    p.startPlayback(target);
                }
                return;
            case 3:
                p.playWhenPrepared = false;
                p.sourceType = 6;
                if (target == null || p.playbackState != 5 && p.playbackState != 4) {
                    return;
                }
                try {
                    target.pause();
                    p.playbackState = 6;
                    p.handler.removeCallbacks(p.positionPoller);
                    p.updatePlaybackInfo();
                    p.reportState(6);
                } catch (Throwable t) {
                    p.playbackState = 9;
                    p.reportError(com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils.buildSystemPlayerError(
                            "SYSTEM_PAUSE_FAILED", "pause", t));
                }
                return;
            default:
                // Stop releases the platform player; a new load prepares a fresh one.
                p.playWhenPrepared = false;
                if (target == null && p.playbackState == 1) {
                    return;
                }
                SystemPlayer.reset(p);
                p.playbackState = 1;
                p.reportState(8);
                return;
        }
    }
}
