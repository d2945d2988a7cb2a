package app.segment;

/** A byte range of a segment: where it starts, how long it is (-1 when unbounded), and its URL when it differs from the stream's. */
public final class SegmentRange {

    public final long start;

    public final long length;

    public final String url;

    public SegmentRange(long start, long length, String url) {
        this.start = start;
        this.length = length;
        this.url = url;
    }
}
