package app.cast;

/**
 * The self-live route record: the media (uri, request) of one generation was moved from
 * restoreRoute to requiredRoute, and restoreSelfLiveRoute moves it back while generation, uri and
 * adapter still match.
 */
public final class ReplayState {
    public final int restoreRoute;
    public final int requiredRoute;
    public final long revision;
    /** The media uri (String). */
    public final Object appContext;
    /** The request id of the sender's endpoint (String). */
    public final Object cache;

    public ReplayState(int restoreRoute, int requiredRoute, long revision, String uri, String requestId) {
        this.restoreRoute = restoreRoute;
        this.requiredRoute = requiredRoute;
        this.revision = revision;
        this.appContext = uri == null ? "" : uri;
        this.cache = requestId == null ? "" : requestId;
    }
}
