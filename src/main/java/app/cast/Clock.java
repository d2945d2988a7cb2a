/*
 * Abstracts reading the current time in milliseconds; implementations choose the origin.
 */
package app.cast;

public interface Clock {
    long nowMillis();
}
