package app.playback;

/**
 * A bounded PCM time stretcher of interleaved 16-bit samples: each write must follow reads that
 * drained the output. Counts are in frames.
 */
public interface AebOutputStream {

    void write(short[] audioData, int frames);

    /** Frames ready to be read. */
    int available();

    /** Reads up to frames stretched frames; the number read. */
    int read(short[] buffer, int frames);

    /** Frames written and still inside the stretcher. */
    int pending();

    /** Drops what is held, so the next write starts afresh. */
    void pause();

    void setSpeed(float speed);

    void close();
}
