package app.capability;

/** Live stream statistics: the decoder state and the count of RTP sequence gaps. */
public final class StreamStats {
    public static final StreamStats EMPTY = new StreamStats(DecoderStats.EMPTY, 0L);

    public final DecoderStats decoderStats;
    public final long sequenceGaps;

    public StreamStats(DecoderStats decoderStats, long sequenceGaps) {
        this.decoderStats = decoderStats;
        this.sequenceGaps = sequenceGaps;
    }
}
