package app.cast;

/**
 * The session-control transport as the SessionController sees it; a failure report names the
 * channel it came from so that a stale one can be ignored.
 */
public interface TransportChannel {
}
