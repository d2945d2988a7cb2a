package chunk;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

import loader.AudioWatchdog;
import loader.Loadable;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * A chunk of media to load: where from (dataSpec, read through a byte-counting dataSource), what
 * it holds (type, format, selection reason and data) and the media time it covers.
 */
public abstract class MediaChunkSource implements Loadable {

    public final AudioWatchdog dataSource;

    public final DataSpec dataSpec;

    public final int type;

    public final Format trackFormat;

    public final int trackSelectionReason;

    public final Object trackSelectionData;

    public final long startTimeUs;

    public final long endTimeUs;

    public MediaChunkSource(DataSource dataSource, DataSpec dataSpec, int type, Format trackFormat, int trackSelectionReason,
            Object trackSelectionData, long startTimeUs, long endTimeUs) {
        this.dataSource = new AudioWatchdog(dataSource);
        this.dataSpec = dataSpec;
        this.type = type;
        this.trackFormat = trackFormat;
        this.trackSelectionReason = trackSelectionReason;
        this.trackSelectionData = trackSelectionData;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
    }

    /** Stops a running load at the next chance. */
    public abstract void cancel();

    @Override
    public final void cancelLoad() {
        cancel();
    }
}
