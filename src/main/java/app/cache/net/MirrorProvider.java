/*
 * A source of external mirror sessions: it reports whether it can serve now and opens a session
 * for a media URI.
 */
package app.cache.net;

public interface MirrorProvider {
    boolean isAvailable();

    ExternalMirrorSession openSession(String mediaUri);
}
