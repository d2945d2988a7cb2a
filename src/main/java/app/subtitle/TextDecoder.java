package app.subtitle;

/** A subtitle decoder with one input buffer and a pool of output buffers (ExoPlayer-style). */
public interface TextDecoder {
    void setPosition(long positionUs);

    /** Hands an input buffer (or null when none is free) to the caller to fill. */
    Object dequeueInput();

    void queueInput(TextInputBuffer input);

    /** The next decoded output, or null when none is ready. */
    TextOutputBuffer dequeueOutput();

    void flush();

    void release();
}
