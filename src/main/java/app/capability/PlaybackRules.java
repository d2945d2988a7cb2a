package app.capability;

/** Rules PlaybackSession applies before it asks an adapter for timing. */
public final class PlaybackRules {
    private PlaybackRules() {
    }

    /**
     * True while there is nothing to measure yet: no media, or media that is idle, preparing or
     * buffering and has shown no frame, position or buffer.
     */
    public static boolean hasNoTimeline(MediaSource2 media, int state, boolean timeline) {
        return media == null || !timeline && (state == 1 || state == 2 || state == 4);
    }
}
