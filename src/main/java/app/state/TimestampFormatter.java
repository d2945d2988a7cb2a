/*
 * Turns a time in microseconds into display text.
 */
package app.state;

public interface TimestampFormatter {
    String format(long timeUs);
}
