package selection;

import app.task.TrackGroupInfo;

import chunk.ChunkIterator;

import com.google.android.exoplayer2.Format;

import java.util.Arrays;
import java.util.List;

/**
 * A selection of tracks from one group, ordered by decreasing bitrate, with a time-limited
 * exclusion per track. Subclasses decide which of them plays.
 */
public abstract class TrackSelectionBase {

    public final TrackGroupInfo group;

    /** How many tracks are selected. */
    public final int length;

    /** Index in the group of each selected track, highest bitrate first. */
    public final int[] tracks;

    /** Format of each selected track, highest bitrate first. */
    public final Format[] formats;

    /** Until when (elapsed realtime ms) each track is excluded; 0 when it is not. */
    private final long[] excludeUntilTimesMs;

    protected TrackSelectionBase(TrackGroupInfo group, int[] tracks) {
        if (tracks.length == 0) {
            throw new IllegalStateException("A track selection needs at least one track");
        }
        this.group = group;
        this.length = tracks.length;
        this.formats = new Format[length];
        for (int i = 0; i < length; i++) {
            formats[i] = group.formats[tracks[i]];
        }
        Arrays.sort(formats, (a, b) -> b.bitrate - a.bitrate);
        this.tracks = new int[length];
        for (int i = 0; i < length; i++) {
            this.tracks[i] = indexInGroup(formats[i]);
        }
        this.excludeUntilTimesMs = new long[length];
    }

    private int indexInGroup(Format format) {
        for (int i = 0; i < group.formats.length; i++) {
            if (group.formats[i] == format) {
                return i;
            }
        }
        return -1;
    }

    /** Position of the format in this selection, or -1. */
    public final int indexOf(Format format) {
        for (int i = 0; i < length; i++) {
            if (formats[i] == format) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the track at this position is excluded at nowMs (elapsed realtime). */
    public final boolean isExcluded(int index, long nowMs) {
        return excludeUntilTimesMs[index] > nowMs;
    }

    /**
     * Excludes the track at this position for durationMs from nowMs. Refused (false) when it would
     * leave no track to play.
     */
    public final boolean exclude(int index, long durationMs, long nowMs) {
        boolean canExclude = false;
        for (int i = 0; i < length && !canExclude; i++) {
            canExclude = i != index && !isExcluded(i, nowMs);
        }
        if (!canExclude) {
            return false;
        }
        long until = durationMs > Long.MAX_VALUE - nowMs ? Long.MAX_VALUE : nowMs + durationMs;
        excludeUntilTimesMs[index] = Math.max(excludeUntilTimesMs[index], until);
        return true;
    }

    /** Position in this selection of the track that should play. */
    public abstract int getSelectedIndex();

    /** Why that track was selected (0 unknown). */
    public abstract int getSelectionReason();

    /** Data attached to the selection, or null. */
    public abstract Object getSelectionData();

    /** Updates the selected track from the buffer state and the chunks that could come next. */
    public abstract void updateSelectedTrack(long bufferedPositionUs, long availableDurationUs,
            long bytesTransferred, List mediaQueue, ChunkIterator[] chunks);
}
