package app.stream;

/** The stream info of a FLAC stream, as frame headers are checked against it. */
public final class StreamMetadata {

    public final int sampleRate;

    public final int sampleRateKey;

    public final int channels;

    public final int bitsPerSampleKey;

    public final int maxBlockSize;

    public StreamMetadata(int sampleRate, int sampleRateKey, int channels, int bitsPerSampleKey, int maxBlockSize) {
        this.sampleRate = sampleRate;
        this.sampleRateKey = sampleRateKey;
        this.channels = channels;
        this.bitsPerSampleKey = bitsPerSampleKey;
        this.maxBlockSize = maxBlockSize;
    }
}
