package app.playback;

/** Raw 16-bit PCM admitted to a ChunkedLineParser: its layout and the time its first frame plays. */
public final class RawPcmSource {

    public final int sampleRate;

    public final int channelCount;

    public final long startTimeUs;

    public RawPcmSource(int sampleRate, int channelCount, long startTimeUs) {
        if (sampleRate <= 0 || channelCount <= 0) {
            throw new IllegalArgumentException("sampleRate and channelCount must be positive");
        }
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.startTimeUs = startTimeUs;
    }
}
