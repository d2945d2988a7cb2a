package app.log.model;

/** One queued entry of the log pipeline: its kind, priority (1 normal, 2 high), text, time and the event it carries. */
public final class LogEntry {

    public final LogType type;

    public final int priority;

    public final String message;

    public final long timeMs;

    public final Object event;

    public LogEntry(LogType type, int priority, String message, long timeMs, Object event) {
        this.type = type;
        this.priority = priority;
        this.message = message;
        this.timeMs = timeMs;
        this.event = event;
    }
}
