package cast.extension;

/**
 * One SSDP publication of a running HTTP server: the session id PlayerHandle gave it, the
 * server and the publisher (its connection). Restart work compares it with the current one.
 */
public final class PublisherSession {
    /** Last session id handed out; ids only grow, so an old session never matches again. */
    static final long[] COUNTER = new long[1];

    public final long sessionId;
    public final DlnaHttpServer server;
    public final SsdpPublisher connection;

    public PublisherSession(long sessionId, DlnaHttpServer server, SsdpPublisher connection) {
        this.sessionId = sessionId;
        this.server = server;
        this.connection = connection;
    }
}
