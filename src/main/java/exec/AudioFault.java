package exec;

/** A snapshot of the A/V sync estimator, taken by {@link SyncEstimator#snapshot}. */
public class AudioFault {

    public final long bufferSpanMs;
    public final long referencePtsMs;
    public final long bufferEndAgeMs;
    public final long avSyncOffsetMs;
    public final boolean valid;
    public final long decoderStarveMs;
    public final long dropCount;
    public final long holdCount;
    public final long resetCount;
    public final long stallCount;
    public final long openStallUs;
    public final int state;

    public AudioFault(long bufferSpanMs, long referencePtsMs, long bufferEndAgeMs, long avSyncOffsetMs, boolean valid,
            long decoderStarveMs, long dropCount, long holdCount, long resetCount, long stallCount, long openStallUs, int state) {
        this.bufferSpanMs = bufferSpanMs;
        this.referencePtsMs = referencePtsMs;
        this.bufferEndAgeMs = bufferEndAgeMs;
        this.avSyncOffsetMs = avSyncOffsetMs;
        this.valid = valid;
        this.decoderStarveMs = decoderStarveMs;
        this.dropCount = dropCount;
        this.holdCount = holdCount;
        this.resetCount = resetCount;
        this.stallCount = stallCount;
        this.openStallUs = openStallUs;
        this.state = state;
    }
}
