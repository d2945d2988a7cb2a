package cast.sort;

import app.segment.SegmentRange;

/**
 * A DASH representation's segment index: which segment covers a time, the times and durations of
 * segments, and which of them are available at a given moment for live streams.
 */
public interface DashSegmentIndex {
    long firstSegmentIndex();

    long segmentIndexAt(long timeUs, long periodDurationUs);

    long segmentTimeUs(long index);

    long segmentDurationUs(long index, long periodDurationUs);

    SegmentRange segmentRange(long segmentIndex);

    long segmentCount(long periodDurationUs);

    long firstAvailableSegmentIndex(long periodDurationUs, long nowUs);

    long availableSegmentCount(long periodDurationUs, long nowUs);

    long nextAvailableTimeUs(long periodDurationUs, long nowUs);

    boolean isFixed();
}
