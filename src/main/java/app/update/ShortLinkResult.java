package app.update;

/** What the short-link service answered: the short URL and its code, their lifetime, the HTTP status and any error. */
public final class ShortLinkResult {
    public final String shortUrl;
    public final String code;
    public final long expiresAtMillis;
    public final int ttlSeconds;
    public final int refreshAfterSeconds;
    public final int httpStatus;
    public final String error;

    public ShortLinkResult(String shortUrl, String code, long expiresAtMillis, int ttlSeconds,
            int refreshAfterSeconds, int httpStatus, String error) {
        this.shortUrl = shortUrl == null ? "" : shortUrl;
        this.code = code == null ? "" : code;
        this.expiresAtMillis = expiresAtMillis;
        this.ttlSeconds = ttlSeconds;
        this.refreshAfterSeconds = refreshAfterSeconds;
        this.httpStatus = httpStatus;
        this.error = error == null ? "" : error;
    }
}
