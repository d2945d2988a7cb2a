package app.playback;

import java.util.ArrayDeque;

/**
 * Maps the output frames of a time-stretch stage to media time. The segments (TimeSegment,
 * oldest first) cover the frames queued to the sink; sinkFrames is the sink's played edge, and the
 * last segment played out gives the checkpoint time at pendingAnchor. anchorPosition is the
 * generation the mapper belongs to.
 */
public final class SyncController {
    public long anchorPosition = Long.MIN_VALUE;
    public long sinkFrames;
    public long queuedFrames;
    public final ArrayDeque<TimeSegment> segments = new ArrayDeque<>();
    public long pendingAnchor = Long.MIN_VALUE;
    public long pendingCheckpoint = Long.MIN_VALUE;

    /** Media time of an output frame of the segment, clamped to the segment. */
    public static long interpolateTime(TimeSegment segment, long frame) {
        long length = segment.endFrame - segment.startFrame;
        if (length <= 0L) {
            return segment.ptsUs;
        }
        long into = Math.max(0L, Math.min(length, frame - segment.startFrame));
        return segment.ptsUs + into * segment.durationUs / length;
    }
}
