package outbound;

/**
 * The owner of a WebSocketSession: accepts its init message, takes the later messages, supplies
 * heartbeats and hears when the session closed and why.
 */
public interface SessionHandler {
    boolean acceptInit(WebSocketSession session, Object message);

    void onMessage(WebSocketSession session, Object message);

    void onClose(WebSocketSession session, String reason);

    /** The next heartbeat to send, or null to send none. */
    String nextHeartbeat(WebSocketSession session);
}
