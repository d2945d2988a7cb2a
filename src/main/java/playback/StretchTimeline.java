package playback;

import app.playback.SyncController;
import app.playback.TimeSegment;
import java.util.ArrayDeque;

/**
 * Maps the physical output frames of one time-stretch generation back to source time: segments
 * written to the track (TimeSegment, oldest first), segments still pending, the source anchor and
 * the frame counters. A fresh token invalidates every StagedBlock made under an older timeline.
 */
public final class StretchTimeline {
    public long generation = Long.MIN_VALUE;
    public Object token = new Object();
    public final ArrayDeque<TimeSegment> segments = new ArrayDeque<>();
    public final ArrayDeque<TimeSegment> pendingSegments = new ArrayDeque<>();
    public long anchorUs = Long.MIN_VALUE;
    public long consumedFrames;
    public long producedFrames;
    public long residualFrames;
    public long startFrame;
    public long writtenFrame;
    public long limitFrame;
    public long markPtsUs = Long.MIN_VALUE;
    public long markFrame = Long.MIN_VALUE;

    /**
     * Returns 1 when the timeline of this generation may be re-anchored at ptsUs for a chunk of
     * frames, 2 for another generation and 3 for an unusable time or size.
     */
    public int checkReanchor(long generation, long ptsUs, int frames) {
        if (generation != this.generation) {
            return 2;
        }
        if (ptsUs == Long.MIN_VALUE || ptsUs < 0L || frames <= 0) {
            return 3;
        }
        return 1;
    }

    /**
     * For a live block of this timeline, returns the source time of the frame written last, where
     * a discarded tail leaves the source; Long.MIN_VALUE when the block is not this timeline's.
     */
    public long discardStaged(long generation, StagedBlock block) {
        if (block == null || block.discarded || generation != this.generation
                || block.generation != generation || block.token != token) {
            return Long.MIN_VALUE;
        }
        return sourceTimeAt(writtenFrame);
    }

    private long sourceTimeAt(long frame) {
        long result = anchorUs;
        for (TimeSegment segment : segments) {
            if (frame < segment.startFrame) {
                break;
            }
            result = SyncController.interpolateTime(segment, frame);
        }
        return result;
    }
}
