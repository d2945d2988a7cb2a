package exec;

/** The last slow call of one event category: how long it took, when it was seen, how many so far. */
public final class EventRecord {

    public final long wallMs;

    /** Thread CPU time of the call, or -1 when not measured. */
    public final long cpuUs;

    public final long lastSeenMs;

    public final long count;

    public EventRecord(long wallMs, long cpuUs, long lastSeenMs, long count) {
        this.wallMs = wallMs;
        this.cpuUs = cpuUs;
        this.lastSeenMs = lastSeenMs;
        this.count = count;
    }
}
