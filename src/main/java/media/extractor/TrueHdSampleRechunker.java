package media.extractor;

/**
 * Gathers Dolby TrueHD syncframes of a track into whole samples; the track state keeps one for a
 * TrueHD track and none for others.
 */
public final class TrueHdSampleRechunker {

    /** Syncframes gathered into the sample being built. */
    public int chunkSampleCount;
}
