package app.cache.media;

import app.castplayer.Assertions;

import com.google.android.exoplayer2.source.TrackGroupArray;

/** The sample streams of one playlist (variant or rendition) of a playlist media period, with its track groups once prepared. */
public final class SampleStreamGroup {
    public boolean prepared;
    public TrackGroupArray trackGroups;

    /** The track groups may be read only once the group is prepared. */
    public void ensurePrepared() {
        Assertions.checkState(prepared && trackGroups != null);
    }
}
