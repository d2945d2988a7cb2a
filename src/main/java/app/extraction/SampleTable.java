package app.extraction;

/**
 * An index of a stream's segments (chunks): for each, its byte offset and size, its start time and
 * its duration (positions), plus the total duration.
 */
public final class SampleTable {

    public final int[] sizes;

    public final long[] offsets;

    /** The duration of each segment, in microseconds. */
    public final long[] positions;

    public final long[] timesUs;

    public final long totalDurationUs;

    public SampleTable(int[] sizes, long[] offsets, long[] durationsUs, long[] timesUs) {
        this.sizes = sizes;
        this.offsets = offsets;
        this.positions = durationsUs;
        this.timesUs = timesUs;
        int last = durationsUs.length - 1;
        this.totalDurationUs = last < 0 ? 0 : durationsUs[last] + timesUs[last];
    }
}
