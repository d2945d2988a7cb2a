package outbound;

/**
 * One text message waiting in an outbound WebSocket queue, with the time it was queued.
 */
public final class PendingMessage {
    public final String json;
    public final long queuedAt;

    public PendingMessage(String json, long queuedAt) {
        this.json = json;
        this.queuedAt = queuedAt;
    }
}
