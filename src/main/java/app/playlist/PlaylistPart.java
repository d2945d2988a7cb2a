package app.playlist;

/** One low-latency part of a segment that is not complete yet. */
public final class PlaylistPart extends Segment {
    public PlaylistPart(long relativeStartTimeUs, long durationUs) {
        super(relativeStartTimeUs, durationUs);
    }
}
