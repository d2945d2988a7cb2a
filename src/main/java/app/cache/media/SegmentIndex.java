/*
 * Iterates over a playlist's segments by index. A segment's start time is the playlist start plus
 * its relative start, and its end time adds its duration. For example, a start of 10,000,000 µs
 * and a segment at 2,000,000 lasting 6,000,000 ends at 18,000,000.
 */
package app.cache.media;

import app.playlist.Segment;

import chunk.ChunkIteratorBase;

import java.util.List;

public final class SegmentIndex extends ChunkIteratorBase {
    public final long startOffset;
    public final List segments;

    public SegmentIndex(long startTimeUs, List items) {
        // The index range runs from 0 to size-1, so an empty list gives a range ending at -1.
        super(0, items.size() - 1);
        this.startOffset = startTimeUs;
        this.segments = items;
    }

    @Override
    public final long getChunkEndTimeUs() {
        // checkInBounds guards currentIndex before the int cast and the list lookup.
        checkInBounds();
        long offset = this.startOffset;
        Segment segment = (Segment) this.segments.get((int) this.currentIndex);
        return offset + segment.relativeStartTimeUs + segment.durationUs;
    }

    @Override
    public final long getChunkStartTimeUs() {
        checkInBounds();
        long offset = this.startOffset;
        Segment segment = (Segment) this.segments.get((int) this.currentIndex);
        return offset + segment.relativeStartTimeUs;
    }
}
