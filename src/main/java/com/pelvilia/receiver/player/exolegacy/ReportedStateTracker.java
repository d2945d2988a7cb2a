package com.pelvilia.receiver.player.exolegacy;

import app.capability.PlaybackWindow;

///  Holds the reported playback window; [update] only replaces it with a higher-severity status.
public final class ReportedStateTracker {
    public volatile PlaybackWindow state = PlaybackWindow.DEFAULT;
    public long lastTimeMs;

    /// Replaces the status of the current window when the given time matches [lastTimeMs] and the
    /// new status ranks higher than the stored one.
    public final void update(long playbackTimeUs, long repeatCount, int previousRepeatCount) {
        PlaybackWindow old = this.state;
        // Only a strictly higher severity replaces the status; equal severity, a non-positive time
        // or the DEFAULT window keeps the old one.
        if (playbackTimeUs == this.lastTimeMs && playbackTimeUs > 0 && old != PlaybackWindow.DEFAULT
                && com.pelvilia.receiver.airplay.AirPlayStatusCodes.severity(previousRepeatCount) > com.pelvilia.receiver.airplay.AirPlayStatusCodes.severity(old.repeatCount)) {
            // The new window keeps the old start and duration and takes repeatCount as its last
            // field.
            this.state = previousRepeatCount != old.repeatCount ? new PlaybackWindow(previousRepeatCount, old.startPositionUs, old.windowDurationUs, repeatCount) : old;
        }
    }
}
