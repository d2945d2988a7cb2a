package app.playback;

/**
 * Time spent in three sync states (video clock, audio lead, video visibility): how often each was
 * entered, the finished time in it, and since when it is active (-1 while inactive).
 */
public final class SyncStateStats {
    public long videoClockCount;
    public long videoClockTotalMs;
    public long videoClockSince = -1L;
    public long audioLeadCount;
    public long audioLeadTotalMs;
    public long audioLeadSince = -1L;
    public long videoVisibilityCount;
    public long videoVisibilityTotalMs;
    public long videoVisibilitySince = -1L;
    public long videoVisibilityLastReleasedAtMs;

    /** The finished time plus, while active, the time since it became active. */
    public static long durationMs(long totalMs, long sinceMs, long nowMs) {
        return sinceMs >= 0L ? totalMs + Math.max(0L, nowMs - sinceMs) : totalMs;
    }
}
