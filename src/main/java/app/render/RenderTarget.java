package app.render;

import app.castplayer.TextureInfo;

/** Hears from the stage that consumes frames: it has room, it finished with a frame, it flushed. */
public interface RenderTarget {

    /** The consuming stage can take one more input frame. */
    default void resumeSession() {
    }

    /** The consuming stage is done with this input texture. */
    default void queueFrame(TextureInfo texture) {
    }

    /** The consuming stage flushed its input. */
    default void startPlayback() {
    }
}
