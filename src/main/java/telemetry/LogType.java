package telemetry;

/** Kinds of telemetry entries. */
public enum LogType {
    DIAGNOSTIC
}
