package app.cache.net;

import app.cast.ReceiverEndpoint;
import app.update.MediaItemCard;

/**
 * An external playback started on the runtime: its endpoint and media card, the session id,
 * the runtime generation it belongs to, the ledger timestamp of its load, and the start position
 * as a fraction of the duration, applied once the player is ready.
 */
public final class LoadRequest {
    public final ReceiverEndpoint endpoint;
    public final MediaItemCard card;
    public final long sessionId;
    public final long generation;
    public final long timestamp;
    public final double startPosition;
    public boolean startApplied;

    public LoadRequest(ReceiverEndpoint endpoint, MediaItemCard card, long sessionId, long generation, long timestamp, double startPosition) {
        this.endpoint = endpoint;
        this.card = card;
        this.sessionId = sessionId;
        this.generation = generation;
        this.timestamp = timestamp;
        this.startPosition = startPosition;
    }
}
