/*
 * Carries one timing update for a mirror; drainEvents uses mediaTime to drop older updates, mode
 * to pick window state 6 or 7, and anchorTime for window times.
 */
package app.mirror;

/**
 * The latest timing update of a mirror session.
 */
public final class TimingEvent extends TimedEvent {

    public final long mediaTime;
    public final int mode;
    public final long anchorTime;

    public TimingEvent(long generation, long timestamp, long mediaTime, int mode, long anchorTime) {
        super(generation, timestamp, false);
        this.mediaTime = mediaTime;
        this.mode = mode;
        this.anchorTime = anchorTime;
    }
}
