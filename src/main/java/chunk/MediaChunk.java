package chunk;

/** A loaded chunk of media with a known time span and its index in the stream. */
public abstract class MediaChunk {

    public final long startTimeUs;

    public final long endTimeUs;

    /** The chunk's index in its stream, or -1 when unknown. */
    public final long chunkIndex;

    protected MediaChunk(long startTimeUs, long endTimeUs, long chunkIndex) {
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.chunkIndex = chunkIndex;
    }
}
