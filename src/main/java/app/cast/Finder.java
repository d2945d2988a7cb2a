/*
 * Declares a lookup mapping a content id and session id to a LookupResult.
 */
package app.cast;

public interface Finder {
    public static final StubCastHost SHARED_POOL = new StubCastHost(5);

    LookupResult find(long contentId, String sessionId);
}
