/*
 * Wraps another track selection and pairs it with a separately supplied track group. Every
 * interface method except getTrackGroup, equals and hashCode passes its arguments straight to the
 * delegate and returns the delegate's result, so the wrapper changes only which group callers see.
 * Equality and hashing combine the delegate and that group, so two wrappers around the same
 * delegate but different groups are distinct.
 */
package app.task;

import chunk.ChunkIterator;
import chunk.MediaChunkSource;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;

import java.util.List;

public final class ForwardingTrackSelection implements ExoTrackSelection {
    /**
     * Receives every forwarded call; the wrapper keeps no selection state of its own, so any
     * selection change is visible only through this object.
     */
    public final ExoTrackSelection delegate;
    /**
     * Returned by getTrackGroup in place of anything the delegate would report; it is never passed
     * to the delegate.
     */
    public final TrackGroupInfo trackGroup;

    public ForwardingTrackSelection(ExoTrackSelection delegate2, TrackGroupInfo trackGroup2) {
        this.delegate = delegate2;
        this.trackGroup = trackGroup2;
    }

    @Override
    public final int a() {
        return this.delegate.a();
    }

    @Override
    public final TrackGroupInfo getTrackGroup() {
        return this.trackGroup;
    }

    @Override
    public final void updateSelectedTrack(long positionUs, long playbackPositionUs, long availableDurationUs, List list, ChunkIterator[] chunkIterators) {
        this.delegate.updateSelectedTrack(positionUs, playbackPositionUs, availableDurationUs, list, chunkIterators);
    }

    @Override
    public final void d() {
        this.delegate.d();
    }

    @Override
    public final boolean shouldCancelChunkLoad(long playbackPositionUs, MediaChunkSource loadingChunk, List list) {
        return this.delegate.shouldCancelChunkLoad(playbackPositionUs, loadingChunk, list);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ForwardingTrackSelection)) {
            return false;
        }
        ForwardingTrackSelection other = (ForwardingTrackSelection) obj;
        if (!this.delegate.equals(other.delegate) || !this.trackGroup.equals(other.trackGroup)) {
            return false;
        }
        return true;
    }

    @Override
    public final void onPlayWhenReadyChanged(boolean playWhenReady) {
        this.delegate.onPlayWhenReadyChanged(playWhenReady);
    }

    @Override
    public final Format getSelectedFormat() {
        return this.delegate.getSelectedFormat();
    }

    @Override
    public final boolean h(int i, long durationMs) {
        return this.delegate.h(i, durationMs);
    }

    @Override
    public final int hashCode() {
        return this.delegate.hashCode() + ((this.trackGroup.hashCode() + 527) * 31);
    }

    @Override
    public final int i() {
        return this.delegate.i();
    }

    @Override
    public final int j() {
        return this.delegate.j();
    }

    @Override
    public final Format getFormat(int i) {
        return this.delegate.getFormat(i);
    }

    @Override
    public final boolean l(int i, long nowMs) {
        return this.delegate.l(i, nowMs);
    }

    @Override
    public final int m() {
        return this.delegate.m();
    }

    @Override
    public final void n() {
        this.delegate.n();
    }

    @Override
    public final void onPlaybackSpeed(float playbackSpeed) {
        this.delegate.onPlaybackSpeed(playbackSpeed);
    }

    @Override
    public final int p(int i) {
        return this.delegate.p(i);
    }

    @Override
    public final Object getSelectionData() {
        return this.delegate.getSelectionData();
    }

    @Override
    public final void r() {
        this.delegate.r();
    }

    @Override
    public final int evaluateQueueSize(long playbackPositionUs, List list) {
        return this.delegate.evaluateQueueSize(playbackPositionUs, list);
    }

    @Override
    public final int indexOf(Format format) {
        return this.delegate.indexOf(format);
    }

    @Override
    public final void u() {
        this.delegate.u();
    }

    @Override
    public final int v(int i) {
        return this.delegate.v(i);
    }
}
