package app.cast;

/**
 * Read-only view of one log line (LogEntry.toInfo) as the debug endpoint lists it: first and last
 * sequence, wall and elapsed-realtime times of the first and last repeat, the level letter, tag,
 * message, throwable text, repeat count and the wall-clock time it was observed.
 */
public final class LogEntryInfo {
    public final long seq;
    public final long lastSeq;
    public final long timeMs;
    public final long lastTimeMs;
    public final String level;
    public final String tag;
    public final String message;
    public final String throwable;
    public final int repeatCount;
    public final long elapsedRealtimeMs;
    public final long lastElapsedRealtimeMs;
    public final long observedAtMs;

    public LogEntryInfo(long seq, long lastSeq, long timeMs, long lastTimeMs, String level, String tag, String message,
            String throwable, int repeatCount, long elapsedRealtimeMs, long lastElapsedRealtimeMs, long observedAtMs) {
        this.seq = seq;
        this.lastSeq = lastSeq;
        this.timeMs = timeMs;
        this.lastTimeMs = lastTimeMs;
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;
        this.repeatCount = repeatCount;
        this.elapsedRealtimeMs = elapsedRealtimeMs;
        this.lastElapsedRealtimeMs = lastElapsedRealtimeMs;
        this.observedAtMs = observedAtMs;
    }
}
