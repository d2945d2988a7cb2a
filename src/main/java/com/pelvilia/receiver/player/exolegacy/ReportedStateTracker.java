package com.pelvilia.receiver.player.exolegacy;

import app.capability.PlaybackWindow;

///  Holds the reported playback window; [update] only replaces it with a higher-severity status.
public final class ReportedStateTracker {
    public volatile PlaybackWindow state = PlaybackWindow.DEFAULT;
    public long lastTimeMs;

    /// Replaces the status of the current window when the given time matches [lastTimeMs] and the
    /// new status ranks higher than the stored one.
    public final void update(long playbackTimeUs, long anchorTime, int newState) {
        PlaybackWindow old = this.state;
        // Only a strictly higher severity replaces the status; equal severity, a non-positive time
        // or the DEFAULT window keeps the old one.
        if (playbackTimeUs == this.lastTimeMs && playbackTimeUs > 0 && old != PlaybackWindow.DEFAULT
                && com.pelvilia.receiver.airplay.AirPlayStatusCodes.severity(newState) > com.pelvilia.receiver.airplay.AirPlayStatusCodes.severity(old.state)) {
            // The new window keeps the old playback id and start time and takes anchorTime as its
            // anchor.
            this.state = newState != old.state ? new PlaybackWindow(newState, old.playbackId, old.startedAtMs, anchorTime) : old;
        }
    }
}
