// Stand-in for ExoPlayer's com.google.android.exoplayer2.util.TimestampAdjuster (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.util;

/**
 * Turns stream timestamps (90 kHz MPEG-TS clock values that wrap at 2^33) into microsecond
 * timestamps that start at the first sample time. Short names of this build are kept: b is the
 * offset, c the last unadjusted time.
 */
public final class TimestampAdjuster {

    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private static final long MAX_PTS_PLUS_ONE = 0x200000000L;

    /** The first sample time in microseconds. */
    public long firstSampleTimestampUs;

    /** The offset added to unadjusted times, or TIME_UNSET until the first sample. */
    public long b;

    /** The last unadjusted time in microseconds, or TIME_UNSET. */
    public long c;

    public TimestampAdjuster(long firstSampleTimestampUs) {
        this.firstSampleTimestampUs = firstSampleTimestampUs;
        this.b = TIME_UNSET;
        this.c = TIME_UNSET;
    }

    /** getFirstSampleTimestampUs. */
    public synchronized long c() {
        return firstSampleTimestampUs == Long.MAX_VALUE || firstSampleTimestampUs == Long.MAX_VALUE - 1 ? TIME_UNSET : firstSampleTimestampUs;
    }

    /** getTimestampOffsetUs. */
    public synchronized long d() {
        return b;
    }

    /** adjustTsTimestamp: a wrapping 90 kHz time, unwrapped near the last time, in microseconds. */
    public synchronized long b(long pts90Khz) {
        if (pts90Khz == TIME_UNSET) {
            return TIME_UNSET;
        }
        if (c != TIME_UNSET) {
            long lastPts = c * 90000 / 1000000;
            long closestWrapCount = (lastPts + (MAX_PTS_PLUS_ONE / 2)) / MAX_PTS_PLUS_ONE;
            long ptsWrapBelow = pts90Khz + (MAX_PTS_PLUS_ONE * (closestWrapCount - 1));
            long ptsWrapAbove = pts90Khz + (MAX_PTS_PLUS_ONE * closestWrapCount);
            pts90Khz = Math.abs(ptsWrapBelow - lastPts) < Math.abs(ptsWrapAbove - lastPts) ? ptsWrapBelow : ptsWrapAbove;
        }
        return adjustSampleTimestamp(pts90Khz * 1000000 / 90000);
    }

    private long adjustSampleTimestamp(long timeUs) {
        if (b == TIME_UNSET) {
            b = firstSampleTimestampUs == Long.MAX_VALUE ? 0 : firstSampleTimestampUs - timeUs;
            notifyAll();
        }
        c = timeUs;
        return timeUs + b;
    }
}
