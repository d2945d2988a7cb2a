package app.effect;

/** One unit of frame-processing work for FrameProcessor; it may fail with any exception. */
public interface FrameTask {
    void run() throws Exception;
}
