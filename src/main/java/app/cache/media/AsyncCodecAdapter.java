package app.cache.media;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import app.codec.FrameRenderSink;
import app.crypto.CryptoSample;
import app.media.MediaResult;
import app.playback.CodecChannel;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * A MediaCodec run in asynchronous mode: the codec's callbacks arrive on the callback thread and
 * fill queues of free input buffers and ready output buffers, which the dequeue calls take from
 * without blocking. Input is queued straight to the codec from the caller's thread; the queueing
 * thread is only kept for its owner to quit with the adapter. A codec error is thrown by the next
 * dequeue call.
 */
public final class AsyncCodecAdapter implements CodecChannel, MediaResult {

    public final MediaCodec codec;

    public final HandlerThread callbackThread;

    public final HandlerThread queueingThread;

    /** Whether flush waits until the callback thread has seen it before the codec restarts. */
    public final boolean synchronizeCodec;

    private final Object lock = new Object();

    private final ArrayDeque<Integer> freeInputs = new ArrayDeque<>();

    private final ArrayDeque<Integer> readyOutputs = new ArrayDeque<>();

    private final ArrayDeque<MediaCodec.BufferInfo> readyOutputInfos = new ArrayDeque<>();

    /** New output formats, one per INFO_OUTPUT_FORMAT_CHANGED entry in readyOutputs, in order. */
    private final ArrayDeque<MediaFormat> pendingFormats = new ArrayDeque<>();

    private MediaFormat currentFormat;

    private IllegalStateException pendingError;

    /** Flushes not yet seen by the callback thread; callbacks from before them are dropped. */
    private long pendingFlushes;

    private boolean released;

    private Handler callbackHandler;

    public AsyncCodecAdapter(MediaCodec codec, HandlerThread callbackThread, HandlerThread queueingThread,
            boolean synchronizeCodec) {
        this.codec = codec;
        this.callbackThread = callbackThread;
        this.queueingThread = queueingThread;
        this.synchronizeCodec = synchronizeCodec;
    }

    /** Starts the callback thread, configures the codec in asynchronous mode and starts it. */
    public static void configure(AsyncCodecAdapter adapter, MediaFormat format, Surface surface, MediaCrypto crypto) {
        adapter.callbackThread.start();
        adapter.callbackHandler = new Handler(adapter.callbackThread.getLooper());
        adapter.codec.setCallback(adapter.new Callback(), adapter.callbackHandler);
        adapter.codec.configure(format, surface, crypto, 0);
        adapter.codec.start();
    }

    private final class Callback extends MediaCodec.Callback {
        @Override
        public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
            synchronized (lock) {
                if (pendingFlushes == 0) {
                    freeInputs.add(index);
                }
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
            synchronized (lock) {
                if (pendingFlushes == 0) {
                    readyOutputs.add(index);
                    readyOutputInfos.add(info);
                }
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat format) {
            synchronized (lock) {
                if (pendingFlushes == 0) {
                    readyOutputs.add(MediaCodec.INFO_OUTPUT_FORMAT_CHANGED);
                    readyOutputInfos.add(new MediaCodec.BufferInfo());
                    pendingFormats.add(format);
                }
            }
        }

        @Override
        public void onError(MediaCodec mediaCodec, MediaCodec.CodecException error) {
            synchronized (lock) {
                pendingError = error;
            }
        }
    }

    private void throwPendingError() {
        IllegalStateException error = pendingError;
        if (error != null) {
            pendingError = null;
            throw error;
        }
    }

    @Override
    public int dequeueInput(long timeoutUs) {
        return dequeueInputIndex();
    }

    @Override
    public int dequeueInputIndex() {
        synchronized (lock) {
            throwPendingError();
            if (pendingFlushes > 0) {
                return MediaCodec.INFO_TRY_AGAIN_LATER;
            }
            Integer index = freeInputs.poll();
            return index == null ? MediaCodec.INFO_TRY_AGAIN_LATER : index;
        }
    }

    @Override
    public int dequeueOutput(MediaCodec.BufferInfo bufferInfo) {
        synchronized (lock) {
            throwPendingError();
            if (pendingFlushes > 0) {
                return MediaCodec.INFO_TRY_AGAIN_LATER;
            }
            Integer index = readyOutputs.poll();
            if (index == null) {
                return MediaCodec.INFO_TRY_AGAIN_LATER;
            }
            MediaCodec.BufferInfo info = readyOutputInfos.poll();
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                currentFormat = pendingFormats.poll();
            } else {
                bufferInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
            }
            return index;
        }
    }

    @Override
    public ByteBuffer getInputBufferAt(int index) {
        return codec.getInputBuffer(index);
    }

    @Override
    public ByteBuffer getInputBuffer2(int index) {
        return codec.getInputBuffer(index);
    }

    @Override
    public void queueInput(int index, int size, int flags, long presentationTimeUs) {
        codec.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
    }

    @Override
    public void queueSecureInput(int index, CryptoSample cryptoSample, long presentationTimeUs) {
        codec.queueSecureInputBuffer(index, 0, cryptoSample.cryptoInfo, presentationTimeUs, 0);
    }

    @Override
    public ByteBuffer getOutputBuffer2(int index) {
        return codec.getOutputBuffer(index);
    }

    /** The format announced by the last INFO_OUTPUT_FORMAT_CHANGED that dequeueOutput returned. */
    @Override
    public MediaFormat getOutputFormat2() {
        synchronized (lock) {
            if (currentFormat == null) {
                throw new IllegalStateException("No output format yet");
            }
            return currentFormat;
        }
    }

    @Override
    public void releaseOutput(int index, boolean render) {
        codec.releaseOutputBuffer(index, render);
    }

    @Override
    public void releaseOutputAt(int index, long renderTimeNs) {
        codec.releaseOutputBuffer(index, renderTimeNs);
    }

    @Override
    public void setOnFrameRenderedListener(FrameRenderSink listener, Handler handler) {
        codec.setOnFrameRenderedListener(
                (mediaCodec, presentationTimeUs, nanoTime) -> listener.onFrameRendered(this, presentationTimeUs, nanoTime),
                handler);
    }

    @Override
    public void setOutputSurface(Surface surface) {
        codec.setOutputSurface(surface);
    }

    @Override
    public void setParameters(Bundle parameters) {
        codec.setParameters(parameters);
    }

    @Override
    public void setVideoScalingMode(int scalingMode) {
        codec.setVideoScalingMode(scalingMode);
    }

    /**
     * Drops every queued buffer index and flushes the codec. In asynchronous mode the codec must
     * be started again, which happens on the callback thread after callbacks from before the flush
     * are through; dequeue calls report "try again later" until then.
     */
    @Override
    public void flush() {
        synchronized (lock) {
            pendingFlushes++;
            freeInputs.clear();
            readyOutputs.clear();
            readyOutputInfos.clear();
            pendingFormats.clear();
        }
        codec.flush();
        Handler handler = callbackHandler;
        if (handler == null) {
            onFlushCompleted();
            return;
        }
        handler.post(this::onFlushCompleted);
    }

    private void onFlushCompleted() {
        synchronized (lock) {
            if (released) {
                return;
            }
            pendingFlushes--;
            if (pendingFlushes > 0) {
                return;
            }
        }
        try {
            codec.start();
        } catch (IllegalStateException e) {
            synchronized (lock) {
                pendingError = e;
            }
        }
    }

    /** Releases the codec and quits both threads. */
    @Override
    public void release() {
        synchronized (lock) {
            released = true;
        }
        try {
            codec.release();
        } finally {
            callbackThread.quit();
            queueingThread.quit();
        }
    }
}
