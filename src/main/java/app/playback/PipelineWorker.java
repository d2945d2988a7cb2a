/*
 * Runs one of an RTSP audio pipeline's two worker loops, chosen by mode. The decoder loop pulls
 * samples from the pipeline's deviceController, drops closed samples and Opus frames the
 * frameDropTracker marks due, feeds the rest to a MediaCodec or an Opus decoder and drains output
 * on every pass. The clock loop runs the playback loop, sleeping while the device has failed or is
 * waiting to retry. Both poll the pipeline's closed flag, and each ends by setting its own failure
 * flag and calling tryCompleteRelease.
 */
package app.playback;

import android.media.MediaCodec;

import com.pelvilia.receiver.player.rtspnative.codec.RtspAudioPipeline;

import player.legacy.LegacyPlayerUtils;

import java.nio.ByteBuffer;

/**
 * Mode 0 runs the decoder input loop; any other mode runs the playback clock loop.
 */
public final class PipelineWorker implements Runnable {
    public final int mode;
    public final RtspAudioPipeline pipeline;

    public PipelineWorker(RtspAudioPipeline pipeline, int mode) {
        this.mode = mode;
        this.pipeline = pipeline;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                RtspAudioPipeline pipe = pipeline;
                try {
                    android.os.Process.setThreadPriority(-7);
                } catch (Throwable ignored) {
                    // Raising the thread priority is best effort.
                }
                // A sample that the decoder could not take yet stays in pending and is retried on
                // the next pass instead of being dequeued again.
                CodecConfig pending = null;
                try {
                    while (!pipe.closed.get()) {
                        if (pipe.shouldSkipInput()) {
                            pending = null;
                        }
                        // A held sample that the deviceController no longer accepts is discarded.
                        if (!(pending == null || pipe.deviceController.isValidSample(pending))) {
                            pending = null;
                        }
                        long waitMicros;
                        // When lastErrorCode equals "audio/opus", the wait passed to dequeueSample
                        // comes from the frameDropTracker; otherwise it is a fixed 20.
                        if ("audio/opus".equals(pipe.lastErrorCode)) {
                            waitMicros = pipe.frameDropTracker.nextDelay(pipe.clockOffsetUs, System.nanoTime());
                        } else {
                            waitMicros = 20L;
                        }
                        if (pending == null) {
                            pending = pipe.deviceController.dequeueSample(waitMicros);
                        }
                        // The skip check is repeated after the wait, because a skip may have been
                        // requested while dequeueSample was waiting.
                        if (pipe.shouldSkipInput()) {
                            pending = null;
                            continue;
                        }
                        if (pending == null) {
                            // A second dequeue with no wait runs if the first returned nothing.
                            pending = pipe.deviceController.dequeueSample(0L);
                        }
                        if (pending != null) {
                            // Only an Opus frame that is not active, not PPS-only and has the
                            // width and height matching the decoder's current sample rate and
                            // channel count may be dropped, and only when the tracker says it is
                            // due; closed samples are always dropped, and both cases count in
                            // driftState.dropped.
                            boolean droppable = "audio/opus".equals(pending.profile)
                                    && !pending.active
                                    && !pending.isPpsOnly()
                                    && pending.width == pipe.decoderSampleRate
                                    && pending.height == pipe.channelCount;
                            if (pending.closed || (droppable && pipe.frameDropTracker.isDue(pipe.clockOffsetUs, pending.durationUs))) {
                                pipe.driftState.dropped++;
                                pending = null;
                                continue;
                            }
                            pipe.configureDecoder(pending);
                            // Keyframe handling runs at most once per sample, because seenKeyframe
                            // stays set while the sample is kept for a retry.
                            if (pending.active && !pending.seenKeyframe) {
                                pipe.handleKeyframe(pending);
                                pending.seenKeyframe = true;
                            }
                            // A result of 1 means the sample was accepted and 2 means not now, so
                            // the sample is kept; any other value throws. A missing codec or
                            // missing input buffers count as 2.
                            int writeResult;
                            if (pipe.opusDecoder == null) {
                                MediaCodec codec = pipe.codec;
                                ByteBuffer[] inputBuffers = pipe.inputBuffers;
                                if (codec != null && inputBuffers != null) {
                                    writeResult = LegacyPlayerUtils.queueInputSample(new CodecGateway(codec, inputBuffers), pending, 10000L, 0);
                                } else {
                                    writeResult = 2;
                                }
                            } else {
                                writeResult = pipe.decodeOpusPacket(pending);
                            }
                            // After success the frame is queued, the sample released, an Opus send
                            // recorded with the tracker, and codecOutputBytes increased by one for
                            // the sample.
                            if (writeResult == 1) {
                                pipe.queueAacFrame(pending);
                                pipe.deviceController.releaseSyncSample(pending);
                                if ("audio/opus".equals(pending.profile)) {
                                    pipe.frameDropTracker.markSent(pipe.clockOffsetUs, pending.durationUs);
                                }
                                pipe.codecOutputBytes.incrementAndGet();
                                pending = null;
                            } else if (writeResult != 2) {
                                throw new IllegalStateException("Audio access unit exceeds decoder input capacity");
                            }
                        } else {
                            // With no sample to write, the Opus path still gets a chance to
                            // decode.
                            pipe.decodeOpusFrame();
                        }
                        pipe.drainOutputBuffers();
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so code above this thread can still see it.
                    Thread.currentThread().interrupt();
                } catch (Throwable failure) {
                    // Failures are reported only while the pipeline is still open.
                    if (!pipe.closed.get()) {
                        pipe.reportFailure("NATIVE_RTSP_AUDIO_PIPELINE_FAILED", failure);
                    }
                } finally {
                    // cancelled is set first so that the clock loop, which checks it, stops too.
                    // Both loops set their own flag before calling tryCompleteRelease.
                    pipe.cancelled.set(true);
                    pipe.frameQueue.clear();
                    pipe.decoderThread.interrupt();
                    pipe.releaseCodec();
                    pipe.codecThreadFailed.set(true);
                    pipe.tryCompleteRelease();
                }
                return;
            }
            default: {
                RtspAudioPipeline pipe = pipeline;
                try {
                    // Ends when the pipeline closes, when the decoder loop sets cancelled, or when
                    // runPlaybackLoop returns false.
                    while (!pipe.closed.get() && !pipe.cancelled.get()) {
                        PlaybackStateTracker buffer = pipe.clockState;
                        long nowMs = RtspAudioPipeline.nowMs();
                        // Sleeps in 20 ms steps while the device has failed or its recovery retry
                        // time is still ahead.
                        if (buffer.failed || nowMs < buffer.retryAtMs) {
                            Thread.sleep(20L);
                        } else if (!pipe.runPlaybackLoop()) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    pipe.deviceThreadFailed.set(true);
                    pipe.tryCompleteRelease();
                }
                return;
            }
        }
    }
}
