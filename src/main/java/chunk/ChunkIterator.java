package chunk;

/** Walks the chunks available for one track, in time order. */
public interface ChunkIterator {

    /** Moves to the next chunk; false when there is none. */
    boolean next();

    /** Back to before the first chunk. */
    void reset();

    long getChunkStartTimeUs();

    long getChunkEndTimeUs();
}
