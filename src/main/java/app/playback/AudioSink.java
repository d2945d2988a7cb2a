package app.playback;

/**
 * A time-stretcher of interleaved 16-bit PCM: samples are written in, played out faster or slower
 * by {@link #setSpeed}, and read back. Counts are in frames (one sample per channel).
 */
public interface AudioSink {

    void start();

    void setSpeed(float speed);

    void writeSamples(short[] input, int frameCount);

    /** Reads up to frameCount stretched frames; the number read. */
    int readSamples(short[] destination, int frameCount);

    /** Frames written and not yet consumed. */
    int getInputFrames();

    /** Frames ready to be read. */
    int getPlaybackPosition();

    void close();
}
