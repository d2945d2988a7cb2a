/*
 * Drives an Android MediaCodec H.264 decoder that renders onto a Surface and paces both its input
 * and its output. configure() creates and starts the codec, resets the shared PlayoutPacer and
 * binds the renderer to a new generation. queueInput() is the feeding path: it copies one access
 * unit into a codec input buffer, sleeping first when the pacer asks for it. outputLoop() blocks
 * until retired, asks the pacer to plan each decoded buffer, then renders or drops it and signals
 * the renderer. The two paths share the pacer, the retired flag and the failure field, so an
 * output-side error is rethrown by queueInput() through checkHealthy().
 */
package com.pelvilia.receiver.airplay;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

public final class AvcDecoderSession implements AutoCloseable {
    public final AtomicLong droppedFrames;
    /**
     * Held by outputLoop() for each dequeue-and-release step and by close(), so the codec is not
     * released in the middle of one of those steps.
     */
    public final Object lock = new Object();
    public final ClockSampleHolder holder;
    public final PlayoutPacer pacer = new PlayoutPacer();
    public final String tag;
    public volatile MediaCodec codec;
    public ByteBuffer[] inputBuffers;
    // True once the codec has been started, so releaseCodec() stops only a started codec.
    public boolean codecStarted;
    public final ClockSampleHolder context;
    public volatile boolean suspended;
    public volatile boolean retired;
    /**
     * Incremented by each configure(), so the first codec is generation 1; a renderer is signalled
     * only while its presentationTime equals this value, which leaves renderers bound to an older
     * codec out.
     */
    public volatile long generation;
    public volatile String status = "reference codec pending";
    /**
     * Written only by outputLoop() when it ends on an error; checkHealthy() rethrows it as the
     * cause.
     */
    public volatile Throwable failure;
    /**
     * Output dequeue timeout in microseconds: 30_000 right after a decoded buffer, and 0 after a
     * miss, a format or buffer change, or end of stream.
     */
    public long dequeueTimeout;

    public AvcDecoderSession(
        ClockSampleHolder context,
        AtomicLong droppedFrames,
        ClockSampleHolder holder,
        String tag) {
        this.context = context;
        this.droppedFrames = droppedFrames;
        this.holder = holder;
        this.tag = tag;
    }

    public void checkHealthy() {
        if (failure != null) {
            throw new IllegalStateException("reference decoder failed", failure);
        }
        if (retired) {
            throw new IllegalStateException("reference decoder retired");
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            releaseCodec();
        }
    }

    // Stops the codec if it was started, releases it and drops every reference to it.
    // A failing stop() is ignored so the release still happens.
    public void releaseCodec() {
        // The fields are snapshotted and cleared first, so outputLoop(), which tests codec for
        // null, stops touching the codec before stop() and release() run.
        MediaCodec local = codec;
        boolean started = codecStarted;
        codec = null;
        inputBuffers = null;
        codecStarted = false;
        if (local == null) return;
        if (started) {
            try {
                local.stop();
            } catch (RuntimeException ignored) {
            }
        }
        local.release();
    }

    public void outputLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (!retired) {
                if (suspended || codec == null) {
                    sleepMicros(5);
                    continue;
                }
                synchronized (lock) {
                    // Re-checked under the lock because close() or a suspend can happen between
                    // the unlocked check and acquiring the lock.
                    if (retired || suspended || codec == null) continue;
                    int output = codec.dequeueOutputBuffer(info, dequeueTimeout);
                    if (output == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        dequeueTimeout = 0;
                        sleepMicros(5);
                        continue;
                    }
                    if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                        || output == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        dequeueTimeout = 0;
                        continue;
                    }
                    if (output < 0) {
                        throw new IllegalStateException("reference output index " + output);
                    }
                    dequeueTimeout = 30_000;
                    // Neither codec config nor end of stream.
                    boolean reference = (info.flags & 6) == 0;
                    long frames = ((ReferenceVideoDecoder) context.sample)
                        .owner.handle;
                    int queued = frames <= 0 ? 0 : NativeAirPlay.referenceVideoDepth(frames);
                    // The returned FrameGate carries the release delay in microseconds in its
                    // generation field, and its armed flag decides whether the buffer is rendered.
                    FrameGate grant = pacer.plan(info.presentationTimeUs,
                        System.currentTimeMillis() * 1000L,
                        queued);
                    // Hold the release for the planned delay.
                    sleepMicros(grant.generation / 1000);
                    boolean render = grant.armed && !retired;
                    // Runs for every output frame: a rendered frame becomes the timing reference
                    // for the next delay, and a dropped one sets suppressed so the pacer cannot
                    // drop the following frame too.
                    pacer.noteKeyFrame(info.presentationTimeUs,
                        System.currentTimeMillis() * 1000L,
                        render);
                    codec.releaseOutputBuffer(output, render);
                    if (reference && render && !retired) {
                        ClockSampleHolder owner = holder;
                        long sourceGeneration = generation;
                        long signalled = System.nanoTime();
                        VideoRenderer target =
                            ((ReferenceVideoDecoder) owner.sample).output;
                        // Only a renderer still bound to this codec generation is told about the
                        // frame, and it receives the nanoTime taken just after the release.
                        if (target != null && sourceGeneration
                            == target.presentationTime) {
                            target.decodeTime = sourceGeneration;
                            target.onSeek(sourceGeneration, signalled);
                        }
                    }
                    if (!grant.armed) {
                        droppedFrames.incrementAndGet();
                    }
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        dequeueTimeout = 0;
                    }
                }
            }
        } catch (Exception | LinkageError error) {
            if (!retired) failure = error;
        }
    }

    public void configure(
        Surface surface,
        int width,
        int height,
        byte[] parameterSet,
        byte[] picture) throws IOException {
        codec = MediaCodec.createDecoderByType("video/avc");
        MediaFormat format = MediaFormat.createVideoFormat(
            "video/avc",
            width,
            height);
        // csd-0 holds parameterSet followed directly by picture; flip() sets position 0 and the
        // limit to their combined length, so the whole concatenation is read.
        ByteBuffer csd = ByteBuffer.allocate(
            parameterSet.length + picture.length);
        ((Buffer) csd.put(parameterSet).put(picture)).flip();
        format.setByteBuffer("csd-0", csd);
        format.setInteger("4k-osd", 0);
        codec.configure(format, surface, null, 0);
        codec.setVideoScalingMode(
            MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        codec.start();
        codecStarted = true;
        inputBuffers = codec.getInputBuffers();
        // Restores each pacer field to its initial value under the pacer's own monitor, which its
        // synchronized methods also use. As a result, a reconfigured codec gets no input delay for
        // its first six frames and no drop or output delay for its first six plans.
        synchronized (pacer) {
            pacer.repeatCount = 0;
            pacer.framesSinceAnchor = 0;
            pacer.updateCount = 0;
            pacer.sampleCount = 0;
            pacer.keyTimestampMs = -1;
            pacer.keyArrivalMs = -1;
            pacer.keyOffsetMs = -1;
            pacer.lastTimestampMs = -1;
            pacer.lastArrivalMs = -1;
            pacer.lastPts = -1;
            pacer.anchorPts = -1;
            pacer.depthHint = -1;
            pacer.suppressed = false;
        }
        dequeueTimeout = 0;
        generation += 1;
        // Bind the renderer to the new codec generation.
        {
            ClockSampleHolder owner = holder;
            long newSessionGeneration = generation;
            VideoRenderer target = ((ReferenceVideoDecoder) owner.sample)
                .output;
            if (target != null) {
                target.presentationTime = newSessionGeneration;
                target.decodeTime = 0;
                target.onStart();
            }
        }
        status = codec.getName() + " " + width + "x" + height + " reference-" + tag;
    }

    /**
     * Parks for the argument times 1_000_000 ns, so the value acts as milliseconds: sleepMicros(5)
     * parks 5 ms, and callers divide microsecond delays by 1000 first. Nothing happens when the
     * session is retired or the value is not positive.
     */
    public void sleepMicros(long micros) {
        if (micros <= 0 || retired) return;
        LockSupport.parkNanos(micros * 1_000_000L);
    }

    public void queueInput(long pts, ByteBuffer payload, int flags) {
        while (!retired) {
            checkHealthy();
            int input = codec.dequeueInputBuffer(30_000);
            if (input >= 0) {
                ByteBuffer output = inputBuffers[input];
                ((Buffer) output).clear();
                int count = payload == null ? 0 : payload.remaining();
                if (count > output.remaining()) {
                    throw new IllegalArgumentException("reference AVC input capacity");
                }
                if (payload != null) output.put(payload.duplicate());
                // Pacing applies only to non-null payloads queued with flags 0; a buffer with any
                // flag set, or an empty one, is queued at once.
                if (payload != null && flags == 0) {
                    long frames = ((ReferenceVideoDecoder) context.sample)
                        .owner.handle;
                    int queued = frames <= 0 ? 0 : NativeAirPlay.referenceVideoDepth(frames);
                    long sleepMicros;
                    PlayoutPacer owner = pacer;
                    long wallMicros = System.currentTimeMillis() * 1_000L;
                    // Delay the frame by how far its media time runs ahead of its arrival
                    // time relative to the previous input frame.
                    synchronized (owner) {
                        // No delay until six samples have been counted, the output side has
                        // planned at least once, and an earlier input frame has been anchored.
                        if (owner.sampleCount < 6 || owner.updateCount <= 0
                            || owner.lastTimestampMs < 0) {
                            sleepMicros = 0;
                        } else {
                            // Example: the previous input had pts 1000 ms and arrived at wall time
                            // 5000 ms; this one has pts 1033 ms at 5010 ms. That gives mediaDelta
                            // 33, timeDelta 10 and timed 23; with a queued depth of 3,
                            // computeDelay returns 23*6/10 = 13 ms as 13000, which is parked as
                            // 13.
                            long mediaDelta = pts / 1_000 - owner.lastTimestampMs;
                            long timeDelta = wallMicros / 1_000
                                - owner.lastArrivalMs;
                            long timed = Math.max(
                                0,
                                mediaDelta - timeDelta);
                            sleepMicros = PlayoutPacer.computeDelay(
                                timed,
                                queued,
                                owner.depthHint);
                        }
                        // Counted for every paced frame; markAnchor() takes a new anchor whenever
                        // this count reaches a multiple of 1800.
                        owner.sampleCount += 1;
                    }
                    sleepMicros(sleepMicros / 1000);
                    checkHealthy();
                    pacer.markAnchor(pts, System.currentTimeMillis() * 1_000L);
                }
                checkHealthy();
                codec.queueInputBuffer(
                    input,
                    0,
                    count,
                    pts,
                    flags);
                return;
            }
            if (input != MediaCodec.INFO_TRY_AGAIN_LATER) {
                throw new IllegalStateException(
                    AirPlayStatusCodes.describe(input, "reference input index "));
            }
            sleepMicros(5);
        }
        // Reached only when retired is set before a buffer could be queued.
        throw new IllegalStateException("reference input stopped");
    }
}
