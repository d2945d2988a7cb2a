package app.task2;

import android.media.MediaPlayer;

/** The end of the media: state 8 internally, reported to the session as completed (9). */
public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final PrepareTask owner;

    public CompletionListener(PrepareTask outer) {
        this.owner = outer;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        SystemPlayer p = owner.controller;
        if (!p.isGateOpen() || player != p.mediaPlayer || p.playbackState == 10 || p.playbackState == 9) {
            return;
        }
        p.ended = true;
        p.playWhenPrepared = false;
        p.playbackState = 8;
        p.handler.removeCallbacks(p.positionPoller);
        p.updatePlaybackInfo();
        p.reportState(9);
    }
}
