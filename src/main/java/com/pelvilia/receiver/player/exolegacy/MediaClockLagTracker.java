package com.pelvilia.receiver.player.exolegacy;

/** How long the media clock lag has been observed and how large it is now, in ms. */
public final class MediaClockLagTracker {
    public long observedMs;
    public long lagMs;

    public void reset() {
        observedMs = 0L;
        lagMs = 0L;
    }
}
