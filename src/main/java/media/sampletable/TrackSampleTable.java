/*
 * Holds parallel per-sample arrays for one track. The constructor checks that sizes, offsets and
 * flags each match the timestamps in length, so any index valid for one array is valid for all. It
 * also writes a marker bit into the caller's flags array at the last sample.
 */
package media.sampletable;

import app.castplayer.Assertions;
import app.castplayer.Util;

// Per-track sample table: timing, offset, size, and flags for all samples.
public final class TrackSampleTable {
    public final long[] offsets;
    public final int sampleCount;
    public final int[] sizes;
    public final int maximumSize;
    public final long[] timestamps;
    public final int[] flags;
    public final long durationUs;
    public final TrackDescription track;

    public TrackSampleTable(TrackDescription track, long[] offsets, int[] sizes, int maximumSize,
                            long[] timestamps, int[] flags, long durationUs) {
        Assertions.checkArgument(sizes.length == timestamps.length);
        Assertions.checkArgument(offsets.length == timestamps.length);
        Assertions.checkArgument(flags.length == timestamps.length);
        this.track = track;
        this.offsets = offsets;
        this.sizes = sizes;
        this.maximumSize = maximumSize;
        this.timestamps = timestamps;
        this.flags = flags;
        this.durationUs = durationUs;
        this.sampleCount = offsets.length;
        if(flags.length > 0) {
            // Marks the last sample.
            flags[flags.length - 1] |= 536870912;
        }
    }

    public final int getSyncSampleIndex(long timeUs) {
        long[] timestamps = this.timestamps;
        // Scans forward from the index binarySearchCeil returns for timeUs and stops at the first
        // sample with flag bit 1 set; it returns -1 when no such sample follows.
        for(int index = Util.binarySearchCeil(timestamps, timeUs, true); index < timestamps.length; ++index) {
            if((this.flags[index] & 1) != 0) {
                return index;
            }
        }

        return -1;
    }
}
