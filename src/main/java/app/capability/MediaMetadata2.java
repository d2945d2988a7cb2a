/*
 * Immutable media metadata whose four strings are trimmed, with null stored as empty.
 */
package app.capability;

public final class MediaMetadata2 {
    public static final MediaMetadata2 EMPTY = new MediaMetadata2("", "", "", "");
    public final String contentId;
    public final String contentType;
    public final String contentUrl;
    public final String title;

    public MediaMetadata2(String contentId2, String contentType2, String contentUrl2, String title2) {
        // Because of the trimming, a value made only of spaces is stored empty.
        this.contentId = contentId2 == null ? "" : contentId2.trim();
        this.contentType = contentType2 == null ? "" : contentType2.trim();
        this.contentUrl = contentUrl2 == null ? "" : contentUrl2.trim();
        this.title = title2 == null ? "" : title2.trim();
    }
}
