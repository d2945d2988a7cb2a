package app.playback;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;

import app.codec.FrameRenderSink;
import app.crypto.CryptoSample;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Picked by constructor: a MediaCodec used as a CodecChannel (its input buffers cached below API 21),
 * or a per-operation record of slow codec calls that {@link #summarize} reports. Two further roles
 * serve the RTSP audio pipeline: {@link #COUNTERS}, the process-wide lease of the one AAC decoder
 * (target = the owning pipeline, state = its MediaCodec, guarded by the monitor), and a sequence
 * registry whose target/state/timeline are AtomicLong maxima.
 */
public final class CodecGateway implements CodecChannel {

    /** The codec operations whose slow calls are recorded, by index. */
    public static final String[] OPERATION_NAMES = {"dequeueInput", "queueInput", "dequeueOutput", "releaseOutput", "flush", "stop", "release"};

    public final MediaCodec codec;

    public final ByteBuffer[] inputBuffers;

    public final String[] operations;

    /** Per operation: slow calls, the longest in ms, and when the last one ended. */
    public final long[] slowCounts;
    public final long[] maxDurationsMs;
    public final long[] lastAtMs;

    public CodecGateway(MediaCodec codec, ByteBuffer[] inputBuffers) {
        this.codec = codec;
        this.inputBuffers = inputBuffers;
        this.operations = null;
        this.slowCounts = null;
        this.maxDurationsMs = null;
        this.lastAtMs = null;
    }

    /** The AAC decoder lease shared by every RTSP audio pipeline. */
    public static final CodecGateway COUNTERS = new CodecGateway((Object) null, null, null);

    /** Lease: the owner and its codec. Registry: three AtomicLong maxima. */
    public Object target;
    public Object state;
    public Object timeline;

    public CodecGateway(Object target, Object state, Object timeline) {
        this.codec = null;
        this.inputBuffers = null;
        this.operations = null;
        this.slowCounts = null;
        this.maxDurationsMs = null;
        this.lastAtMs = null;
        this.target = target;
        this.state = state;
        this.timeline = timeline;
    }

    /** Records the codec of the lease holder; ignored for any other owner. */
    public synchronized void attachCodec(Object owner, MediaCodec leased) {
        if (target == owner) {
            state = leased;
        }
    }

    /** Ends the lease of owner; a lease held by another owner is left alone. */
    public synchronized void releaseLease(Object owner) {
        if (target == owner) {
            target = null;
            state = null;
        }
    }

    public CodecGateway(String[] operations) {
        this.codec = null;
        this.inputBuffers = null;
        this.operations = operations;
        this.slowCounts = new long[operations.length];
        this.maxDurationsMs = new long[operations.length];
        this.lastAtMs = new long[operations.length];
    }

    @Override
    public int dequeueInput(long timeoutUs) {
        return codec.dequeueInputBuffer(timeoutUs);
    }

    @Override
    public int dequeueInputIndex() {
        return codec.dequeueInputBuffer(0L);
    }

    @Override
    public ByteBuffer getInputBufferAt(int index) {
        return android.os.Build.VERSION.SDK_INT >= 21 ? codec.getInputBuffer(index) : inputBuffers[index];
    }

    @Override
    public ByteBuffer getInputBuffer2(int index) {
        return inputBuffers != null && index >= 0 && index < inputBuffers.length ? inputBuffers[index] : null;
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
    public int dequeueOutput(MediaCodec.BufferInfo bufferInfo) {
        return codec.dequeueOutputBuffer(bufferInfo, 0L);
    }

    @Override
    public ByteBuffer getOutputBuffer2(int index) {
        return codec.getOutputBuffer(index);
    }

    @Override
    public MediaFormat getOutputFormat2() {
        return codec.getOutputFormat();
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
        codec.setOnFrameRenderedListener((mediaCodec, presentationTimeUs, nanoTime) ->
                listener.onFrameRendered(this, presentationTimeUs, nanoTime), handler);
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

    @Override
    public void flush() {
        codec.flush();
    }

    @Override
    public void release() {
        codec.release();
    }

    /** Records a call of operation that took from startMs to endMs. */
    public synchronized void recordSlowCall(int operation, long startMs, long endMs) {
        slowCounts[operation]++;
        maxDurationsMs[operation] = Math.max(maxDurationsMs[operation], Math.max(0L, endMs - startMs));
        lastAtMs[operation] = endMs;
    }

    /** "operation[count=..,maxMs=..,ageMs=..];..." for each operation with a slow call, or "none". */
    public synchronized String summarize(long nowMs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < operations.length; i++) {
            if (slowCounts[i] == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(operations[i]).append("[count=").append(slowCounts[i]).append(",maxMs=").append(maxDurationsMs[i])
                    .append(",ageMs=").append(Math.max(0L, nowMs - lastAtMs[i])).append(']');
        }
        return sb.length() == 0 ? "none" : sb.toString();
    }

    /** Moves value up to at least candidate. */
    public static void updateMax(AtomicLong value, long candidate) {
        long current;
        do {
            current = value.get();
            if (current >= candidate) {
                return;
            }
        } while (!value.compareAndSet(current, candidate));
    }

    public static void raiseMax(AtomicLong value, long candidate) {
        updateMax(value, candidate);
    }
}
