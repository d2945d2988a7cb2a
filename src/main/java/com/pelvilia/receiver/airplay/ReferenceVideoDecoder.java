/*
 * Drives the reference video path. configure stores a single CodecFrame configuration under the
 * lock and wakes waiters, and decodeConfiguration rebuilds the AvcDecoderSession's codec for a
 * configuration while the renderer is suspended, with one retry. Requests from other threads are
 * posted through atomics (pendingFrame, pendingResize, flushRequested) and applied in one batch by
 * drainPending against the current output. notifyWaiters wakes both the Java monitor and the
 * native pipeline. close marks this object closed, stops the owner and retires the renderer.
 */
package com.pelvilia.receiver.airplay;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class ReferenceVideoDecoder implements AutoCloseable {
    public final ReferenceVideoSource owner;
    public final Object lock = new Object();
    public final AtomicReference<FrameInput> pendingFrame = new AtomicReference<>();
    public final AtomicReference<FrameInput> pendingResize = new AtomicReference<>();
    public final AtomicBoolean flushRequested = new AtomicBoolean();
    public final AtomicBoolean inputEnded = new AtomicBoolean();
    public final AtomicLong pendingTimestamp = new AtomicLong();
    /**
     * Each worker thread runs a PlayerWorker given this decoder and a different index, 0 or 1.
     */
    public final Thread decoderThread = new Thread(new PlayerWorker(this, 0), "AirPlay-reference-decoder");
    public final Thread inputThread = new Thread(new PlayerWorker(this, 1), "AirPlay-reference-input");
    public volatile boolean closed;
    public volatile CodecFrame configuration;
    public volatile CodecFrame currentConfiguration;
    public volatile AvcDecoderSession renderer;
    public long configuredAt;
    public long decodedAt;
    public volatile String statusText = "reference configuring";
    public volatile int decodeState = -1;
    public volatile Throwable failure;
    public volatile long lastRenderTime;
    public volatile boolean stopped;
    public volatile long lastFrameTime;
    // The last input pts fed to the codec; -1 before the first.
    public long lastInputPts = -1L;
    public final boolean direct;
    public volatile VideoRenderer output;
    // Bookkeeping of the session that drives this decoder: the last presented frame seen, the
    // frame count it reported, and the stream tag of the configuration.
    public long lastFrameId;
    public volatile long renderedFrames;
    public volatile long streamTag;

    public ReferenceVideoDecoder(ReferenceVideoSource owner, boolean direct) {
        this.direct = direct;
        this.owner = owner;
        // Only the decoder thread is started here; inputThread isn't started by this class.
        decoderThread.start();
    }

    /**
     * A direct decoder never reports ready.
     */
    public boolean isReady() {
        return !direct && !closed && !stopped && configuration != null;
    }

    public void configure(long timestamp, Surface surface, int width, int height,
            byte[] configuration, byte[] audioConfig) {
        // Accepts either orientation up to 1920x1080: the long side may be at most 1920 and the
        // short side at most 1080, so 1080x1920 passes but 1200x1200 fails.
        if (timestamp <= 0
                || surface == null
                || !surface.isValid()
                || width < 1
                || height < 1
                || Math.max(width, height) > 1920
                || Math.min(width, height) > 1080) {
            throw new IllegalArgumentException("reference initial configuration");
        }
        synchronized (lock) {
            checkFailure();
            // Only one configuration is accepted per instance.
            if (this.configuration != null) {
                throw new IllegalStateException("reference configuration must retain native FIFO order");
            }
            this.configuration = new CodecFrame(timestamp, surface, width, height,
                    configuration, audioConfig, null);
            lock.notifyAll();
        }
    }

    public void requestFlush() {
        flushRequested.set(true);
        notifyWaiters();
    }

    public void decodeConfiguration(CodecFrame generation)
            throws IOException, InterruptedException {
        if (closed) return;
        AvcDecoderSession decoder = renderer;
        Surface declaredSurface = output.getSurface();
        int declaredWidth = generation.width;
        int declaredHeight = generation.height;
        byte[] video = generation.prefix;
        byte[] audio = (byte[]) generation.payload;
        FrameSubmitter submit = new FrameSubmitter(this, generation);
        // The renderer stays suspended for the whole reconfiguration; the finally block clears the
        // flag even if configure throws.
        decoder.suspended = true;
        // The output of the renderer's owning decoder has its timing reset to 0 and is restarted
        // before the codec is rebuilt.
        VideoRenderer previous = ((ReferenceVideoDecoder) decoder.context.sample).output;
        if (previous != null) {
            previous.decodeTime = 0;
            previous.presentationTime = 0;
            previous.onStart();
        }
        try {
            synchronized (decoder.lock) {
                decoder.releaseCodec();
                // Retry once after a short back-off if the codec rejects the configuration.
                for (int attempt = 0; attempt < 2 && !decoder.retired; attempt++) {
                    try {
                        decoder.configure(declaredSurface, declaredWidth, declaredHeight, video, audio);
                        break;
                    } catch (IOException | RuntimeException e) {
                        decoder.releaseCodec();
                        if (attempt != 0 || decoder.retired) throw e;
                        for (int retry = 0; retry < 20 && !decoder.retired; retry++)
                            decoder.sleepMicros(25L);
                    }
                }
                // A frame is submitted only for a configuration no wider than it is tall.
                if (!decoder.retired && declaredWidth <= declaredHeight) {
                    submit.submitFrame();
                }
            }
        } finally {
            decoder.suspended = false;
        }
        statusText = renderer.status;
    }

    public void drainPending() {
        FrameInput frame = pendingFrame.getAndSet(null);
        FrameInput resize = pendingResize.getAndSet(null);
        boolean flush = flushRequested.getAndSet(false);
        VideoRenderer videoOutput = output;
        CodecFrame active = currentConfiguration;
        // Without an active output, keep the resize request for later.
        if (videoOutput == null || active == null || closed) {
            if (resize != null) {
                AtomicReference<FrameInput> slot = pendingResize;
                // The resize is put back unless another thread already stored a newer one; the
                // loop ends on a successful CAS or a non-null slot.
                while (!slot.compareAndSet(null, resize) && slot.get() == null) {}
            }
            return;
        }
        // A pending frame is rendered only if it belongs to the active configuration's pts.
        if (frame != null && frame.timestamp == active.ptsUs)
            videoOutput.render(frame.timestamp, frame.width, frame.height);
        if (flush) videoOutput.stop();
        if (resize != null) videoOutput.configure(resize.width, resize.height);
    }

    public void checkFailure() {
        if (failure != null)
            throw new IllegalStateException("reference video failed", failure);
        if (stopped && !closed)
            throw new IllegalStateException("reference video stopped");
        AvcDecoderSession decoder = renderer;
        if (decoder != null && !closed) decoder.checkHealthy();
    }

    public void notifyWaiters() {
        synchronized (lock) {
            lock.notifyAll();
        }
        // The native wake is skipped while the owner has no positive pipeline handle.
        long pipeline = owner.handle;
        if (pipeline > 0) NativeAirPlay.referenceVideoWake(pipeline);
    }

    public VideoRenderer createOutput(Surface declaredSurface)
            throws InterruptedException, ExecutionException {
        if (direct) return new DirectSurfaceOutput(declaredSurface);
        // Other outputs are created on the main looper.
        FutureTask task = new FutureTask<>(new IdentityLoader(0, declaredSurface));
        // On the main thread the task runs inline, since posting it and then blocking in get would
        // wait on the same looper forever.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else if (!new Handler(Looper.getMainLooper()).post(task)) {
            throw new IllegalStateException("reference main unavailable");
        }
        return (VideoRenderer) task.get();
    }

    public boolean isCurrent(long timestamp) {
        CodecFrame active = currentConfiguration;
        // Current only when the active configuration is the same object as the stored one and its
        // pts matches.
        return !closed && active != null && active == configuration
                && active.ptsUs == timestamp;
    }

    @Override
    public void close() {
        closed = true;
        owner.stop();
        AvcDecoderSession decoder = renderer;
        if (decoder != null) decoder.retired = true;
        notifyWaiters();
    }
}
