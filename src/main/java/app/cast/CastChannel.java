/*
 * Contract for a cast channel: position, feature queries, listener and lifecycle control.
 */
package app.cast;

public interface CastChannel {
    void setListener(SafeLogEvent listener);

    long getPosition();

    boolean isSupported(int feature);

    void close();

    void reset();

    void flush();
}
