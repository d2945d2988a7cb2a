package playback.events;

/**
 * What the playback thread hands to the player: the new state (eventTime), how many pending
 * operations it acknowledges (delta), a position discontinuity with its reason (newPosition) and a
 * play-when-ready change with its reason (speed).
 */
public final class PositionUpdate {
    public EventTime eventTime;
    public int delta;
    public boolean hasNewPosition;
    public int newPosition;
    public boolean hasSpeedChange;
    public int speed;

    public PositionUpdate(EventTime eventTime) {
        this.eventTime = eventTime;
    }
}
