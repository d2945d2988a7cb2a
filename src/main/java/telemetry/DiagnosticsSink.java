package telemetry;

/** Where PlaybackSession publishes its diagnostics; OFF, the default, takes nothing. */
public interface DiagnosticsSink {
    DiagnosticsSink OFF = new DiagnosticsSink() {
        @Override
        public boolean isEnabled(LogType type) {
            return false;
        }

        @Override
        public void publish(LogEntry entry) {
            throw new IllegalStateException("diagnostics are off");
        }
    };

    boolean isEnabled(LogType type);

    void publish(LogEntry entry);
}
