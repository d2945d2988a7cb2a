package video;

import com.google.android.exoplayer2.C;

/**
 * The display's frame timing for releasing video frames: the period of one refresh and how early
 * a frame is released within it, in nanoseconds (Long.MIN_VALUE + 1 when the display is unknown).
 */
public final class FrameReleaseTimer {

    public long framePeriodNs = C.TIME_UNSET;

    public long releaseOffsetNs = C.TIME_UNSET;
}
