package app.task2;

import android.media.MediaPlayer;

import app.capability.VideoFormat;

/** Hands the video size on to the session; zero sizes (no video yet) are skipped. */
public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final PrepareTask owner;

    public VideoSizeListener(PrepareTask outer) {
        this.owner = outer;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        SystemPlayer p = owner.controller;
        if (!p.isGateOpen() || player != p.mediaPlayer || p.playbackState == 10 || width <= 0 || height <= 0) {
            return;
        }
        if (p.eventListener != null) {
            p.eventListener.deliverResult(p.progressTime, new VideoFormat(width, height, 1.0f, 0, 1));
        }
    }
}
