package extractor;

import com.google.android.exoplayer2.C;

/**
 * The stream info of a FLAC stream with its seek table: the sample rate, the total sample count
 * and, for each seek point, its sample number and byte offset from the first frame.
 */
public final class SendOptions {

    public final int sampleRate;

    public final long totalSamples;

    public final long[] seekSampleNumbers;

    public final long[] seekOffsets;

    public SendOptions(int sampleRate, long totalSamples, long[] seekSampleNumbers, long[] seekOffsets) {
        this.sampleRate = sampleRate;
        this.totalSamples = totalSamples;
        this.seekSampleNumbers = seekSampleNumbers;
        this.seekOffsets = seekOffsets;
    }

    public long durationUs() {
        return this.sampleRate <= 0 || this.totalSamples <= 0L ? C.TIME_UNSET : this.totalSamples * 1000000L / this.sampleRate;
    }

    public long sampleToUs(long sample) {
        return sample * 1000000L / this.sampleRate;
    }
}
