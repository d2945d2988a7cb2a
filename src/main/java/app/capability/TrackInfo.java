/*
 * Immutable description of one track: its ids, label, language, MIME type, codecs, and start, end
 * and duration times. The constructor stores every argument as given, so nulls and negative times
 * are kept.
 */
package app.capability;

public final class TrackInfo {
    public final String codecs;
    public final long durationMs;
    public final long endTimeMs;
    public final String label;
    public final String language;
    public final String mediaId;
    public final String mimeType;
    public final long startTimeMs;

    public TrackInfo(String mediaId2, String label2, long startTimeMs2, long endTimeMs2, String language2, long durationMs2, String mimeType2, String codecs2) {
        this.mediaId = mediaId2;
        this.label = label2;
        this.startTimeMs = startTimeMs2;
        this.endTimeMs = endTimeMs2;
        this.language = language2;
        this.durationMs = durationMs2;
        this.mimeType = mimeType2;
        this.codecs = codecs2;
    }
}
