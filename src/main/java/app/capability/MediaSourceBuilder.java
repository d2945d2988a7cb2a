/*
 * Mutable staging object for MediaSource2 whose build rejects a null or blank uri; the
 * MediaSource2 constructor applies every other default and clamp.
 */
package app.capability;

public final class MediaSourceBuilder {
    public String uri;
    public MediaType type;
    public String mimeType;
    public String title;
    public int width;
    public int height;
    public long durationMs;
    public long endMs;
    public long timeoutMs;
    public String userAgent;
    public String referer;
    public boolean cacheEnabled;
    public String tag;
    public MediaMetadata2 options;

    public final MediaSource2 build() {
        if (uri == null || uri.trim().length() == 0) {
            throw new IllegalArgumentException("Media uri is required.");
        }
        return new MediaSource2(this);
    }
}
