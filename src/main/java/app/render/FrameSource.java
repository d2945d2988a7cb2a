package app.render;

import app.castplayer.TextureInfo;

/**
 * One stage of the frame-processing chain: it takes input textures, hands its output textures to
 * the next stage, and is driven on the frame processor's thread.
 */
public interface FrameSource {

    /** Takes one input texture, shown at the given time (microseconds). */
    void queueInputFrame(TextureInfo texture, long presentationTimeUs);

    /** The next stage is done with an output texture, which may be reused now. */
    void releaseOutputFrame(TextureInfo texture);

    /** No more input follows for the current stream. */
    void signalEndOfCurrentInputStream();

    /** Drops all frames in flight, e.g. after a seek. */
    void flush();
}
