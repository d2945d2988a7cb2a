/*
 * Holds an immutable description of one media item copied from a MediaSourceBuilder. Negative
 * sizes and times are clamped to zero, null strings get defaults, and the media type is inferred
 * when the builder leaves it null. Inference checks the rtsp scheme and an .m3u8 suffix first,
 * then the MIME type, then file extensions, falling back to UNKNOWN. EMPTY goes straight through
 * the constructor, so it skips build's non-blank uri check.
 */
package app.capability;

import java.util.Locale;

public final class MediaSource2 {
    /** No media: an empty uri, every other field at the builder's defaults. */
    public static final MediaSource2 EMPTY = emptySource();

    /**
     * Calls the constructor directly because build would reject the empty uri; inferType then
     * yields UNKNOWN, since nothing matches an empty path and a null MIME type.
     */
    private static MediaSource2 emptySource() {
        MediaSourceBuilder builder = new MediaSourceBuilder();
        builder.uri = "";
        return new MediaSource2(builder);
    }

    public final String uri;
    public final MediaType type;
    public final String mimeType;
    public final String title;
    public final int width;
    public final int height;
    public final long durationMs;
    public final long endMs;
    public final long timeoutMs;
    public final String userAgent;
    public final String referer;
    public final boolean cacheEnabled;
    public final String tag;
    public final MediaMetadata2 options;

    public MediaSource2(MediaSourceBuilder builder) {
        this.uri = builder.uri;
        // An explicit type always wins; inference runs only when the builder leaves type null.
        this.type = builder.type == null ? inferType(builder.uri, builder.mimeType) : builder.type;
        this.mimeType = builder.mimeType;
        this.title = builder.title;
        this.width = Math.max(0, builder.width);
        this.height = Math.max(0, builder.height);
        this.durationMs = Math.max(0, builder.durationMs);
        this.endMs = Math.max(0, builder.endMs);
        this.timeoutMs = Math.max(0, builder.timeoutMs);
        this.userAgent = builder.userAgent == null ? "" : builder.userAgent;
        this.referer = builder.referer == null ? "" : builder.referer;
        this.cacheEnabled = builder.cacheEnabled;
        // A null or empty tag becomes unknown, while a whitespace-only tag is kept as given.
        this.tag = builder.tag == null || builder.tag.length() == 0 ? "unknown" : builder.tag;
        this.options = builder.options == null ? MediaMetadata2.EMPTY : builder.options;
    }

    /** Guesses the media type from the URI scheme, MIME type, and file extension. */
    private static MediaType inferType(String uri, String mimeType) {
        String cleanPath = uri == null ? "" : uri.toLowerCase(Locale.ROOT);
        int queryIndex = cleanPath.indexOf('?');
        int hashIndex = cleanPath.indexOf('#');
        int cut = cleanPath.length();
        if (queryIndex >= 0) cut = Math.min(cut, queryIndex);
        if (hashIndex >= 0) cut = Math.min(cut, hashIndex);
        cleanPath = cleanPath.substring(0, cut);
        // Scheme and .m3u8 suffix are checked before the MIME type, so an rtsp URI is RTSP
        // whatever mimeType says.
        if (cleanPath.startsWith("rtsp://")) return MediaType.RTSP;
        if (cleanPath.endsWith(".m3u8")) return MediaType.HLS;
        // Keeps only the part before the first semicolon, e.g. Video/MP4; codecs=avc1 becomes
        // video/mp4.
        String mimeLower = mimeType == null ? "" : mimeType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        // DASH is mapped here because application/dash+xml matches none of the prefix tests below
        // and would otherwise fall through to extension matching.
        if ("application/dash+xml".equals(mimeLower)) return MediaType.VIDEO;
        if (mimeLower.startsWith("image/")) return MediaType.IMAGE;
        // Placed before the audio/ test so a type such as audio/mpegurl is classed as HLS rather
        // than AUDIO.
        if (mimeLower.contains("mpegurl") || mimeLower.contains("m3u8")) return MediaType.HLS;
        if (mimeLower.startsWith("audio/")) return MediaType.AUDIO;
        if (mimeLower.startsWith("video/")) return MediaType.VIDEO;
        MediaType result = MediaType.UNKNOWN;
        // Extension matching runs only after every MIME test missed; for a null uri it is skipped
        // and the result stays UNKNOWN.
        if (uri != null) {
            if (cleanPath.endsWith(".jpg")
                    || cleanPath.endsWith(".jpeg")
                    || cleanPath.endsWith(".png")
                    || cleanPath.endsWith(".webp")) {
                result = MediaType.IMAGE;
            } else if (cleanPath.endsWith(".mp3")
                    || cleanPath.endsWith(".m4a")
                    || cleanPath.endsWith(".aac")
                    || cleanPath.endsWith(".wav")
                    || cleanPath.endsWith(".flac")) {
                result = MediaType.AUDIO;
            } else if (cleanPath.endsWith(".mp4")
                    || cleanPath.endsWith(".mkv")
                    || cleanPath.endsWith(".mov")
                    || cleanPath.endsWith(".ts")
                    || cleanPath.endsWith(".mpd")
                    || cleanPath.endsWith(".flv")) {
                result = MediaType.VIDEO;
            }
        }
        return result;
    }

    public final String getTitle() {
        return title;
    }

}
