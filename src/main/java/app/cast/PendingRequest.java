package app.cast;

/**
 * A projection request waiting for the user to confirm it replaces the current one: the request,
 * its state record, the id of the request it would replace and when the confirmation expires.
 */
public final class PendingRequest {
    public final ReceiverEndpoint request;
    public final RequestRecord record;
    public final String previousRequestId;
    public final long expiresAtMillis;

    public PendingRequest(ReceiverEndpoint request, RequestRecord record, String previousRequestId, long expiresAtMillis) {
        this.request = request;
        this.record = record;
        this.previousRequestId = previousRequestId == null ? "" : previousRequestId;
        this.expiresAtMillis = expiresAtMillis;
    }
}
