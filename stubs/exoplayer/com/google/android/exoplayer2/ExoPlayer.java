// Stand-in for ExoPlayer's com.google.android.exoplayer2.ExoPlayer (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;

/**
 * A player of media sources. This stand-in does not decode: {@link Builder#build} returns a
 * {@link ClockPlayer}, which moves through the player states on the clock.
 */
public interface ExoPlayer extends Player {

    void setMediaSource(MediaSource mediaSource, long startPositionMs);

    void setVideoSurface(Surface surface);

    void addAnalyticsListener(AnalyticsListener listener);

    void removeAnalyticsListener(AnalyticsListener listener);

    void setVideoFrameMetadataListener(VideoFrameMetadataListener listener);

    /** Builds a player for a looper (the calling thread's, or the main one, by default). */
    final class Builder {

        public final Context context;

        public Looper looper;

        public LoadControl loadControl;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        public Builder setLoadControl(LoadControl loadControl) {
            this.loadControl = loadControl;
            return this;
        }

        public ExoPlayer build() {
            Looper playerLooper = looper;
            if (playerLooper == null) {
                playerLooper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            }
            return new ClockPlayer(playerLooper, loadControl);
        }
    }
}
