package app.task;

/** A video renderer drawing to a texture; released when playback ends. */
public interface TextureVideoRenderer {
    void release();
}
