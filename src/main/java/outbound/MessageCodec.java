package outbound;

/**
 * The message layer of a WebSocketSession: text out and in, the size limit and merge rule of
 * queued messages, and which decoded messages are the init, heartbeats or keep-alives.
 */
public interface MessageCodec {
    /** The text frame to send for a JSON message, or null when it cannot be sent. */
    String encode(String json);

    /** True when next may replace queued in the send queue (a newer message of the same kind). */
    boolean canMerge(String queued, String next);

    int maxBytes(String json);

    /** The message a received text frame carries, or null to drop it. */
    Object decode(String text);

    boolean isHeartbeat(Object message);

    boolean isKeepAlive(Object message);

    boolean isInit(Object message);
}
