package com.pelvilia.receiver.player.rtspnative.codec;

import app.playback.AudioBufferQueue;
import app.playback.AudioTrackHolder;
import app.playback.AudioTrackManager;
import app.playback.ClockOffset;
import audio.ClockSource;
import app.playback.CodecConfig;
import app.playback.CodecGateway;
import app.playback.ComponentHolder;
import audio.DriftMonitor;
import app.playback.DummyPlayerComponents;
import app.playback.FrameDropTracker;
import audio.FrameTiming;
import app.playback.ModeTracker;
import app.playback.OutputFreshnessGate;
import app.playback.PausableClock;
import audio.PendingTask;
import app.playback.PipelineCounters;
import app.playback.PlaybackSpeedPolicy;
import app.playback.PlaybackStateException;
import app.playback.PlaybackStateTracker;
import audio.PolicyHolder;
import app.playback.PooledBuffer;
import app.playback.PositionDebouncer;
import app.playback.ReconnectPolicy;
import app.playback.RenderGate;
import app.playback.SampleQueue;
import app.playback.StallRecoveryStateMachine;
import app.playback.TimeWindow;
import app.playback.TrackTask;
import app.runtime.control.RuntimeCommand;
import rate.AdmissionPolicy;
import rate.RateState;
import playback.PlaybackListener;
import exec.ActionTask;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;

import android.media.AudioTrack;
import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class RtspAudioPipeline {
    public volatile boolean aacDecoderBusy;
    public TrackTask audioSession;
    public volatile int codecStatus;
    public volatile int deviceStatus;
    public volatile int lastWriteOffset;
    public volatile int faultCount;
    public volatile int errorCount;
    public volatile boolean eosReceived;
    public volatile long basePositionUs;
    public volatile long audioPosition;
    public long framesWritten;
    public AudioTrackHolder holder;
    public long anchorPosition;
    public volatile boolean devicePrimed;
    public long baseTime;
    public volatile long deviceFramesWritten;
    public MediaCodec codec;
    public volatile long decodedFrames;
    public NativeOpusDecoder opusDecoder;
    public ByteBuffer[] inputBuffers;
    public ByteBuffer[] outputBuffers;
    public volatile AudioTrack audioTrack;
    public int bufferSizeBytes;
    public volatile String lastErrorCode;
    public int inputFrameCount;
    public int bufferCount;
    public long baseTimestamp;
    public volatile int playState;
    public volatile boolean drainDone;
    public volatile boolean deviceWorkerBusy;
    public volatile boolean codecWorkerBusy;
    public final DummyPlayerComponents config;
    public PlaybackListener listener;
    public final AtomicLong sequence;
    public final PendingTask inputQueue;
    public final PlaybackSpeedPolicy rateController;
    public final RenderGate bufferTracker;
    public final PipelineCounters stats;
    public volatile String sessionId;
    public final CodecGateway gateway;
    public final AudioBufferQueue frameQueue;
    public final SampleQueue sampleQueue;
    public final OutputFreshnessGate freshnessGate;
    public final AtomicBoolean closed;
    public final CodecGateway clockRegistry;
    public final AtomicBoolean cancelled;
    public final PlaybackStateTracker clockState;
    public final PausableClock gainController;
    public final AudioTrackManager attachment;
    public final AtomicBoolean codecThreadFailed;
    public final AtomicBoolean deviceThreadFailed;
    public final AtomicReference pendingRelease;
    public final AtomicBoolean stopPending;
    public final AtomicLong generation;
    public final AtomicLong expectedToken;
    public final AtomicLong pendingCount;
    public final AtomicLong audioWriteCount;
    public final AtomicLong driftFrames;
    public final AtomicLong bytesOut;
    public volatile float volume;
    public final ArrayDeque pendingQueue;
    public volatile String audioCodecName;
    public final AtomicLong bufferUnderrunCount;
    public final ComponentHolder audioOutput;
    public volatile TimeWindow anchor;
    public final AtomicLong latencySamples;
    public final AtomicLong lagFrames;
    public final AtomicLong audioStallUs;
    public final AtomicLong lateFrames;
    public final AtomicLong audioReadCount;
    public final AtomicLong deadlineCount;
    public final AtomicLong backpressureEvents;
    public final AtomicLong bufferDuration;
    public final AtomicLong clockSamples;
    public volatile int bufferSizeMs;
    public final AtomicLong lastTimestampNs;
    public final AtomicLong duplicatedChunks;
    public final AtomicLong flushCount;
    public final AtomicLong errorCount2;
    public final AtomicLong maxLagUs;
    public final AtomicLong lastDelayUs;
    public final ModeTracker modeTracker;
    public final FrameDropTracker frameDropTracker;
    public final RateState rateState;
    public final AtomicBoolean resetPending;
    public final StallRecoveryStateMachine clockSync;
    public final PositionDebouncer bufferPolicy;
    public final DriftMonitor driftMonitor;
    public volatile long clockOffsetUs;
    public long lastSeekNs;
    public long lastPtsNs;
    public final RuntimeCommand command;
    public final ClockOffset clockOffset;
    public final boolean lowLatencyEnabled;
    public final long minLatencyUs;
    public final PolicyHolder admissionHolder;
    public final ClockSource clockSource;
    public final Thread codecThread;
    public final Thread decoderThread;

    /**
     * Runs under the queue lock. Closed queues and empty samples are recycled and dropped. A
     * sample larger than maxBytes can never fit, so it is counted as flushed and recycled without
     * evicting anything.
     */
    public final void enqueueFrame(PooledBuffer sample) {
        config.getClass();

        AudioBufferQueue queue = frameQueue;
        synchronized (queue) {
            if (queue.closed || sample.length == 0) {
                sample.recycle();
                return;
            }
            if (sample.length > queue.maxBytes) {
                queue.dequeuedCount++;
                queue.flushCount++;
                sample.recycle();
                return;
            }
            // Drop the oldest buffers until the new one fits.
            while (!queue.pending.isEmpty()
                    && (queue.pending.size() >= queue.maxBuffers
                            || queue.queuedBytes + sample.length > queue.maxBytes)) {
                PooledBuffer dropped = (PooledBuffer) queue.pending.removeFirst();
                queue.queuedBytes = Math.max(0L, queue.queuedBytes - dropped.length);
                queue.queuedDuration = Math.max(0L,
                        queue.queuedDuration - Math.max(0L, AudioBufferQueue.bufferDuration(dropped)));
                queue.dequeuedCount++;
                queue.flushedBuffers++;
                dropped.recycle();
            }
            queue.pending.addLast(sample);
            queue.queuedBytes += sample.length;
            long queued = queue.queuedDuration;
            long duration = AudioBufferQueue.bufferDuration(sample);
            // Saturates at Long.MAX_VALUE instead of overflowing into a negative duration.
            queue.queuedDuration = duration <= Long.MAX_VALUE - queued ? queued + duration : Long.MAX_VALUE;
            // Wakes any thread waiting on the queue for new data.
            queue.notifyAll();
        }
    }

    public final void pauseTrack(AudioTrack track) {
        StallRecoveryStateMachine clock = clockSync;
        PositionDebouncer debouncer = bufferPolicy;
        AtomicBoolean reset = resetPending;
        // The finally block still resets the debouncer and the deferred clock state if pause()
        // throws, so stale position samples are never reused after a state change.
        try {
            track.pause();
        } finally {
            reset.set(true);
            debouncer.invalidate();
            clock.clearDeferred();
        }
    }

    public final long computePlayheadUs(long nowMs) {
        TimeWindow snapshot = anchor;
        long mediaTimeUs = snapshot.lagAllowance;
        long anchorMs = snapshot.delayBudget;
        long latencyUs = minLatencyUs;
        long baseUs = Math.max(0, mediaTimeUs);
        // Returns the anchored time unchanged when it is zero, when there is no anchor, or when
        // now is not after the anchor.
        if (baseUs == 0 || anchorMs <= 0 || nowMs <= anchorMs) {
            return baseUs;
        }
        // The elapsed value is capped at minLatencyUs. For example, with base 1,000,000, now minus
        // anchor 2,500 and latency 20,000, the result is 1,000,000 + min(20,000, 2) = 1,000,002.
        long calculatedMicros = (nowMs - anchorMs) / 1000;
        long elapsedUs = Math.min(Math.max(0, latencyUs), calculatedMicros);
        // Saturating add, so a huge base clamps to Long.MAX_VALUE instead of wrapping.
        return baseUs > Long.MAX_VALUE - elapsedUs ? Long.MAX_VALUE : baseUs + elapsedUs;
    }

    public final FrameTiming reportState(String source, boolean requestRecovery) {
        try {
            // Bits: 1 stop requested, 2 device worker busy, 4 drain done, 8 codec worker busy.
            // These match the hold mask in updatePlayback.
            int mask = 0;
            if (clockState.stopRequested.get()) {
                mask |= 1;
            }
            if (deviceWorkerBusy) {
                mask |= 2;
            }
            if (drainDone) {
                mask |= 4;
            }
            if (codecWorkerBusy) {
                mask |= 8;
            }
            String errorCode = lastErrorCode;
            long base = baseTime;
            String[] keys = RtspAudioPipeline.METRIC_KEYS;
            long[] values = {
                    decodedFrames, deviceFramesWritten, codecStatus, deviceStatus,
                    lastWriteOffset, faultCount, errorCount, mask,
                    devicePrimed ? 1L : 0L, eosReceived ? 1L : 0L,
                    basePositionUs, framesWritten,
                    clockState.headFrames, clockState.actualPlaying ? 1L : 0L,
                    gainController.elapsed, clockState.failureCount,
                    clockState.recoveryCount, clockState.consecutiveRecoveries,
                    closed.get() ? 1L : 0L,
                    codecThreadFailed.get() ? 1L : 0L,
                    deviceThreadFailed.get() ? 1L : 0L,
                    attachment.isIdle() ? 1L : 0L,
                    sequence.get(),
                    attachment.pauseErrors,
                    attachment.releaseErrors};
            FrameTiming timing = new FrameTiming(source, errorCode, base, keys, values);
            listener.getClass();
            // The sequence advances whether the report succeeds or fails. A failed report returns
            // null instead of throwing.
            sequence.incrementAndGet();
            return timing;
        } catch (Throwable reportFailure) {
            sequence.incrementAndGet();
            return null;
        }
    }

    public final void updatePlayback() {
        if (closed.get()) {
            return;
        }

        int hold = 0;
        if (deviceWorkerBusy) {
            hold |= 2;
        }
        if (drainDone) {
            hold |= 4;
        }
        if (codecWorkerBusy) {
            hold |= 8;
        }

        PlaybackStateTracker tracker = clockState;
        AudioTrackHolder current = holder;
        boolean primed = devicePrimed;
        long written = framesWritten;
        long now = nowMs();

        // Any nonzero bit means playback must be held. The tracker keeps the combined mask.
        int mask = tracker.holdMask = hold | (tracker.stopRequested.get() ? 1 : 0);
        if (current != tracker.holder) {
            // A different track restarts head tracking.
            tracker.holder = current;
            tracker.lastPlayTime = -1L;
            tracker.anchorTime = 0L;
            tracker.clearTimers();
        }

        if (current == null) {
            tracker.actualPlaying = false;
            // With no track, the state returns to IDLE only if the tracker has not failed and its
            // retry time has passed.
            if (!tracker.failed && now >= tracker.retryAtMs) {
                tracker.state = "IDLE";
            }
            return;
        }

        tracker.actualPlaying = current.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        // While held or not yet primed, a playing track is paused and checked again. If it still
        // reports playing, the pause counts as rejected and the method throws.
        if (mask != 0 || !primed) {
            if (tracker.actualPlaying) {
                current.pipeline.pauseTrack(current.track);
                tracker.pauseCount++;
                tracker.actualPlaying = current.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
                if (tracker.actualPlaying) {
                    throw new PlaybackStateException("PAUSE_REJECTED");
                }
            }

            tracker.state = primed ? "HELD" : "PRIMING";
            tracker.clearTimers();
            return;
        }

        if (!tracker.actualPlaying) {
            AudioTrack track = current.track;
            RtspAudioPipeline owner = current.pipeline;
            StallRecoveryStateMachine clock = owner.clockSync;
            PositionDebouncer debouncer = owner.bufferPolicy;
            AtomicBoolean reset = owner.resetPending;
            // Same reset sequence as pauseTrack, applied even if play() throws.
            try {
                track.play();
            } finally {
                reset.set(true);
                debouncer.invalidate();
                clock.clearDeferred();
            }
            tracker.playCount++;
            tracker.actualPlaying = current.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
            if (!tracker.actualPlaying) {
                throw new PlaybackStateException("PLAY_REJECTED");
            }
            tracker.clearTimers();
        }

        tracker.state = "PLAYING";

        // pendingCount holds the next allowed sampling time, so head tracking runs at most once
        // every 100 ms.
        if (now < tracker.pendingCount) {
            return;
        }
        tracker.pendingCount = now + 100L;

        // The playback head is an unsigned 32-bit counter; count its wrap-arounds.
        long head = current.track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
        long previous = tracker.lastPlayTime;
        // A drop of more than 2^31 means the counter wrapped. For example, previous 0xFFFFFF00 and
        // head 0x100 add 2^32, giving absolute 2^32 + 0x100.
        if (previous >= 0 && previous - head > 0x80000000L) {
            tracker.anchorTime += 0x100000000L;
        }
        tracker.lastPlayTime = head;
        long absolute = tracker.anchorTime + head;
        tracker.headFrames = absolute;

        long lastAbsolute = tracker.headStartTime;
        if (lastAbsolute < 0 || absolute > lastAbsolute) {
            boolean moved = lastAbsolute >= 0;
            tracker.lastProgressTime = now;
            tracker.headProgressTimeMs = now;
            // stallTime marks when continuous head advance began. After 5 s of uninterrupted
            // advance, the consecutive recovery count resets.
            if (moved && tracker.stallTime < 0) {
                tracker.stallTime = now;
            }

            if (tracker.stallTime >= 0
                    && now - tracker.stallTime >= 5000L) {
                tracker.consecutiveRecoveries = 0;
            }
        } else if (written > absolute) {
            // The head has not moved but written frames are still ahead of it. If that lasts 1 s
            // since the last progress, the method throws.
            if (now - tracker.lastProgressTime >= 1000L) {
                throw new PlaybackStateException("PLAYBACK_HEAD_STALLED");
            }
        } else {
            // The head has caught up with everything written, so a still head is not a stall.
            tracker.lastProgressTime = now;
            tracker.stallTime = -1;
        }
        tracker.headStartTime = absolute;
    }

    public final void queueAacFrame(CodecConfig aacFrame) {
        // Only LATM AAC frames with a positive frame count are kept.
        if (!"audio/mp4a-latm".equals(aacFrame.profile) || aacFrame.frameCount <= 0) {
            return;
        }
        // The queue keeps at most 24 entries; the oldest are dropped first.
        while (pendingQueue.size() >= 24) {
            pendingQueue.removeFirst();
        }
        pendingQueue.addLast(new ReconnectPolicy(aacFrame.frameCount, aacFrame.sampleRate,
                aacFrame.channelCount, aacFrame.timestampUs, clockOffsetUs));
    }

    public final void resetPlaybackClock() {
        clockSource.reset();
        backpressureEvents.set(0L);
        clockSync.resetAfterFlush(nowMs());
        bufferPolicy.reset();
        driftMonitor.reset();
        resetCounters();
        // Counters are reset before a new sequence is drawn. The freshness gate and the registry
        // maximum then both move to that sequence.
        long next = nextSequence();
        freshnessGate.arm(next);
        CodecGateway.updateMax((AtomicLong) clockRegistry.target, next);
    }

    public final void handleError(int result, long token) {
        PendingTask task = inputQueue;
        // An error counts as current only for the armed task with a matching token and no deadline
        // set. Every other error is tallied as stale and recorded as result 5.
        if (task.isArmed() && token == task.token && task.deadlineNs == Long.MAX_VALUE) {
            task.clear();
            bufferTracker.retry = false;
            rateController.reset();
            playState = 0;
            anchorPosition = 0;
            PipelineCounters counters = stats;
            counters.getClass();
            // Ordinals outside 0 to 5 are not counted.
            switch (AirPlayStatusCodes.ordinal(result)) {
                case 0:
                    counters.currentKind0Count += 1L;
                    break;
                case 1:
                    counters.currentKind1Count += 1L;
                    break;
                case 2:
                    counters.currentKind2Count += 1L;
                    break;
                case 3:
                    counters.currentKind3Count += 1L;
                    break;
                case 4:
                    counters.currentKind4Count += 1L;
                    break;
                case 5:
                    counters.currentKind5Count += 1L;
                    break;
                default:
                    break;
            }
            return;
        }
        PipelineCounters counters = stats;
        counters.getClass();
        switch (AirPlayStatusCodes.ordinal(result)) {
            case 0:
                counters.staleKind0Count += 1L;
                break;
            case 1:
                counters.staleKind1Count += 1L;
                break;
            case 2:
                counters.staleKind2Count += 1L;
                break;
            case 3:
                counters.staleKind3Count += 1L;
                break;
            case 4:
                counters.staleKind4Count += 1L;
                break;
            case 5:
                counters.staleKind5Count += 1L;
                break;
            default:
                break;
        }
        recordDecodeResult(5, token);
    }

    public final void releaseAudio(ActionTask completion) {
        AtomicReference owner;
        // Only one completion may own the release. If the compare-and-set fails but the slot is
        // empty again, the loop retries. If another owner holds it, the method throws.
        do {
            owner = pendingRelease;
            if (owner.compareAndSet(null, completion)) {
                requestStop();
                try {
                    // A worker calling this would otherwise wait on itself. Each join is bounded
                    // to 1 s.
                    if (Thread.currentThread() != codecThread) {
                        codecThread.join(1000L);
                    }
                    if (Thread.currentThread() != decoderThread) {
                        decoderThread.join(1000L);
                    }
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag so callers can still see it.
                    Thread.currentThread().interrupt();
                }
                finishRelease();
                if (!attachment.isIdle() || !codecThreadFailed.get() || !deviceThreadFailed.get()) {
                    reportState("WORKER_OR_DEVICE_PENDING", true);
                }
                return;
            }
        } while (owner.get() == null);
        throw new IllegalStateException("audio release already has a completion owner");
    }

    public final long nextSequence() {
        long generation;
        long next;
        do {
            generation = this.generation.get();
            // Wraps back to 1 once the counter is exhausted.
            next = generation == Long.MAX_VALUE ? 1L : generation + 1L;
        } while (!this.generation.compareAndSet(generation, next));

        AtomicLong configured = expectedToken;
        long current = configured.get();
        // expectedToken follows the new sequence only while it is positive. A value of zero or
        // below is left unchanged.
        while (current > 0L && !configured.compareAndSet(current, next)) {
            current = configured.get();
        }
        return next;
    }

    public final void releaseOutput() {
        freshnessGate.reset();
        AudioTrack track = audioTrack;
        TrackTask task = audioSession;
        audioSession = null;
        gainController.reset();
        audioOutput.set(null);
        audioTrack = null;
        holder = null;
        inputFrameCount = 0;
        bufferCount = 0;
        modeTracker.reset();
        frameDropTracker.reset();
        RateState rate = rateState;
        rate.firstTimeUs = Long.MIN_VALUE;
        rate.lastTimeUs = Long.MIN_VALUE;
        rate.sampleCount = 0L;
        lastDelayUs.set(0L);
        bufferDuration.set(0L);
        // Buffer size and admission targets return to their 1000 ms defaults for the next output.
        bufferSizeMs = 1000;
        AdmissionPolicy policy = (AdmissionPolicy) admissionHolder.policy;
        policy.targetMs = 1000;
        policy.appliedMs = 1000;
        policy.lastUpdateMs = -1L;
        policy.nextUpdateMs = -policy.intervalMs;
        driftMonitor.reset();
        resetCounters();
        framesWritten = 0L;
        devicePrimed = false;
        clearFailureState();
        audioPosition = 0L;
        if (task != null) {
            AudioTrackManager manager = attachment;
            boolean releasable;
            // The active slot is cleared only if it still holds this task. The release itself
            // happens outside the lock, and only when the manager reports the task releasable.
            synchronized (manager) {
                if (manager.activeTask == task) {
                    manager.activeTask = null;
                }
                task.released = true;
                releasable = AudioTrackManager.isReleasable(task);
            }
            if (releasable) {
                manager.release(task);
            }
        } else if (track != null) {
            // Pause, flush and stop errors are ignored so that release() still runs.
            try {
                track.pause();
                track.flush();
                track.stop();
            } catch (Throwable ignored) {
            }
            track.release();
        }
    }

    public final synchronized void syncClock(long sampleTimeUs, long ptsNs) {
        // A repeated presentation time is ignored.
        if (lastPtsNs == ptsNs) {
            return;
        }
        lastPtsNs = ptsNs;

        long media = Math.max(0, sampleTimeUs);
        long target = lastDelayUs.get();

        // Resynchronize only when the media time jumps more than 120 ms ahead.
        if (media > 0 && target > 0 && (media - target) > 120_000L) {
            long token = generation.get();
            long latency = computeTargetLatency();
            long offset = sumNonNegative(Math.max(0, media), latency);
            long now = nowMs();

            long armedToken = expectedToken.get();
            // A resync is already armed for this generation. Only the offset maximum is raised and
            // the clock restarted; no second stop is dispatched.
            if (armedToken > 0 && armedToken == token) {
                raiseMax(backpressureEvents, offset);
                reserveSpace(offset);
                lastSeekNs = -1;
                bufferPolicy.freeze();
                clockSync.restart(now);
                return;
            }
            // Arms the resync with the current generation so later jumps are folded into it.
            expectedToken.set(token);

            pendingCount.set(now);
            audioWriteCount.incrementAndGet();

            backpressureEvents.set(offset);
            reserveSpace(offset);

            clockState.resetRequested.set(true);
            bufferPolicy.freeze();
            clockSync.restart(now);

            latencySamples.incrementAndGet();
            command.dispatchStop();
        }
    }

    public final void releaseCodec() {
        // Set after a failed release, so later calls leave the codec alone.
        if (aacDecoderBusy) {
            return;
        }
        MediaCodec coded = null;
        CodecGateway registry = CodecGateway.COUNTERS;
        synchronized (registry) {
            // The codec registered for this pipeline in the shared registry takes precedence over
            // the field.
            if ((RtspAudioPipeline) registry.target == this) {
                coded = (MediaCodec) registry.state;
            }
        }
        if (coded == null) {
            coded = codec;
        }
        NativeOpusDecoder opus = opusDecoder;
        // Fields are cleared before the codec is stopped, so a failure below leaves no reference
        // behind.
        codec = null;
        opusDecoder = null;
        inputBuffers = null;
        outputBuffers = null;
        lastErrorCode = null;
        pendingQueue.clear();
        if (coded != null) {
            try {
                coded.stop();
            } catch (Throwable ignored) {
            }
            try {
                coded.release();
                // The lease is returned only after release succeeds. On failure the pipeline is
                // marked busy and the failure is reported.
                CodecGateway.COUNTERS.releaseLease(this);
            } catch (Throwable releaseError) {
                aacDecoderBusy = true;
                reportFailure("NATIVE_RTSP_AAC_RELEASE_FAILED", releaseError);
            }
        }
        if (opus != null) {
            try {
                opus.release();
            } catch (Throwable ignored) {
            }
        }
    }

    public final void resync(long eventTimeUs, long referenceUs) {
        long latency = computeTargetLatency();
        long offset = sumNonNegative(Math.max(0, eventTimeUs), latency);
        backpressureEvents.set(offset);
        reserveSpace(offset);

        // Difference of the two times. It can be negative when the event precedes the reference.
        duplicatedChunks.set(eventTimeUs - referenceUs);
        flushCount.set(bufferDuration.get());

        errorCount2.set(bufferUnderrunCount.get());
        maxLagUs.set(framesWritten);

        scheduleHeadCheck();

        long generation = this.generation.get();
        // Raises the registry maximum to the current generation without drawing a new one.
        CodecGateway.updateMax((AtomicLong) clockRegistry.state, generation);

        bufferPolicy.freeze();
        clockSync.resetForStartup(nowMs());
        driftMonitor.reset();
        resetCounters();

        lagFrames.incrementAndGet();
        deadlineCount.incrementAndGet();

        command.dispatchStop();
    }
}
