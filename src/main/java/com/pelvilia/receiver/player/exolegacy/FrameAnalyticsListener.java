package com.pelvilia.receiver.player.exolegacy;

import com.google.android.exoplayer2.analytics.AnalyticsListener;

/**
 * The analytics listener ClockSync attaches to the player (an EventDispatchHandler proxy of kind 1):
 * ExoPlayer's AnalyticsListener plus the per-frame relay of the frame-metadata callback, which hands
 * on the load slot's id, the frame's presentation time (us) and its release time (ns).
 */
public interface FrameAnalyticsListener extends AnalyticsListener {
    void onVideoFrameAboutToBeRendered(long slotId, long presentationTimeUs, long releaseTimeNs);
}
