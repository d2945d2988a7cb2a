/*
 * A FeedbackBuffer that can also take a SafeLogEvent listener and report whether it is enabled.
 */
package app.cast;

public interface LogSink extends FeedbackBuffer {
    void setListener(SafeLogEvent event);

    boolean isEnabled();
}
