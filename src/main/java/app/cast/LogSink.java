package app.cast;

/**
 * Receives sanitized events through setListener; DelegatingLogSink reports isEnabled as its
 * support flag.
 */
public interface LogSink extends CastChannel {
    void setListener(SafeLogEvent event);

    boolean isEnabled();
}
