// Stand-in for ExoPlayer's com.google.android.exoplayer2.ExoPlayerImpl (ExoPlayer is not served by any registry here):
// only the members this project calls, written from its callers. This is the player's state on the
// application thread, fed by the playback thread's PositionUpdate (app/task/DispatchRunnable kind 13).
package com.google.android.exoplayer2;

import java.util.ArrayList;
import java.util.List;

import playback.events.EventTime;
import playback.events.HttpHelpers;
import playback.events.MediaSourceInfo;

public class ExoPlayerImpl {

    /** Operations sent to the playback thread and not yet acknowledged. */
    public int H;
    /** Reason of the pending position discontinuity (valid while J). */
    public int I;
    /** A position discontinuity is pending. */
    public boolean J;
    /** Reason of the pending play-when-ready change. */
    public int K;
    /** The current playback state. */
    public EventTime t0;
    /** Masked window index (-1 when unset) and masked position. */
    public int u0 = -1;
    public long v0;
    /** The playlist's media sources (MediaSourceInfo). */
    public final List<Object> o = new ArrayList<>();
    /** The current media metadata. */
    public MediaMetadata Q = new MediaMetadata();
    /** Scratch period. */
    public final HttpHelpers n = new HttpHelpers();
    /** Reason and position of the last reported discontinuity. */
    public int lastDiscontinuityReason = -1;
    public long lastDiscontinuityPositionUs = C.TIME_UNSET;

    public ExoPlayerImpl(EventTime playbackInfo) {
        this.t0 = playbackInfo;
    }

    /**
     * updatePlaybackInfo: takes newInfo as the current state and records a position discontinuity
     * (with its reason and position) when positionDiscontinuity.
     */
    public void z(EventTime newInfo, int timelineChangeReason, int playWhenReadyChangeReason,
            boolean positionDiscontinuity, int discontinuityReason, long discontinuityPositionUs,
            int mediaItemTransitionReason, boolean repeatCurrentMediaItem) {
        t0 = newInfo;
        if (positionDiscontinuity) {
            lastDiscontinuityReason = discontinuityReason;
            lastDiscontinuityPositionUs = discontinuityPositionUs;
        }
    }
}
