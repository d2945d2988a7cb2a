package app.playback;

import android.media.MediaCodec;

/** A decoder output buffer with its codec, index, time and generation. */
public final class CodecHandle {
    public final MediaCodec codec;
    /**
     * The index is meaningful only for this codec instance; generation tells handles apart across
     * codec generations.
     */
    public final int index;
    public final long timeUs;
    public final long generation;
    public long lastUpdateNs;
    public CodecConfig listener;
    public long renderedCount;

    public CodecHandle(MediaCodec codec, int index, long timeUs, long generation) {
        this.codec = codec;
        this.index = index;
        this.timeUs = timeUs;
        this.generation = generation;
    }
}
