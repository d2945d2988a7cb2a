package app.events;

import java.util.LinkedHashMap;

/**
 * One log record before it is sanitized into a SafeLogEvent: its severity (2 debug, 3 warn,
 * 4 error), module, event and message, extra details by name, and the exception text in payload.
 */
public final class EventBatch {
    public final int severity;
    public final Object module;
    public final Object event;
    public final Object message;
    public final LinkedHashMap details = new LinkedHashMap();
    public Object payload = "";

    public EventBatch(int severity, String module, String event, String message) {
        this.severity = severity;
        this.module = module;
        this.event = event;
        this.message = message;
    }
}
