package app.codec;

import app.playback.CodecChannel;

/** Told when a codec has rendered an output frame. */
public interface FrameRenderSink {

    void onFrameRendered(CodecChannel codec, long presentationTimeUs, long nanoTime);
}
