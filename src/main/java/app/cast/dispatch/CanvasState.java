package app.cast.dispatch;

/**
 * A small cached value, by constructor: the pairing ticket shown in the TV's QR code (expiresAt,
 * token, claimed) or the cached update manifest (fetchedAt, rawJson).
 */
public final class CanvasState {
    public final long expiresAt;
    public final String token;
    public final boolean claimed;
    public final long fetchedAt;
    public final String rawJson;

    public CanvasState(long expiresAt, String token, boolean claimed) {
        this.expiresAt = expiresAt;
        this.token = token == null ? "" : token;
        this.claimed = claimed;
        this.fetchedAt = 0L;
        this.rawJson = "";
    }

    public CanvasState(long fetchedAt, String rawJson) {
        this.fetchedAt = fetchedAt;
        this.rawJson = rawJson == null ? "" : rawJson;
        this.expiresAt = 0L;
        this.token = "";
        this.claimed = false;
    }
}
