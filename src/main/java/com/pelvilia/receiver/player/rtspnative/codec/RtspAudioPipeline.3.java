package com.pelvilia.receiver.player.rtspnative.codec;

import playback.AnchorGate;
import app.playback.AudioBufferQueue;
import playback.AudioSessionConfig;
import playback.DriftMonitor;
import playback.FormatInfo;
import playback.FrameQueue;
import playback.HandoffResult;
import playback.JavaTimeStretcher;
import playback.NativeTimeStretcher;
import playback.OutputLatencyTracker;
import app.playback.PooledBuffer;
import playback.RateController;
import playback.SonicStretchStage;
import playback.StagedBlock;
import playback.StagedOutput;
import playback.StretchResults;
import playback.StretchStats;
import app.playback.StretchStream;
import playback.StretchTimeline;
import app.playback.TimeSegment;
import playback.TimeStretcher;
import playback.TrackClock;

import app.runtime.control.RuntimeCommand;
import listener.PlaybackListener;
import android.media.AudioTrack;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.audio.sonic.NativeSonicBridge;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class RtspAudioPipeline {
    public volatile int sinkState;
    public volatile int sinkGeneration;
    /**
     * Physical output frame count; it only grows when a track write is committed to the stretch
     * timeline.
     */
    public long framesWritten;
    public FormatInfo format;
    public int consumedBytes;
    public boolean needsRetry;
    public long anchorPosition;
    public volatile boolean sessionIsPlaying;
    public long lastAnchorUs;
    public short lastSampleLeft;
    public short lastSampleRight;
    /**
     * When false, crossfades start from zero instead of lastSampleLeft and lastSampleRight.
     */
    public boolean hasLastSample;
    public long sessionStartUs;
    public volatile long lastProgressUs;
    public int dropCount;
    public long lastWriteNs;
    public boolean paused;
    public volatile int playbackRate;
    public final AudioSessionConfig config;
    public PlaybackListener listener;
    public final AtomicLong sequence;
    public final SonicStretchStage stretchStage;
    public final RateController rateController;
    public final AnchorGate anchorGate;
    public final StretchStats stretchStats;
    public volatile String codecName;
    public final FrameQueue frameQueue;
    public final OutputLatencyTracker latencyTracker;
    public final AtomicBoolean stopRequested;
    public final AtomicBoolean flushRequested;
    public final FrameQueue pendingQueue;
    public final AtomicBoolean muted;
    public final AtomicBoolean draining;
    public final AtomicBoolean firstFrameReported;
    public final AtomicLong totalBytes;
    public final AtomicLong droppedBytes;
    public final ArrayDeque pendingBuffers;
    public volatile String mimeType;
    public volatile String lastError;
    public final AtomicLong writeCount;
    public final AtomicLong bytesWritten;
    public final AtomicLong unwrappedPositionUs;
    public final AtomicLong timestampCount;
    public final AtomicLong underrunCount;
    public final AtomicLong overrunCount;
    public final AtomicLong discontinuityCount;
    public final AtomicLong flushCount;
    public final AtomicLong lateFrameCount;
    public final AtomicLong earlyFrameCount;
    public final AtomicLong writeFailures;
    public final AtomicLong errorCount;
    public final DriftMonitor driftMonitor;
    public volatile int lastWriteResult;
    public final AtomicLong lastDelayNs;
    public final AtomicLong progressPositionUs;
    public final AudioBufferQueue syncQueue;
    public volatile long lastPositionUpdateNs;
    public long stallStartUs;
    public long stallFrames;
    public long lastStallCheckNs;
    public final RuntimeCommand audioClock;
    public final boolean lowLatencyEnabled;
    public final TrackClock clock;

    /**
     * Returns false when the chunk was not taken at all: a null track, an offset outside the
     * buffer, or refused stretch entry. Otherwise returns true, and consumedBytes says how many
     * bytes from offset were used, 0 meaning call again with the same offset. needsRetry is set
     * only when a staged-tail handoff finds no input left after output has been written. leadUs,
     * latencyUs, budgetUs and slackUs are microseconds; nowMs is milliseconds, and Long.MIN_VALUE
     * marks an unknown latency.
     */
    public final boolean writeChunk(AudioTrack track, PooledBuffer buffer, int offset, long leadUs, long latencyUs,
            long nowMs, long budgetUs, long slackUs)
            throws InterruptedException {
        // Both outputs are cleared on every call, so a caller never sees values left from a
        // previous chunk.
        consumedBytes = 0;
        needsRetry = false;
        if (track != null && offset >= 0 && offset <= buffer.length) {
            // Enters the time-stretch state on the first chunk once every precondition holds.
            enterStretch: {
                // Stage state 1 is the idle state; entry is only attempted from there. Any
                // rejection returns false and leaves the stage untouched, except rejection 10,
                // which resets it.
                if (this.stretchStage.state == 1) {
                    // Entry is refused with rejection 8 while earlier track writes have failed or
                    // the sync queue still holds entries.
                    if (this.writeFailures.get() <= 0L && ((ArrayDeque) syncQueue.queue).isEmpty()) {
                        boolean lowLatency = lowLatencyEnabled;
                        OutputLatencyTracker tracker = this.latencyTracker;
                        int rejection;
                        if (!lowLatency) {
                            rejection = 1;
                        } else if (tracker != null) {
                            if (buffer.generation <= 0L) {
                                rejection = 3;
                            } else {
                                int sampleRate = buffer.sampleRate;
                                if (sampleRate == 48000) {
                                    int channels = buffer.channels;
                                    if (channels == 1 || channels == 2) {
                                        if (latencyUs == Long.MIN_VALUE) {
                                            rejection = 4;
                                        } else if (latencyUs < 80000L || latencyUs >= 180000L) {
                                            rejection = 5;
                                        } else if (leadUs < 60000L) {
                                            rejection = 6;
                                        } else {
                                            int frameBytes = channels * 2;
                                            if (offset >= 0) {
                                                int length = buffer.length;
                                                if (offset <= length && offset % frameBytes == 0) {
                                                    // Only whole frames count. For example, stereo at 4
                                                    // bytes per frame with length 3840 and offset 1920
                                                    // leaves 480 frames.
                                                    long remainingFrames = (length - offset) / frameBytes;
                                                    long startUs = addFramesToTimestamp(buffer.ptsUs, offset / frameBytes, sampleRate);
                                                    // The tracker must project at least 60 ms of lead
                                                    // for the remaining frames before stretching can
                                                    // begin.
                                                    if (tracker.projectedLeadUs(buffer.generation, startUs, remainingFrames, buffer.sampleRate, buffer.channels) >= 60000L) {
                                                        rejection = 0;
                                                    } else {
                                                        rejection = 7;
                                                    }
                                                } else {
                                                    rejection = 2;
                                                }
                                            } else {
                                                rejection = 2;
                                            }
                                        }
                                    } else {
                                        rejection = 2;
                                    }
                                } else {
                                    rejection = 2;
                                }
                            }
                        } else {
                            rejection = 2;
                        }
                        if (rejection != 0) {
                            this.stretchStats.recordEnterRejection(rejection);
                            return false;
                        }
                        int frameBytes = buffer.channels * 2;
                        long startUs = addFramesToTimestamp(buffer.ptsUs, offset / frameBytes, buffer.sampleRate);
                        // A start time that is stale against the last anchored timestamp is
                        // refused with rejection 9.
                        if (isStale(lastAnchorUs, startUs)) {
                            this.stretchStats.recordEnterRejection(9);
                            return false;
                        }
                        SonicStretchStage stage = this.stretchStage;
                        long generation = buffer.generation;
                        int sampleRate = buffer.sampleRate;
                        int channels = buffer.channels;
                        long firstFrame = framesWritten;
                        if (generation != Long.MIN_VALUE && sampleRate == 48000 && (channels == 1 || channels == 2) && firstFrame >= 0L && stage.state == 1) {
                            stage.channels = channels;
                            stage.generation = generation;
                            StretchStream stream = new StretchStream(channels);
                            stage.stream = stream;
                            if (generation == Long.MIN_VALUE || firstFrame < 0L) {
                                throw new IllegalArgumentException("invalid generation or physical output frame");
                            }
                            stream.generation = generation;
                            TimeStretcher previous = stream.stretcher;
                            if (previous != null) {
                                previous.close();
                            }
                            // The native stretcher is used when the bridge reports itself
                            // available; otherwise the Java stretcher is used.
                            boolean nativeAvailable = NativeSonicBridge.available;
                            int streamChannels = stream.channels;
                            stream.stretcher = nativeAvailable ? new NativeTimeStretcher(streamChannels) : new JavaTimeStretcher(streamChannels);
                            StretchTimeline timeline = stream.timeline;
                            if (generation == Long.MIN_VALUE || firstFrame < 0L) {
                                throw new IllegalArgumentException("invalid generation or first physical output frame");
                            }
                            timeline.generation = generation;
                            // A fresh token object makes every staged block created under an
                            // earlier timeline fail the identity check in the write path, even
                            // when the generation number matches.
                            timeline.token = new Object();
                            timeline.pendingSegments.clear();
                            timeline.segments.clear();
                            timeline.anchorUs = Long.MIN_VALUE;
                            timeline.consumedFrames = 0L;
                            timeline.producedFrames = 0L;
                            timeline.residualFrames = 0L;
                            // Start, written and limit frames all begin at the current physical
                            // frame count, which is what the write commit checks against.
                            timeline.startFrame = firstFrame;
                            timeline.writtenFrame = firstFrame;
                            timeline.limitFrame = firstFrame;
                            timeline.markPtsUs = Long.MIN_VALUE;
                            timeline.markFrame = Long.MIN_VALUE;
                            stream.offeredFrames = 0L;
                            stream.staged = null;
                            // Long.MAX_VALUE marks that no output has been written yet; the first
                            // committed write replaces it.
                            stage.firstWrittenFrame = Long.MAX_VALUE;
                            stage.sourceAnchorUs = Long.MIN_VALUE;
                            stage.emittedFrames = 0L;
                            stage.pendingFrames = 0L;
                            stage.headPtsUs = Long.MIN_VALUE;
                            stage.lastWrittenPtsUs = Long.MIN_VALUE;
                            stage.state = 2;
                            RateController controller = rateController;
                            // Entry only goes ahead when the latency calls for a rate other than
                            // 1000 and the controller is idle. Otherwise the freshly built stage,
                            // the gate and the controller are reset and rejection 10 is recorded.
                            int rate = RateController.rateForLatency(latencyUs);
                            if (rate != 1000) {
                                if (controller.state == 1) {
                                    controller.state = 2;
                                    controller.rate = rate;
                                    // A negative clock value is clamped to zero before the 120 ms
                                    // ramp window is computed.
                                    controller.rampEndMs = RateController.addMillis(controller.rampStartMs = Math.max(0L, nowMs), 120L);
                                    controller.rampProgress = 0L;
                                    controller.lastLatencyUs = Long.MIN_VALUE;
                                    controller.holdStartMs = -1L;
                                    controller.stableSinceMs = -1L;
                                    controller.stableConfirmed = false;
                                    this.anchorGate.pending = false;
                                    this.stretchStats.stretchEntries += 1L;
                                    long bufferedUs = this.stretchStage.bufferedUs();
                                    OutputLatencyTracker outputTracker = this.latencyTracker;
                                    long outputLatencyUs;
                                    synchronized (outputTracker) {
                                        outputLatencyUs = outputTracker.latencyUs;
                                    }
                                    anchorPosition = ptsForSample(buffer, offset, leadUs, bufferedUs, outputLatencyUs);
                                    // Entry falls through to the normal stretch path for this same
                                    // chunk.
                                    break enterStretch;
                                }
                            }
                        }
                        this.stretchStage.reset();
                        this.anchorGate.pending = false;
                        rateController.reset();
                        this.stretchStats.recordEnterRejection(10);
                        return false;
                    }
                    this.stretchStats.recordEnterRejection(8);
                    return false;
                }
            }
            // When the stage is not active, the rest of the buffer is marked consumed without
            // being written by this method.
            if (!this.stretchStage.isActive()) {
                consumedBytes = buffer.length - offset;
                recordDecodeResult(1, buffer.generation);
                return true;
            }
            // Latency at or above the 180 ms ceiling while stretching drops the rest of the buffer
            // and reports error 3.
            if (latencyUs >= 180000L) {
                consumedBytes = buffer.length - offset;
                handleError(3, buffer.generation);
                return true;
            }
            if (latencyUs != Long.MIN_VALUE) {
                RateController controller = rateController;
                // Stability is only timed while the controller is in state 3 and latency is in the
                // target band and below 80 ms. After 1000 ms of uninterrupted stability a new rate
                // ramp is allowed.
                if (controller.state == 3 && RateController.isInTargetBand(latencyUs) && nowMs >= 0L && controller.canAdjust(nowMs) && latencyUs < 80000L) {
                    if (controller.stableSinceMs < 0L) {
                        controller.stableSinceMs = nowMs;
                    }
                    if (nowMs - controller.stableSinceMs >= 1000L) {
                        controller.stableConfirmed = true;
                    }
                } else {
                    // Any other sample restarts the stability timer. Only a latency outside the
                    // target band withdraws an already confirmed stability.
                    controller.stableSinceMs = -1L;
                    if (!RateController.isInTargetBand(latencyUs)) {
                        controller.stableConfirmed = false;
                    }
                }
                int rate = RateController.rateForLatency(latencyUs);
                // A new ramp needs confirmed stability and a rate other than 1000. It lasts 120 ms
                // from the clamped current time and clears stability so the next ramp must be
                // earned again.
                if (controller.state == 3 && controller.stableConfirmed && rate != 1000 && nowMs >= 0L && controller.canAdjust(nowMs)) {
                    controller.state = 2;
                    controller.rate = rate;
                    controller.rampEndMs = RateController.addMillis(controller.rampStartMs = Math.max(0L, nowMs), 120L);
                    controller.rampProgress = 0L;
                    controller.stableSinceMs = -1L;
                    controller.stableConfirmed = false;
                }
            }
            int frameBytes = buffer.channels * 2;
            SonicStretchStage stage = this.stretchStage;
            StretchStream stream = stage.stream;
            int drainedFrames;
            if (stream != null) {
                drainedFrames = stream.availableFrames();
                if (drainedFrames > 0) {
                    StretchStream source = stage.stream;
                    short[] samples = stage.outputSamples;
                    int copiedFrames;
                    if (drainedFrames >= 0 && samples.length >= 0 && drainedFrames <= source.availableFrames()) {
                        // Frames are only copied here, not consumed. The staged offset moves after
                        // a committed track write, so the same frames are copied again on the next
                        // call if the write does not complete.
                        int sampleCount = source.channels * drainedFrames;
                        // If the staged output does not fit the scratch array, nothing is written
                        // this call.
                        if (sampleCount > samples.length) {
                            copiedFrames = 0;
                        } else {
                            if (sampleCount > 0) {
                                StagedOutput staged = source.staged;
                                System.arraycopy((short[]) staged.samples, staged.offset, samples, 0, sampleCount);
                            }
                            copiedFrames = drainedFrames;
                        }
                    } else {
                        copiedFrames = 0;
                    }
                    if (copiedFrames == drainedFrames) {
                        // Interleaved 16-bit samples to little-endian PCM bytes.
                        for (int frame = 0; frame < drainedFrames; frame++) {
                            int channel = 0;
                            while (true) {
                                int channelCount = stage.channels;
                                if (channel >= channelCount) {
                                    break;
                                }
                                int index = channelCount * frame + channel;
                                short sample = samples[index];
                                int byteIndex = index * 2;
                                byte[] bytes = stage.outputBytes;
                                bytes[byteIndex] = (byte) sample;
                                bytes[byteIndex + 1] = (byte) (sample >>> 8);
                                channel++;
                            }
                        }
                    } else {
                        drainedFrames = 0;
                    }
                } else {
                    drainedFrames = 0;
                }
            } else {
                drainedFrames = 0;
            }
            if (drainedFrames > 0) {
                long outputLatencyUs = this.latencyTracker.currentLatencyUs();
                long headPtsUs = this.stretchStage.headPtsUs;
                // Decision 2 waits for the computed time and returns with nothing consumed, so the
                // caller repeats the same offset.
                int decision = clock.commitDecision(headPtsUs, budgetUs, leadUs, slackUs);
                if (decision == 2) {
                    Thread.sleep(clock.commitWaitMs(headPtsUs, budgetUs, leadUs));
                    return true;
                }
                long samplePtsUs = ptsForSample(buffer, offset, leadUs, this.stretchStage.bufferedUs(), outputLatencyUs);
                long drainedUs = framesToDuration(buffer.sampleRate, drainedFrames);
                long bufferedUs = this.stretchStage.bufferedUs();
                long bufferedFrames = this.stretchStage.bufferedFrames();
                // The guard keeps bufferedFrames * 1000000 from overflowing a long; larger counts
                // become Long.MAX_VALUE, which clamps the backlog to zero. The frames are
                // converted at 48 kHz, the only rate allowed into stretch mode. For example, 4800
                // frames is 100000 µs.
                long backlogUs = Math.max(0L, bufferedUs - (bufferedFrames >= 0L && bufferedFrames <= 9223372036854L ? bufferedFrames * 1000000L / 48000L : Long.MAX_VALUE));
                long tailPtsUs = ptsForSample(buffer, offset, saturatingAdd(leadUs, drainedUs), backlogUs, outputLatencyUs);
                // Decision 3 tries to hand the staged tail off to a fresh unity-rate chunk taken
                // from this buffer. Any rejection drops the remainder with error 4.
                if (decision == 3) {
                    int length = buffer.length;
                    // With no input bytes left to hand off, the call asks for a retry if output
                    // has already been written. Before the first write it reports error 4 instead.
                    if (offset == length) {
                        this.stretchStats.tailWaits += 1L;
                        if (this.stretchStage.lastWrittenPtsUs != Long.MIN_VALUE) {
                            needsRetry = true;
                            return true;
                        }
                        handleError(4, buffer.generation);
                        return true;
                    }
                    int tailFrameBytes = buffer.channels * 2;
                    int remainingBytes = length - offset;
                    if (remainingBytes >= tailFrameBytes && remainingBytes % tailFrameBytes == 0) {
                        int remainingFrames = remainingBytes / tailFrameBytes;
                        // At most 480 frames are handled per step, which is 10 ms at the 48 kHz
                        // rate required for stretch mode.
                        int chunkFrames = Math.min(remainingFrames, 480);
                        if (!isInRange(samplePtsUs, saturatingAdd(leadUs, saturatingAdd(framesToDuration(buffer.sampleRate, chunkFrames), saturatingAdd(framesToDuration(buffer.sampleRate, remainingFrames - chunkFrames), outputLatencyUs))), anchorPosition)) {
                            this.stretchStats.recordHandoffRejection(9);
                        } else {
                            long chunkPtsUs = addFramesToTimestamp(buffer.ptsUs, offset / tailFrameBytes, buffer.sampleRate);
                            int handoffFrames = chunkFrames;
                            int handoffDecision;
                            // Status ordinals are mapped onto handoff rejection codes; ordinals 4
                            // and 8 both become 10. An ordinal outside 0 to 13 is treated as a
                            // programming error.
                            switch (AirPlayStatusCodes.ordinal(evaluateTransition(buffer, offset, handoffFrames, chunkPtsUs, leadUs, latencyUs, budgetUs, slackUs))) {
                                case 0:
                                    handoffDecision = 1;
                                    break;
                                case 1:
                                    handoffDecision = 3;
                                    break;
                                case 2:
                                    handoffDecision = 4;
                                    break;
                                case 3:
                                    handoffDecision = 5;
                                    break;
                                case 4:
                                case 8:
                                    handoffDecision = 10;
                                    break;
                                case 5:
                                    handoffDecision = 6;
                                    break;
                                case 6:
                                    handoffDecision = 7;
                                    break;
                                case 7:
                                    handoffDecision = 8;
                                    break;
                                case 9:
                                    handoffDecision = 12;
                                    break;
                                case 10:
                                    handoffDecision = 13;
                                    break;
                                case 11:
                                    handoffDecision = 14;
                                    break;
                                case 12:
                                    handoffDecision = 15;
                                    break;
                                case 13:
                                    handoffDecision = 16;
                                    break;
                                default:
                                    throw new IllegalArgumentException("unknown staged-tail handoff decision");
                            }
                            if (StretchResults.isProceed(handoffDecision)) {
                                // The handoff is preflighted before the crossfade rewrites the
                                // buffer bytes, so a refused handoff leaves the input untouched.
                                handoffDecision = this.stretchStage.preflightHandoff(buffer.generation, buffer.sampleRate, buffer.channels, framesWritten, buffer.data, offset, handoffFrames, chunkPtsUs);
                            }
                            if (StretchResults.isProceed(handoffDecision)) {
                                byte[] data = buffer.data;
                                int handoffBytes = handoffFrames * tailFrameBytes;
                                int channels = buffer.channels;
                                int sampleRate = buffer.sampleRate;
                                boolean hasLast = this.hasLastSample;
                                // The crossfade starts from the last written sample pair, or from
                                // zero when nothing has been written yet.
                                crossfadeFromLastSample(data, offset, handoffBytes, channels, sampleRate, hasLast ? lastSampleLeft : (short) 0, hasLast ? this.lastSampleRight : (short) 0);
                                SonicStretchStage handoffStage = this.stretchStage;
                                long generation = buffer.generation;
                                int handoffRate = buffer.sampleRate;
                                int handoffChannels = buffer.channels;
                                long physicalFrame = framesWritten;
                                byte[] source = buffer.data;
                                HandoffResult handoff;
                                // This second preflight runs on the crossfaded bytes. By now the
                                // buffer has been modified, so a failure here is raised as an
                                // exception rather than reported as a rejection.
                                if (!StretchResults.isProceed(handoffStage.preflightHandoff(generation, handoffRate, handoffChannels, physicalFrame, source, offset, handoffFrames, chunkPtsUs))) {
                                    handoff = null;
                                } else {
                                    int stagedFrames = handoffStage.stream.availableFrames();
                                    TimeStretcher stretcher = handoffStage.stream.stretcher;
                                    int queuedFrames;
                                    if (stretcher == null) {
                                        queuedFrames = 0;
                                    } else {
                                        queuedFrames = stretcher.queuedFrames();
                                    }
                                    for (int frame = 0; frame < handoffFrames; frame++) {
                                        int frameStart = handoffStage.channels * frame * 2 + offset;
                                        int channel = 0;
                                        while (true) {
                                            int channelCount = handoffStage.channels;
                                            if (channel >= channelCount) {
                                                break;
                                            }
                                            int byteIndex = channel * 2 + frameStart;
                                            int low = source[byteIndex] & 0xff;
                                            byte high = source[byteIndex + 1];
                                            handoffStage.inputSamples[channelCount * frame + channel] = (short) (high << 8 | low);
                                            channel++;
                                        }
                                    }
                                    StretchStream handoffStream = handoffStage.stream;
                                    long offeredBefore = handoffStream.offeredFrames;
                                    short[] inputSamples = handoffStage.inputSamples;
                                    // Classification 2 means the new chunk also needs the timeline
                                    // reanchored at its timestamp.
                                    int classification = handoffStream.classifyHandoff(generation, inputSamples, handoffFrames, chunkPtsUs);
                                    if (!StretchResults.isProceed(classification)) {
                                        throw new IllegalStateException("preflighted staged-tail handoff changed state");
                                    }
                                    long streamGeneration = handoffStream.generation;
                                    long discardedUs;
                                    // Preflight has already approved the discard, so any failure
                                    // from here on means state changed underneath and is raised as
                                    // an exception.
                                    if (generation == streamGeneration) {
                                        StagedOutput staged = handoffStream.staged;
                                        if (staged != null && handoffStream.stretcher != null) {
                                            StretchTimeline timeline = handoffStream.timeline;
                                            StagedBlock block = (StagedBlock) staged.block;
                                            long anchorUs = timeline.discardStaged(generation, block);
                                            if (anchorUs != Long.MIN_VALUE) {
                                                // Drop segments past the written frame and trim the one that straddles it.
                                                ArrayDeque segments;
                                                while (true) {
                                                    segments = timeline.segments;
                                                    if (segments.isEmpty() || ((TimeSegment) segments.peekLast()).startFrame < timeline.writtenFrame) {
                                                        break;
                                                    }
                                                    segments.removeLast();
                                                }
                                                if (!segments.isEmpty() && ((TimeSegment) segments.peekLast()).endFrame > timeline.writtenFrame) {
                                                    TimeSegment last = (TimeSegment) segments.removeLast();
                                                    long startFrame = last.startFrame;
                                                    long writtenFrame = timeline.writtenFrame;
                                                    long ptsUs = last.ptsUs;
                                                    long durationUs = last.durationUs;
                                                    long sourceFrames = last.sourceFrames;
                                                    int segmentRate = last.rate;
                                                    segments.addLast(new TimeSegment(segmentRate, startFrame, writtenFrame, ptsUs, durationUs, sourceFrames));
                                                }
                                                // The limit is pulled back to the written frame, so
                                                // nothing from the discarded block can advance the
                                                // timeline past what actually reached the track.
                                                timeline.limitFrame = timeline.writtenFrame;
                                                timeline.pendingSegments.clear();
                                                discardedUs = timeline.anchorUs = anchorUs;
                                                timeline.consumedFrames = 0L;
                                                timeline.producedFrames = 0L;
                                                timeline.residualFrames = 0L;
                                                block.discarded = true;
                                            } else {
                                                discardedUs = Long.MIN_VALUE;
                                            }
                                            if (discardedUs != Long.MIN_VALUE) {
                                                // The stretcher is flushed so that input queued at
                                                // the old rate cannot come out after the handoff
                                                // chunk.
                                                handoffStream.stretcher.flush();
                                                handoffStream.staged = null;
                                            }
                                        } else {
                                            discardedUs = Long.MIN_VALUE;
                                        }
                                    } else {
                                        discardedUs = Long.MIN_VALUE;
                                    }
                                    if (discardedUs == Long.MIN_VALUE) {
                                        throw new IllegalStateException("preflighted staged-tail discard changed state");
                                    }
                                    if (classification == 2) {
                                        StretchTimeline timeline = handoffStream.timeline;
                                        if (timeline.checkReanchor(generation, chunkPtsUs, handoffFrames) != 1) {
                                            throw new IllegalStateException("preflighted staged-tail reanchor changed state");
                                        }
                                        timeline.pendingSegments.clear();
                                        timeline.anchorUs = chunkPtsUs;
                                        timeline.consumedFrames = 0L;
                                        timeline.producedFrames = 0L;
                                        timeline.residualFrames = 0L;
                                    }
                                    // The handoff chunk is offered at rate 1000, so output resumes
                                    // at unity speed.
                                    if (!StretchResults.isAccepted(handoffStream.offer(generation, inputSamples, handoffFrames, chunkPtsUs, 1000))) {
                                        throw new IllegalStateException("preflighted staged-tail offer was rejected");
                                    }
                                    handoffStage.sourceAnchorUs = chunkPtsUs;
                                    handoffStage.emittedFrames = 0L;
                                    StretchStream current = handoffStage.stream;
                                    handoffStage.pendingFrames = current.offeredFrames - offeredBefore;
                                    if (current.availableFrames() > 0) {
                                        handoffStage.headPtsUs = handoffStage.ptsForOutputFrame(handoffStage.emittedFrames);
                                        handoffStage.emittedFrames += handoffStage.pendingFrames;
                                        handoffStage.pendingFrames = 0L;
                                    } else {
                                        handoffStage.headPtsUs = Long.MIN_VALUE;
                                    }
                                    // The staged and queued frame counts were taken before the
                                    // discard, so the statistics record how much output the
                                    // handoff threw away.
                                    handoff = new HandoffResult(stagedFrames, queuedFrames, false);
                                }
                                if (handoff == null) {
                                    throw new IllegalStateException("preflighted staged-tail handoff changed state");
                                }
                                // Only the handoff chunk is consumed; the caller supplies the rest
                                // of the buffer on later calls.
                                this.anchorGate.pending = true;
                                playbackRate = 1000;
                                consumedBytes = handoffBytes;
                                StretchStats stats = this.stretchStats;
                                int stagedCount = handoff.stagedFrames;
                                int queuedCount = handoff.queuedFrames;
                                stats.handoffs += 1L;
                                stats.handoffStagedFrames += (long) Math.max(0, stagedCount);
                                stats.handoffQueuedFrames += (long) Math.max(0, queuedCount);
                                return true;
                            }
                            this.stretchStats.recordHandoffRejection(handoffDecision);
                        }
                    } else {
                        this.stretchStats.recordHandoffRejection(16);
                    }
                    consumedBytes = buffer.length - offset;
                    handleError(4, buffer.generation);
                    return true;
                }
                if (!isInRange(samplePtsUs, tailPtsUs, anchorPosition)) {
                    consumedBytes = buffer.length - offset;
                    handleError(5, buffer.generation);
                    return true;
                }
                int drainedBytes = drainedFrames * frameBytes;
                // A zero-byte write waits 5 ms and returns with nothing consumed, so the same
                // output is tried again.
                int written = writeToTrack(track, this.stretchStage.outputBytes, 0, drainedBytes, drainedBytes, frameBytes, true, buffer.generation);
                if (written == 0) {
                    Thread.sleep(5L);
                    return true;
                }
                this.stretchStats.trackWrites += 1L;
                int writtenFrames = written / frameBytes;
                long physicalFrame = framesWritten;
                SonicStretchStage writeStage = this.stretchStage;
                long generation = buffer.generation;
                StretchStream writeStream = writeStage.stream;
                if (writeStream != null && generation == writeStream.generation && writeStream.staged != null && writtenFrames >= 1 && writtenFrames <= writeStream.availableFrames()) {
                    StagedOutput staged = writeStream.staged;
                    StagedBlock block = (StagedBlock) staged.block;
                    StretchTimeline timeline = writeStream.timeline;
                    long timelineGeneration = timeline.generation;
                    if (generation == timelineGeneration && block.generation == timelineGeneration) {
                        Object token = timeline.token;
                        // A block whose token is not the current timeline token belongs to an
                        // earlier timeline setup. A discarded block is one thrown away by a
                        // staged-tail handoff. Neither may advance the written frame.
                        if (block.token == token && !block.discarded && writtenFrames >= 1) {
                            int consumed = block.consumedFrames;
                            // The commit only goes through when the track's frame count, the
                            // timeline's written frame and the block's start plus consumed frames
                            // all agree. This keeps physical output position and timeline in
                            // lockstep; any mismatch drops the rest of the buffer further down.
                            if (writtenFrames <= block.frames - consumed && physicalFrame == timeline.writtenFrame && physicalFrame == block.startFrame + consumed) {
                                long advance = writtenFrames;
                                long nextFrame = physicalFrame + advance;
                                // nextFrame must not wrap below physicalFrame and may not pass the
                                // limit frame set by the last discard.
                                if (nextFrame >= physicalFrame && nextFrame <= timeline.limitFrame) {
                                    block.consumedFrames = consumed + writtenFrames;
                                    timeline.writtenFrame = nextFrame;
                                    int stagedOffset = staged.offset;
                                    // The staged offset counts samples, not frames. For example,
                                    // 100 stereo frames written advances it by 200.
                                    staged.offset = writeStream.channels * writtenFrames + stagedOffset;
                                    // The staged output is released once all of its frames have
                                    // been written.
                                    if ((staged.remainingFrames -= writtenFrames) == 0) {
                                        writeStream.staged = null;
                                    }
                                    long writtenPtsUs = writeStage.stream.markWritten(generation, nextFrame);
                                    if (writtenPtsUs != Long.MIN_VALUE) {
                                        if (writeStage.firstWrittenFrame == Long.MAX_VALUE) {
                                            writeStage.firstWrittenFrame = physicalFrame;
                                        }
                                        writeStage.lastWrittenPtsUs = writtenPtsUs;
                                        // With nothing left staged, there is no head timestamp.
                                        if (writeStage.stream.availableFrames() == 0) {
                                            writeStage.headPtsUs = Long.MIN_VALUE;
                                        } else {
                                            writeStage.headPtsUs = writtenPtsUs;
                                        }
                                        writeCount.incrementAndGet();
                                        bytesWritten.addAndGet(written);
                                        // framesWritten only advances on a committed write,
                                        // keeping it equal to the timeline's written frame.
                                        framesWritten += advance;
                                        updateLastSample(this.stretchStage.outputBytes, written, buffer.channels);
                                        long lastPtsUs = this.stretchStage.lastWrittenPtsUs;
                                        if (lastPtsUs != Long.MIN_VALUE) {
                                            lastAnchorUs = lastPtsUs;
                                        }
                                        // Once a stop is requested, progress and the playing state
                                        // are no longer updated.
                                        if (stopRequested.get()) {
                                            return true;
                                        }
                                        if (!stopRequested.get() && framesWritten > 0L) {
                                            sessionIsPlaying = true;
                                            ensureStatusLoopRunning();
                                        }
                                        int sampleRate = buffer.sampleRate;
                                        long bufferGeneration = buffer.generation;
                                        TrackClock position = resolvePlaybackState(track, sampleRate);
                                        long playedFrames = position.framePosition;
                                        updateRepeatedPosition(playedFrames, nowMs);
                                        long mediaPositionUs = computeMediaPosition(bufferGeneration, playedFrames, latencyUs, nowMs);
                                        AtomicLong unwrapped = unwrappedPositionUs;
                                        AudioBufferQueue queue = syncQueue;
                                        unwrapped.set(queue.unwrap(playedFrames));
                                        RuntimeCommand progressSink = this.audioClock;
                                        AtomicLong progress = this.progressPositionUs;
                                        // A known media position is reported directly. Otherwise
                                        // the sync queue estimates one from the last anchor,
                                        // unless the stage refuses the played frame count, which
                                        // is recorded as decode result 4.
                                        if (mediaPositionUs != Long.MIN_VALUE) {
                                            raiseMax(progress, mediaPositionUs);
                                            progressSink.dispatchProgress(mediaPositionUs);
                                        } else if (!this.stretchStage.acceptsPlayedFrames(playedFrames)) {
                                            recordDecodeResult(4, bufferGeneration);
                                        } else {
                                            long anchorUs = lastAnchorUs;
                                            long systemNanos = position.systemNanos;
                                            long estimateUs = syncQueue.estimate(sampleRate, anchorUs, playedFrames, systemNanos);
                                            unwrapped.set(queue.unwrapped);
                                            if (estimateUs != Long.MIN_VALUE) {
                                                raiseMax(progress, estimateUs);
                                                progressSink.dispatchProgress(estimateUs);
                                            }
                                        }
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                // A write that cannot be committed to the timeline drops the rest of the buffer
                // and records decode result 3.
                consumedBytes = buffer.length - offset;
                recordDecodeResult(3, buffer.generation);
                return true;
            }
            // A trailing fragment smaller than one frame is consumed and ignored. For example, 3
            // stereo bytes are dropped.
            int remainingBytes = buffer.length - offset;
            int remainingFrames = remainingBytes / frameBytes;
            if (remainingFrames < 1) {
                consumedBytes = remainingBytes;
                return true;
            }
            int chunkFrames = Math.min(remainingFrames, 480);
            long outputLatencyUs = this.latencyTracker.currentLatencyUs();
            long samplePtsUs = ptsForSample(buffer, offset, leadUs, this.stretchStage.bufferedUs(), outputLatencyUs);
            long chunkUs = framesToDuration(buffer.sampleRate, chunkFrames);
            long restUs = framesToDuration(buffer.sampleRate, remainingFrames - chunkFrames);
            // If this chunk would not land in range of the anchor position, the method waits 5 ms
            // and returns with nothing consumed, applying back-pressure on the caller.
            if (!isInRange(samplePtsUs, saturatingAdd(leadUs, saturatingAdd(saturatingAdd(this.stretchStage.bufferedUs(), chunkUs), saturatingAdd(restUs, outputLatencyUs))), anchorPosition)) {
                Thread.sleep(5L);
                return true;
            }
            long chunkPtsUs = addFramesToTimestamp(buffer.ptsUs, offset / frameBytes, buffer.sampleRate);
            int rate;
            // An unknown latency keeps the rate at unity.
            if (latencyUs == Long.MIN_VALUE) {
                rate = 1000;
            } else {
                rate = rateController.rateFor(latencyUs, nowMs);
            }
            AnchorGate gate = this.anchorGate;
            boolean gatePending = gate.pending;
            // After a handoff or gap restart, the rate is held at 1000 until both the call's lead
            // and the lead computed for this offset reach 60 ms; only then is the gate released.
            if (gatePending) {
                if (leadUs >= 60000L) {
                    long offsetLeadUs = computeFramePosition(buffer, offset);
                    if (gate.pending) {
                        if (offsetLeadUs >= 60000L) {
                            gate.pending = false;
                        } else {
                            rate = 1000;
                        }
                    }
                } else {
                    rate = 1000;
                }
            }
            int offerResult;
            if (chunkPtsUs == Long.MIN_VALUE) {
                offerResult = 4;
            } else {
                SonicStretchStage offerStage = this.stretchStage;
                long generation = buffer.generation;
                byte[] data = buffer.data;
                int state = offerStage.state;
                // States 1 and 4 refuse offers outright.
                if (state != 1 && state != 4) {
                    StretchStream offerStream = offerStage.stream;
                    if (offerStream != null) {
                        if (generation != offerStage.generation) {
                            offerResult = 2;
                        } else if (offerStream.availableFrames() != 0) {
                            offerResult = 9;
                        } else if (data != null && chunkFrames >= 1 && chunkFrames <= 480 && offset >= 0 && offset <= data.length - offerStage.channels * chunkFrames * 2) {
                            for (int frame = 0; frame < chunkFrames; frame++) {
                                int frameStart = offerStage.channels * frame * 2 + offset;
                                int channel = 0;
                                while (true) {
                                    int channelCount = offerStage.channels;
                                    if (channel >= channelCount) {
                                        break;
                                    }
                                    int byteIndex = channel * 2 + frameStart;
                                    int low = data[byteIndex] & 0xff;
                                    byte high = data[byteIndex + 1];
                                    offerStage.inputSamples[channelCount * frame + channel] = (short) (low | high << 8);
                                    channel++;
                                }
                            }
                            StretchStream target = offerStage.stream;
                            long offeredBefore = target.offeredFrames;
                            offerResult = target.offer(generation, offerStage.inputSamples, chunkFrames, chunkPtsUs, rate);
                            if (StretchResults.isAccepted(offerResult)) {
                                long anchorUs = offerStage.sourceAnchorUs;
                                // The source anchor is only set by the first accepted offer after
                                // it was cleared.
                                if (anchorUs == Long.MIN_VALUE) {
                                    offerStage.sourceAnchorUs = chunkPtsUs;
                                }
                                StretchStream after = offerStage.stream;
                                long offered = after.offeredFrames - offeredBefore;
                                offerStage.pendingFrames += offered;
                                if (after.availableFrames() > 0) {
                                    offerStage.headPtsUs = offerStage.ptsForOutputFrame(offerStage.emittedFrames);
                                    offerStage.emittedFrames += offerStage.pendingFrames;
                                    offerStage.pendingFrames = 0L;
                                }
                                offerResult = 1;
                            }
                        } else {
                            offerResult = 4;
                        }
                    } else {
                        offerResult = 3;
                    }
                } else {
                    offerResult = 3;
                }
            }
            if (!StretchResults.isAccepted(offerResult)) {
                StretchStats stats = this.stretchStats;
                switch (AirPlayStatusCodes.ordinal(offerResult)) {
                    case 1:
                        stats.offerRejectedGeneration += 1L;
                        break;
                    case 2:
                        stats.offerRejectedInactive += 1L;
                        break;
                    case 3:
                        stats.offerRejectedInvalid += 1L;
                        break;
                    case 4:
                        stats.offerRejectedOverflow += 1L;
                        break;
                    case 5:
                        stats.offerRejectedTimeline += 1L;
                        break;
                    case 6:
                        stats.offerRejectedRate += 1L;
                        break;
                    case 7:
                        stats.offerRejectedProcessor += 1L;
                        break;
                    case 8:
                        stats.offerRejectedStaged += 1L;
                        break;
                    default:
                        break;
                }
                // A refused offer is followed by an attempt to restart across a source gap.
                // Failing that, the rest of the buffer is dropped with error 6.
                int transition = evaluateTransition(buffer, offset, chunkFrames, chunkPtsUs, leadUs, latencyUs, budgetUs, slackUs);
                if (transition == 1) {
                    transition = this.stretchStage.preflightRestart(buffer.generation, buffer.sampleRate, buffer.channels, framesWritten, buffer.data, offset, chunkFrames, chunkPtsUs);
                }
                if (transition == 1) {
                    byte[] data = buffer.data;
                    int chunkBytes = chunkFrames * frameBytes;
                    int channels = buffer.channels;
                    int sampleRate = buffer.sampleRate;
                    boolean hasLast = this.hasLastSample;
                    crossfadeFromLastSample(data, offset, chunkBytes, channels, sampleRate, hasLast ? lastSampleLeft : (short) 0, hasLast ? this.lastSampleRight : (short) 0);
                    SonicStretchStage restartStage = this.stretchStage;
                    long generation = buffer.generation;
                    int restartRate = buffer.sampleRate;
                    int restartChannels = buffer.channels;
                    long physicalFrame = framesWritten;
                    byte[] source = buffer.data;
                    // This second preflight runs after the crossfade has already rewritten the
                    // chunk. If it fails, or the gap classification is not 1, the restart is
                    // recorded with transition 9 and the rest of the buffer is dropped.
                    if (restartStage.preflightRestart(generation, restartRate, restartChannels, physicalFrame, source, offset, chunkFrames, chunkPtsUs) == 1) {
                        for (int frame = 0; frame < chunkFrames; frame++) {
                            int frameStart = restartStage.channels * frame * 2 + offset;
                            int channel = 0;
                            while (true) {
                                int channelCount = restartStage.channels;
                                if (channel >= channelCount) {
                                    break;
                                }
                                int byteIndex = channel * 2 + frameStart;
                                int low = source[byteIndex] & 0xff;
                                byte high = source[byteIndex + 1];
                                restartStage.inputSamples[channelCount * frame + channel] = (short) (high << 8 | low);
                                channel++;
                            }
                        }
                        StretchStream restartStream = restartStage.stream;
                        short[] inputSamples = restartStage.inputSamples;
                        if (restartStream.classifyGap(generation, inputSamples, chunkFrames, chunkPtsUs) == 1) {
                            // The stretcher is flushed before reanchoring so audio from before the
                            // gap is not mixed into the restarted stream.
                            restartStream.stretcher.flush();
                            StretchTimeline timeline = restartStream.timeline;
                            if (timeline.checkReanchor(generation, chunkPtsUs, chunkFrames) != 1) {
                                throw new IllegalStateException("preflighted Sonic source-gap restart changed state");
                            }
                            timeline.pendingSegments.clear();
                            timeline.anchorUs = chunkPtsUs;
                            timeline.consumedFrames = 0L;
                            timeline.producedFrames = 0L;
                            timeline.residualFrames = 0L;
                            // Clearing the offered count makes pendingFrames below equal to
                            // exactly this chunk.
                            restartStream.offeredFrames = 0L;
                            restartStream.staged = null;
                            if (!StretchResults.isAccepted(restartStream.offer(generation, inputSamples, chunkFrames, chunkPtsUs, 1000))) {
                                throw new IllegalStateException("preflighted Sonic source-gap offer was rejected");
                            }
                            restartStage.sourceAnchorUs = chunkPtsUs;
                            restartStage.emittedFrames = 0L;
                            StretchStream after = restartStage.stream;
                            restartStage.pendingFrames = after.offeredFrames;
                            if (after.availableFrames() > 0) {
                                restartStage.headPtsUs = restartStage.ptsForOutputFrame(restartStage.emittedFrames);
                                restartStage.emittedFrames += restartStage.pendingFrames;
                                restartStage.pendingFrames = 0L;
                            } else {
                                restartStage.headPtsUs = Long.MIN_VALUE;
                            }
                            this.anchorGate.pending = true;
                            playbackRate = 1000;
                            consumedBytes = chunkBytes;
                            this.stretchStats.gapRestarts += 1L;
                            return true;
                        }
                    }
                    transition = 9;
                }
                StretchStats restartStats = this.stretchStats;
                switch (AirPlayStatusCodes.ordinal(transition)) {
                    case 1:
                        restartStats.restartRejectedGeneration += 1L;
                        break;
                    case 2:
                        restartStats.restartRejectedInactive += 1L;
                        break;
                    case 3:
                        restartStats.restartRejectedInvalid += 1L;
                        break;
                    case 4:
                        restartStats.restartRejectedNoAnchor += 1L;
                        break;
                    case 5:
                        restartStats.restartRejectedLatency += 1L;
                        break;
                    case 6:
                        restartStats.restartRejectedLead += 1L;
                        break;
                    case 7:
                        restartStats.restartRejectedBudget += 1L;
                        break;
                    case 8:
                        restartStats.restartRejectedPreflight += 1L;
                        break;
                    case 9:
                        restartStats.restartRejectedStaged += 1L;
                        break;
                    case 10:
                        restartStats.restartRejectedRange += 1L;
                        break;
                    case 11:
                        restartStats.restartRejectedOverlap += 1L;
                        break;
                    case 12:
                        restartStats.restartRejectedTimeline += 1L;
                        break;
                    case 13:
                        restartStats.restartRejectedSink += 1L;
                        break;
                    default:
                        break;
                }
                consumedBytes = remainingBytes;
                handleError(6, buffer.generation);
                return true;
            }
            // playbackRate changes here only on the call that released the anchor gate. Otherwise
            // it keeps its previous value.
            if (gatePending && !this.anchorGate.pending) {
                playbackRate = rate;
            }
            // A successful offer consumes one chunk of at most 480 frames; the caller continues
            // from the advanced offset.
            consumedBytes = chunkFrames * frameBytes;
            return true;
        }
        return false;
    }
}
