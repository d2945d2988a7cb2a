package app.log.model;

/** The kind of a queued log entry. */
public enum LogType {
    /** A log line for the sinks. */
    LOG
}
