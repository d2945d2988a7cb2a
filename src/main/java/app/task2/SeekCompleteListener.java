package app.task2;

import android.media.MediaPlayer;

/**
 * A seek landed: the session gets the seek confirmed with the position reached, and a play that
 * waited for the start position begins.
 */
public final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    public final PrepareTask owner;

    public SeekCompleteListener(PrepareTask outer) {
        this.owner = outer;
    }

    @Override
    public final void onSeekComplete(MediaPlayer player) {
        SystemPlayer p = owner.controller;
        if (!p.isGateOpen() || player != p.mediaPlayer || p.playbackState == 10) {
            return;
        }
        long position = SystemPlayer.currentPositionOf(player);
        boolean requested = p.pendingSeekUs >= 0L;
        long seekId = p.seekOffsetUs;
        p.seeking = false;
        p.pendingSeekUs = -1L;
        p.seekTargetUs = -1L;
        p.seekOffsetUs = 0L;
        p.updatePlaybackInfo();
        p.reportInfo("system seek complete position=" + position);
        // seekOffsetUs carries the session's seek id; a start-position seek has none to confirm.
        if (requested && seekId > 0L && p.eventListener != null && p.isGateOpen()) {
            p.eventListener.confirmSeek(p.progressTime, seekId, Math.max(0L, position), "system-seek-complete");
        }
        if (p.playbackState == 3 && p.playWhenPrepared) {
            p.startPlayback(player);
        }
    }
}
