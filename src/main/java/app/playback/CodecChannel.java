package app.playback;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;

import app.codec.FrameRenderSink;
import app.crypto.CryptoSample;

import java.nio.ByteBuffer;

/** A MediaCodec as the players use it: dequeue, fill and queue input; dequeue and release output. */
public interface CodecChannel {

    /** An input buffer index, waiting up to timeoutUs; -1 when none is free. */
    int dequeueInput(long timeoutUs);

    /** An input buffer index without waiting; -1 when none is free. */
    int dequeueInputIndex();

    ByteBuffer getInputBufferAt(int index);

    /** The cached input buffer at index, or null when the index is outside the cache. */
    ByteBuffer getInputBuffer2(int index);

    void queueInput(int index, int size, int flags, long presentationTimeUs);

    void queueSecureInput(int index, CryptoSample cryptoSample, long presentationTimeUs);

    int dequeueOutput(MediaCodec.BufferInfo bufferInfo);

    ByteBuffer getOutputBuffer2(int index);

    MediaFormat getOutputFormat2();

    void releaseOutput(int index, boolean render);

    void releaseOutputAt(int index, long renderTimeNs);

    void setOnFrameRenderedListener(FrameRenderSink listener, Handler handler);

    void setOutputSurface(Surface surface);

    void setParameters(Bundle parameters);

    void setVideoScalingMode(int scalingMode);

    void flush();

    void release();
}
