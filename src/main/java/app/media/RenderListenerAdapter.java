package app.media;

import android.media.MediaCodec;

import app.codec.FrameRenderSink;
import app.playback.CodecChannel;

/**
 * Hands MediaCodec's frame-rendered callbacks on to a FrameRenderSink, naming the codec channel
 * that wraps the MediaCodec (kind 1) instead of the raw codec.
 */
public final class RenderListenerAdapter implements MediaCodec.OnFrameRenderedListener {
    public final CodecChannel channel;
    public final FrameRenderSink sink;
    public final int kind;

    public RenderListenerAdapter(CodecChannel channel, FrameRenderSink sink, int kind) {
        this.channel = channel;
        this.sink = sink;
        this.kind = kind;
    }

    @Override
    public void onFrameRendered(MediaCodec codec, long presentationTimeUs, long nanoTime) {
        sink.onFrameRendered(channel, presentationTimeUs, nanoTime);
    }
}
