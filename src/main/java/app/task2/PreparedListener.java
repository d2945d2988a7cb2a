package app.task2;

import android.media.MediaPlayer;

/**
 * Prepare finished: state 3, then the start position is sought, or playback starts when play was
 * asked for meanwhile.
 */
public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final PrepareTask owner;

    public PreparedListener(PrepareTask outer) {
        this.owner = outer;
    }

    @Override
    public final void onPrepared(MediaPlayer player) {
        SystemPlayer p = owner.controller;
        if (!p.isGateOpen() || player != p.mediaPlayer || p.playbackState == 10) {
            return;
        }
        p.prepared = true;
        p.playbackState = 3;
        p.updatePlaybackInfo();
        p.reportState(3);
        // A deferred seek (pendingSeekUs) wins over the load's start position.
        long target = p.pendingSeekUs >= 0L ? p.pendingSeekUs : p.seekTargetUs;
        if (target > 0L) {
            try {
                p.seeking = true;
                p.pendingSeekUs = target;
                player.seekTo((int) Math.min(2147483647L, target));
                p.reportInfo("system prepared seek position=" + target);
                return;
            } catch (Throwable t) {
                p.seeking = false;
                p.pendingSeekUs = -1L;
                p.reportInfo("system prepared seek failed position=" + target);
            }
        }
        if (p.playWhenPrepared) {
            p.startPlayback(player);
        }
    }
}
