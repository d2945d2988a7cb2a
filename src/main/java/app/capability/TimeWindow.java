/*
 * Holds a start and an end in milliseconds, each clamped to zero or more, and a live flag; end is
 * not checked against start.
 */
package app.capability;

/** Seekable or live window in milliseconds. */
public final class TimeWindow {
    public static final TimeWindow EMPTY = new TimeWindow(0, 0, false);

    public final long startMs;
    public final long endMs;
    public final boolean live;

    public TimeWindow(long startMs, long endMs, boolean live) {
        this.live = live;
        this.startMs = Math.max(0, startMs);
        this.endMs = Math.max(0, endMs);
    }
}
