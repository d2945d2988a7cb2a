package app.capability;

public final class PlaybackSnapshot2 {
    public static final PlaybackSnapshot2 EMPTY = new PlaybackSnapshot2(false, "", false, -1, -1, false, 0, 0, 0, 0, 0, "", "");
    public final long bufferedMs;
    public final long endPositionMs;
    public final String error;
    public final int height;
    public final long liveLatencyMs;
    public final boolean loop;
    public final boolean muted;
    public final long positionMs;
    public final boolean prepared;
    public final long startPositionMs;
    public final String tag;
    public final String uri;
    public final int width;
    /** The frame-presented flag under the name the fact tracker reads (the same value as loop). */
    public final boolean presented;
    /** Rendering identity of the frame, when the producer knows it; 0 and false mean none. */
    public long renderAttempt;
    public long surfaceId;
    public boolean frameConfirmed;
    /** The loading reason (the producer's second argument, also read as uri). */
    public final String reason;
    /** A stop's target, when it names one; both empty means it matches every state. */
    public String targetUri = "";
    public String targetType = "";

    /**
     * uri and tag default to empty. Sizes, buffered, position and latency are clamped at 0, while
     * start and end positions keep negatives; EMPTY uses -1 for both.
     */
    public PlaybackSnapshot2(boolean prepared2, String uri2, boolean loop2, long startPositionMs2, long endPositionMs2, boolean muted2, int width2, int height2, long bufferedMs2, long positionMs2, long liveLatencyMs2, String tag2, String error2) {
        this.prepared = prepared2;
        this.uri = uri2 == null ? "" : uri2;
        this.reason = this.uri;
        this.loop = loop2;
        this.presented = loop2;
        this.startPositionMs = startPositionMs2;
        this.endPositionMs = endPositionMs2;
        this.muted = muted2;
        this.width = Math.max(0, width2);
        this.height = Math.max(0, height2);
        this.bufferedMs = Math.max(0, bufferedMs2);
        this.positionMs = Math.max(0, positionMs2);
        this.liveLatencyMs = Math.max(0, liveLatencyMs2);
        this.tag = tag2 == null ? "" : tag2;
        this.error = error2;
    }

    /**
     * True when anything is buffered or tag or error text is present.
     */
    public final boolean hasPendingData() {
        return this.bufferedMs > 0 || this.tag.length() > 0 || this.error.length() > 0;
    }

    /** True when the producer reported a media generation (carried in bufferedMs). */
    public final boolean hasGeneration() {
        return this.bufferedMs > 0;
    }

    public final boolean isTargeted() {
        return targetUri.length() > 0 || targetType.length() > 0;
    }
}
