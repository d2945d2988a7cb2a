package app.render;

import app.castplayer.TextureInfo;

/** Hears from the stage that produces frames: an output frame is ready, or its stream ended. */
public interface ClockListener {

    /** An output texture is ready, to be shown at the given time (microseconds). */
    default void renderFrame(TextureInfo texture, long presentationTimeUs) {
    }

    /** The producing stage has no more output for the current stream. */
    default void pauseSession() {
    }
}
