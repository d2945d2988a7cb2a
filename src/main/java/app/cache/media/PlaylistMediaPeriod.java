package app.cache.media;

import com.google.android.exoplayer2.source.TrackGroupArray;

import playback.events.ViewFactory;

/**
 * The media period of a playlist (HLS) source: one sample stream group per playlist, prepared one by
 * one; the period is prepared when the last group is (app/task/RuntimeStateHolder.finishPreparation).
 */
public final class PlaylistMediaPeriod implements ViewFactory {

    /** Told when the period or one of its groups is prepared. */
    public interface Callback {
        void onPeriodPrepared(PlaylistMediaPeriod period);

        void onChildPrepared(PlaylistMediaPeriod period);
    }

    public final Callback callback;
    public SampleStreamGroup[] sampleGroups;
    public int pendingPrepareCount;
    public TrackGroupArray trackGroups;

    public PlaylistMediaPeriod(Callback callback, SampleStreamGroup[] sampleGroups) {
        this.callback = callback;
        this.sampleGroups = sampleGroups;
        this.pendingPrepareCount = sampleGroups.length;
    }
}
