package app.throttle;

import app.access.CastSessionOwner;

/**
 * An admitted item together with the time at which it was admitted.
 */
public final class TimestampedEvent {
    public final CastSessionOwner item;
    /**
     * Milliseconds from UptimeClock.uptimeMillis, compared against VISIBLE_WINDOW in
     * ThrottleController.
     */
    public final long timestamp;

    public TimestampedEvent(CastSessionOwner item, long timestamp) {
        this.item = item;
        this.timestamp = timestamp;
    }
}
