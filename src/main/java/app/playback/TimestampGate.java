/*
 * Tracks the newest timestamp seen and clears its per-event fields whenever a newer one arrives.
 * tick and tickAndMark hold this object's monitor and do nothing when the gate is disabled; a
 * repeated timestamp is accepted and an older one is ignored. tickAndMark also sets triggered when
 * the gate is armed.
 */
package app.playback;

public final class TimestampGate {
    public final boolean enabled;
    public final long minInterval;
    public final long maxInterval;
    public boolean armed;
    public long lastTimestamp;
    public boolean triggered;
    public long eventStart;
    public long eventEnd;
    public long markerTime;
    public long holdUntil;
    public long lastSeen;
    public long lastCheck;

    public TimestampGate(long minInterval, long maxInterval, boolean enabled) {
        lastTimestamp = Long.MIN_VALUE;
        eventStart = -1L;
        eventEnd = -1L;
        markerTime = -1L;
        holdUntil = -1L;
        lastSeen = -1L;
        lastCheck = Long.MIN_VALUE;
        this.enabled = enabled;
        this.minInterval = Math.max(1L, minInterval);
        // maxInterval is capped at minInterval and floored at 1, so a min of 0 and a max of 500
        // give 1 and 1.
        this.maxInterval = Math.max(1L, Math.min(maxInterval, this.minInterval));
    }

    public final synchronized void tick(long timestamp) {
        if (!enabled) {
            return;
        }
        advanceTo(timestamp);
    }

    public final synchronized void tickAndMark(long timestamp) {
        if (!enabled) {
            return;
        }
        if (!advanceTo(timestamp)) {
            return;
        }
        if (armed) {
            triggered = true;
        }
    }

    /**
     * Takes no lock itself; tick and tickAndMark call it while holding the monitor. It returns
     * false only for a timestamp older than the last one.
     */
    public final boolean advanceTo(long timestamp) {
        if (lastTimestamp == timestamp) {
            return true;
        }
        if (timestamp < lastTimestamp) {
            return false;
        }
        lastTimestamp = timestamp;
        eventStart = -1L;
        eventEnd = -1L;
        markerTime = -1L;
        holdUntil = -1L;
        lastSeen = -1L;
        triggered = false;
        return true;
    }

    /**
     * Long.MIN_VALUE as the start means it never started, so the result is false; a start of 100,
     * a value of 160 and a duration of 50 give true.
     */
    public static boolean hasElapsed(long fieldValue, long startTime, long duration) {
        return startTime != Long.MIN_VALUE
                && fieldValue >= startTime
                && fieldValue - startTime >= duration;
    }
}
