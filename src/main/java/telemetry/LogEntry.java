package telemetry;

/** One telemetry entry: its type, level, tag, time (0 = when published) and payload. */
public final class LogEntry {
    public final LogType type;
    public final int level;
    public final String tag;
    public final long timestampMs;
    public final Object payload;

    public LogEntry(LogType type, int level, String tag, long timestampMs, Object payload) {
        this.type = type;
        this.level = level;
        this.tag = tag;
        this.timestampMs = timestampMs;
        this.payload = payload;
    }
}
