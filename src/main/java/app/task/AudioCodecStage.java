package app.task;

import com.google.android.exoplayer2.C;

import app.extraction.SeekMap;
import source.SourceInfo;

/**
 * A progressive media period as its seek map arrives (DispatchRunnable kind 0): it keeps the map,
 * the duration and whether it can seek, tells its listener, and finishes preparing once.
 */
public abstract class AudioCodecStage {

    /** Told of the period's duration and seekability whenever its seek map changes. */
    public interface Listener {
        void update(long durationUs, boolean seekable, boolean live);
    }

    public final Listener listener;
    /** Stream metadata seen before the seek map; while set, the period is not seekable. */
    public SourceInfo pendingSource;
    public SeekMap seekMap;
    public long durationUs = C.TIME_UNSET;
    /** The stream length is known (a live stream has none). */
    public boolean live;
    public boolean unseekable;
    /** The data type its loads report: 1 media, 7 media of a live stream of unknown length. */
    public int flags = 1;
    public boolean initialized;

    protected AudioCodecStage(Listener listener) {
        this.listener = listener;
    }

    /** Finishes preparing once the tracks and the seek map are known. */
    public abstract void prepare();
}
