/*
 * Keeps one selected track and changes it only when that track becomes excluded. The constructor
 * starts from the first listed track, and updateSelectedTrack checks exclusion against the current
 * elapsed-realtime clock. The selection reason is always 0 and no selection data is given.
 */
package app.cache.media;

import android.os.SystemClock;

import app.task.TrackGroupInfo;

import chunk.ChunkIterator;

import java.util.List;

import selection.TrackSelectionBase;

public final class AdaptiveTrackSelection extends TrackSelectionBase {
    public int currentIndex;

    public AdaptiveTrackSelection(TrackGroupInfo tracks, int[] indices) {
        super(tracks, indices);
        int preferredTrack = indices[0];
        // currentIndex starts at the position that indexOf returns for the format of the first
        // listed group track.
        this.currentIndex = indexOf(tracks.formats[preferredTrack]);
    }

    @Override
    public final int getSelectedIndex() {
        return this.currentIndex;
    }

    @Override
    public final int getSelectionReason() {
        return 0;
    }

    @Override
    public final Object getSelectionData() {
        return null;
    }

    @Override
    public final void updateSelectedTrack(long bufferedPositionUs, long availableDurationUs, long bytesTransferred, List mediaQueue, ChunkIterator[] chunks) {
        int trackIndex;
        long now = SystemClock.elapsedRealtime();
        // While the current track is not excluded, the selection stays where it is, and the buffer
        // and queue arguments are not used.
        if (!isExcluded(this.currentIndex, now)) {
            return;
        }
        // Falls back to the highest-indexed track that is not excluded.
        for (trackIndex = this.length - 1; trackIndex >= 0; trackIndex--) {
            if (!isExcluded(trackIndex, now)) {
                this.currentIndex = trackIndex;
                return;
            }
        }
        // Reached only when every track in the selection is excluded, so there is nothing left to
        // select.
        throw new IllegalStateException();
    }
}
