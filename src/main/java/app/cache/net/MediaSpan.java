/*
 * Immutable record of a labelled media time span with a payload and a flag. One constructor stores
 * a String payload. The other two store a media source, and the position-only form delegates with
 * end, duration and buffered set to 0.
 */
package app.cache.net;

import app.capability.MediaSource2;

public final class MediaSpan {
    public final long startMs;
    public final long endMs;
    public final long durationMs;
    public final long bufferedMs;
    public final String label;
    public final Object payload;
    public final boolean flagged;

    /**
     * Times are stored as given, without clamping; a null label or payload becomes an empty
     * string.
     */
    public MediaSpan(String label, long startMs, long endMs, String payload, long durationMs, long bufferedMs, boolean flagged) {
        this.label = label == null ? "" : label;
        this.startMs = startMs;
        this.endMs = endMs;
        this.payload = payload == null ? "" : payload;
        this.durationMs = durationMs;
        this.bufferedMs = bufferedMs;
        this.flagged = flagged;
    }

    public MediaSpan(long position, MediaSource2 state, boolean flagged, String label) {
        this(position, 0L, 0L, 0L, label, state, flagged);
    }

    /**
     * Negative times are clamped to 0 (for example, startMs -40 is stored as 0), while the payload
     * is stored as passed.
     */
    public MediaSpan(long startMs, long endMs, long durationMs, long bufferedMs, String label, MediaSource2 payload, boolean flagged) {
        this.startMs = Math.max(0L, startMs);
        this.endMs = Math.max(0L, endMs);
        this.durationMs = Math.max(0L, durationMs);
        this.bufferedMs = Math.max(0L, bufferedMs);
        this.label = label == null ? "" : label;
        this.payload = payload;
        this.flagged = flagged;
    }
}
