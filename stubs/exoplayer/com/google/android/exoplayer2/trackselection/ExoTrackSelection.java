// Stand-in for ExoPlayer's com.google.android.exoplayer2.trackselection.ExoTrackSelection (ExoPlayer is not served by any registry here):
// only the members this project calls, written from its callers (app.task.ForwardingTrackSelection,
// LegacyMediaUtils.buildTrackStatus). This build names several methods by letter; the plain
// meaning is given on each.
package com.google.android.exoplayer2.trackselection;

import chunk.ChunkIterator;
import chunk.MediaChunkSource;

import app.task.TrackGroupInfo;

import com.google.android.exoplayer2.Format;

import java.util.List;

/** A selection of tracks from one track group, of which one plays at a time. */
public interface ExoTrackSelection {

    /** The selection type (0 unset; higher values are custom types). */
    int a();

    TrackGroupInfo getTrackGroup();

    /** Number of tracks in the selection. */
    int m();

    Format getFormat(int index);

    /** Index in the track group of the selection's track at this index. */
    int p(int index);

    int indexOf(Format format);

    /** Index in the selection of the track-group track at this index, or -1. */
    int v(int indexInTrackGroup);

    /** Enables the selection. */
    void d();

    /** Disables the selection. */
    void n();

    Format getSelectedFormat();

    /** Index in the track group of the selected track. */
    int i();

    /** Index in the selection of the selected track. */
    int j();

    Object getSelectionData();

    void onPlaybackSpeed(float playbackSpeed);

    /** A position discontinuity happened. */
    default void r() {
    }

    /** Playback started rebuffering. */
    default void u() {
    }

    default void onPlayWhenReadyChanged(boolean playWhenReady) {
    }

    void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs,
            List queue, ChunkIterator[] mediaChunkIterators);

    int evaluateQueueSize(long playbackPositionUs, List queue);

    default boolean shouldCancelChunkLoad(long playbackPositionUs, MediaChunkSource loadingChunk, List queue) {
        return false;
    }

    /** Whether the track at this index is excluded at nowMs (isTrackExcluded). */
    boolean h(int index, long nowMs);

    /** Excludes the track at this index for durationMs; false when that would exclude every track. */
    boolean l(int index, long durationMs);
}
