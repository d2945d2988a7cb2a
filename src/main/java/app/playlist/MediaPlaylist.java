/*
 * Holds one media playlist's segments, trailing parts, timing and server-control values, and
 * derives its total duration and a clamped start position in the constructor. copy ignores stream
 * keys and returns the same instance.
 */
package app.playlist;

import com.google.android.exoplayer2.C;

import collect.CollectionUtil;
import collect.HeaderBlock;
import collect.LogHolder;
import control.ServerControl;

import java.util.List;
import java.util.Map;

public final class MediaPlaylist extends BasePlaylist {

    public final int playlistType;
    public final long timeOffsetUs;
    public final boolean hasEndTag;
    public final boolean hasDiscontinuitySequence;
    public final int discontinuitySequence;
    public final long targetDurationUs;
    public final int partTargetDurationUs;
    public final long partHoldBackUs;
    public final long holdBackUs;
    public final boolean hasProgressiveDownload;
    public final boolean hasEndlist;
    public final ServerControl serverControl;
    public final HeaderBlock segments;
    public final HeaderBlock trailingParts;
    public final long durationUs;
    public final long startPositionUs;
    public final LogHolder drmInitData;
    public final boolean hasStartPosition;
    public final Coordinator deltaUpdate;

    public MediaPlaylist(int playlistType, String baseUri, List tags, long startOffsetUs, boolean hasEndTag,
                         long timeOffsetUs, boolean hasDiscontinuitySequence, int discontinuitySequence,
                         long targetDurationUs, int partTargetDurationUs, long partHoldBackUs, long holdBackUs,
                         boolean isLowLatency, boolean hasProgressiveDownload, boolean hasEndlist,
                         ServerControl serverControl, List<MediaProgress> segments, List<PlaylistPart> trailingParts,
                         Coordinator deltaUpdate, Map<String, String> drmInitData) {
        super(baseUri, tags, isLowLatency);
        this.playlistType = playlistType;
        this.timeOffsetUs = timeOffsetUs;
        this.hasEndTag = hasEndTag;
        this.hasDiscontinuitySequence = hasDiscontinuitySequence;
        this.discontinuitySequence = discontinuitySequence;
        this.targetDurationUs = targetDurationUs;
        this.partTargetDurationUs = partTargetDurationUs;
        this.partHoldBackUs = partHoldBackUs;
        this.holdBackUs = holdBackUs;
        this.hasProgressiveDownload = hasProgressiveDownload;
        this.hasEndlist = hasEndlist;
        this.serverControl = serverControl;
        this.segments = HeaderBlock.copyOf(segments);
        this.trailingParts = HeaderBlock.copyOf(trailingParts);
        this.drmInitData = LogHolder.copyOf(drmInitData);
        // The last trailing part wins over the last segment; duration is its relative start plus
        // its duration, or 0 when both lists are empty.
        if (!trailingParts.isEmpty()) {
            PlaylistPart lastPart = CollectionUtil.last(trailingParts);
            durationUs = lastPart.relativeStartTimeUs + lastPart.durationUs;
        } else if (!segments.isEmpty()) {
            MediaProgress lastSegment = CollectionUtil.last(segments);
            durationUs = lastSegment.relativeStartTimeUs + lastSegment.durationUs;
        } else {
            durationUs = 0L;
        }
        // Non-negative offsets count from the start and are capped at the duration; negative ones
        // count back from the end, floored at 0. With duration 30000000: offset 50000000 gives
        // 30000000, -10000000 gives 20000000, -40000000 gives 0.
        if (startOffsetUs != C.TIME_UNSET) {
            startPositionUs = startOffsetUs >= 0
                    ? Math.min(durationUs, startOffsetUs)
                    : Math.max(0L, durationUs + startOffsetUs);
        } else {
            startPositionUs = C.TIME_UNSET;
        }
        // C.TIME_UNSET is negative, so an unset offset also leaves this false.
        hasStartPosition = startOffsetUs >= 0;
        this.deltaUpdate = deltaUpdate;
    }

    @Override
    public final Object copy(List streamKeys) {
        return this;
    }
}
