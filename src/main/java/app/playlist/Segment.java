package app.playlist;

/** What media segments and their parts share: where they start in the playlist and how long they last. */
public class Segment {
    /** Start relative to the playlist start, in microseconds. */
    public final long relativeStartTimeUs;
    public final long durationUs;

    public Segment(long relativeStartTimeUs, long durationUs) {
        this.relativeStartTimeUs = relativeStartTimeUs;
        this.durationUs = durationUs;
    }
}
