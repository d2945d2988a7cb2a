package app.legal;

/**
 * One reading of the legal consent state. status (also read as state): 1 nothing loaded or the
 * load failed, 2 not accepted or withdrawn, 3 accepted, 4 acceptance needed again. source tells
 * where the documents came from; id is the legal revision and contentHash the documents' hash.
 */
public final class HandshakeRequest {
    public final int status;
    public final int state;
    public final int source;
    public final long timestamp;
    public final String id;
    public final String contentHash;

    public HandshakeRequest(int status, int source, long timestamp, String revision, String contentHash) {
        this.status = status;
        this.state = status;
        this.source = source;
        this.timestamp = timestamp;
        this.id = revision == null ? "" : revision;
        this.contentHash = contentHash == null ? "" : contentHash;
    }

    public boolean isAccepted() {
        return status == 3;
    }

    /** Receiving is allowed only with an accepted consent. */
    public boolean isAllowed() {
        return isAccepted();
    }
}
