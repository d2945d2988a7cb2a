package com.pelvilia.receiver.player.rtspnative.codec;

import pipeline.AckTracker;
import pipeline.AudioBufferProfile;
import pipeline.AudioConfig;
import pipeline.AudioDiagnostics;
import pipeline.AudioFailureException;
import pipeline.AudioOutput;
import pipeline.AudioSession;
import app.playback.AudioTrackHolder;
import app.playback.AudioTrackManager;
import pipeline.BufferCalculator;
import pipeline.BufferLimits;
import pipeline.BufferPolicy;
import app.playback.BufferPool;
import pipeline.BufferTracker;
import pipeline.ClockState;
import pipeline.ClockSync;
import app.playback.CodecConfig;
import app.playback.CodecGateway;
import pipeline.ConnectionStatus;
import pipeline.DriftMonitor;
import pipeline.FrameQueue;
import pipeline.GainController;
import pipeline.InputQueue;
import pipeline.JitterBuffer;
import pipeline.PipelineStats;
import pipeline.PlaybackTimer;
import app.playback.PooledBuffer;
import pipeline.RateController;
import app.playback.StretchStream;

import clock.AudioClock;
import events.PlaybackListener;
import output.AdmissionPolicy;
import output.AudioTrackFactory;
import output.BufferEstimator;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.pelvilia.receiver.airplay.MessageUtil;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class RtspAudioPipeline {
    private static final int PLAY_STATE_IDLE = 0;

    public volatile boolean aacDecoderBusy;
    public AudioSession audioSession;
    public volatile int deviceStatus;
    public volatile boolean eosReceived;
    public volatile long deviceFramesWritten;
    public volatile long trackBufferUs;
    public long framesWritten;
    public AudioTrackHolder trackHolder;
    public volatile boolean devicePrimed;
    public long baseTime;
    public volatile long bytesOut;
    public MediaCodec codec;
    public volatile long decodedFrames;
    public NativeOpusDecoder opusDecoder;
    public ByteBuffer[] inputBuffers;
    public ByteBuffer[] outputBuffers;
    public volatile AudioTrack audioTrack;
    public int decoderSampleRate;
    public int channelCount;
    public volatile String lastErrorCode;
    public int inputFrameCount;
    public int bufferCount;
    public boolean drainSignalled;
    public volatile int playState;
    public final AudioConfig config;
    public PlaybackListener listener;
    public final InputQueue inputQueue;
    public final RateController rateController;
    public final BufferTracker bufferTracker;
    public final PipelineStats stats;
    public volatile String sessionId;
    public final CodecGateway compositeCancel;
    public final FrameQueue frameQueue;
    public final BufferPool clockSource;
    public final PlaybackTimer playbackTimer;
    public final AtomicBoolean closed;
    public final AtomicBoolean closing;
    public final AtomicReference errorRef;
    public final CodecGateway clockRegistry;
    public final AtomicBoolean cancelled;
    public final ClockState clockState;
    public final GainController gainController;
    public final AudioTrackManager attachment;
    public final AtomicBoolean running;
    public volatile float volume;
    public final AtomicLong byteCounter;
    public volatile String decoderName;
    public volatile String audioCodecName;
    public volatile String outputRoute;
    public volatile String lastAudioError;
    public final AudioOutput audioOutput;
    public final AtomicLong framesDropped;
    public final AtomicLong lateFrames;
    public final AtomicLong driftFrames;
    public final AtomicLong deadlineCount;
    public final AtomicLong aheadTotalNanos;
    public final AtomicLong backpressureEvents;
    public final AtomicLong bufferDuration;
    public final AtomicLong queuedFrames;
    public volatile int bufferSizeMs;
    public final AtomicLong audioPosition;
    public final AtomicLong lastDelayUs;
    public final JitterBuffer jitterBuffer;
    public final AckTracker ackTracker;
    public final AdmissionPolicy scheduler;
    public final ClockSync clockSync;
    public final BufferPolicy bufferPolicy;
    public final DriftMonitor driftMonitor;
    public volatile long clockOffsetUs;
    public long frameScale;
    public long lastSeekNs;
    public final AudioClock audioClock;
    public final AudioBufferProfile audioFormat;
    public final long jitterBudgetUs;
    public final BufferCalculator bufferCalculator;
    public final BufferLimits bufferLimits;
    public final Thread decoderThread;
    public final Thread codecThread;

    public final void dropFramesBefore(long cutoffUs) {
        FrameQueue queue = this.frameQueue;
        // A negative cutoff is treated as 0. The clock is told about drops only when at least one
        // frame was removed.
        long cutoff = Math.max(0L, cutoffUs);
        int dropped;
        synchronized (queue) {
            dropped = queue.dropBefore(cutoff);
        }
        if (dropped > 0) {
            framesDropped.addAndGet(dropped);
            audioClock.onFramesDropped();
        }
    }

    public final long computeTargetLatencyUs() {
        long budgetUs = jitterBudgetUs;
        long bufferUs = trackBufferUs;
        "audio/mp4a-latm".equals(lastErrorCode);
        boolean lowLatency = "low_latency".equals(outputRoute);
        // The track buffer beyond 60 ms adds up to 20 ms. For example, a budget of 100000 µs and a
        // buffer of 75000 µs give 115000 µs, and 135000 µs outside the low-latency route.
        long base = Math.max(0L, budgetUs);
        long extra = Math.min(Math.max(0L, bufferUs - 60000L), 20000L);
        // Saturates at Long.MAX_VALUE instead of overflowing.
        long total = Long.MAX_VALUE;
        if (base <= Long.MAX_VALUE - extra) {
            total = base + extra;
        }
        return !lowLatency ? saturatingAdd(total, 20000L) : total;
    }

    public final void writePcm(long baseUs, byte[] pcm, int bytes, int sampleRate, int channels) {
        int bytesPerFrame = Math.max(1, channels * 2);
        // The byte count is clamped to the array and trimmed to whole 16-bit frames. For example,
        // 1923 stereo bytes become 1920.
        int safeBytes = Math.max(0, Math.min(bytes, pcm.length));
        int validBytes = safeBytes - (safeBytes % bytesPerFrame);

        // Chunks of 10 ms of audio.
        int frameCapacity = Math.max(1, sampleRate / 100);
        // For example, 48000 Hz stereo gives 480 frames × 4 bytes = 1920 bytes per chunk.
        int chunkSize = Math.max(bytesPerFrame, frameCapacity * bytesPerFrame);

        for (int offset = 0; offset < validBytes; ) {
            int use = Math.min(chunkSize, validBytes - offset);
            BufferPool pool = clockSource;
            PooledBuffer frame;
            // A chunk larger than the pool's maxSize, or an empty free list, counts as a miss. The
            // loop then stops, and the rest of this PCM is not queued.
            synchronized (pool) {
                if (use > 0 && use <= pool.maxSize) {
                    frame = (PooledBuffer) pool.freeList.pollFirst();
                    if (frame == null) {
                        pool.misses += 1L;
                    } else {
                        // Pooled buffers are reused, so their fields are cleared before the buffer
                        // is filled.
                        frame.recycled = false;
                        frame.size = 0;
                        frame.presentationUs = 0L;
                        frame.channelCount = 1;
                        frame.sampleWidth = 2;
                        frame.generation = 0L;
                    }
                } else {
                    pool.misses += 1L;
                    frame = null;
                }
            }
            if (frame == null) {
                return;
            }
            System.arraycopy(pcm, offset, frame.data, 0, use);
            // The timestamp advances by whole frames. For example, offset 1920 at 4 bytes per
            // frame and 48000 Hz gives baseUs + 10000 µs.
            long frameUs = baseUs + ((offset / bytesPerFrame) * 1_000_000L / sampleRate);
            frame.reset(use, sampleRate, channels, frameUs, clockOffsetUs);
            enqueueFrame(frame);
            offset += use;
        }
    }

    public final void initAudioTrack(int sampleRate, int channels) {
        Throwable failure = attachment.failure;
        if (failure != null) {
            throw new AudioFailureException(failure);
        }
        // An existing track with the same rate and channel count is kept as is. inputFrameCount
        // and bufferCount hold the rate and channels of the current track.
        if (audioTrack != null) {
            if (inputFrameCount == sampleRate && bufferCount == channels) {
                return;
            }
        }
        resetState();

        // The failure is checked again because resetState runs between the two checks.
        Throwable failureAfterReset = attachment.failure;
        if (failureAfterReset != null) {
            throw new AudioFailureException(failureAfterReset);
        }
        if (closed.get() || cancelled.get()) {
            return;
        }

        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minimumBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        if (minimumBufferSize <= 0) {
            throw new IllegalStateException(MessageUtil.formatMessage(minimumBufferSize, "AudioTrack minimum buffer unavailable: "));
        }

        int targetBufferMs = "audio/mp4a-latm".equals(this.lastErrorCode) ? audioFormat.aacBufferMs : audioFormat.defaultBufferMs;
        // The result is a byte count: rate × channels × 2 bytes × ms / 1000. For example, 48000 Hz
        // stereo at 100 ms gives 19200 bytes. It is never smaller than the platform minimum and is
        // clamped to int range.
        long requestedBufferFrames = Math.max(1, sampleRate) * (long) Math.max(1, channels) * 2L * targetBufferMs / 1_000L;
        int bufferSizeBytes = (int) Math.min(Integer.MAX_VALUE, Math.max(Math.max(1, minimumBufferSize), requestedBufferFrames));
        String routeName = audioFormat.profile;
        boolean useLowLatencyTrack = "low_latency".equals(routeName);
        String error = "";
        ConnectionStatus creationResult = null;
        int sdkInt;
        // The low-latency track is tried only on API 21 and above. The performance mode can only
        // be read on API 26 and above. Below 26, the route is reported as "game" with no error.
        if (useLowLatencyTrack && (sdkInt = Build.VERSION.SDK_INT) >= 21) {
            AudioTrack temporaryTrack = null;
            try {
                temporaryTrack = AudioTrackFactory.createTrack(sampleRate, channelMask, bufferSizeBytes);
                if (temporaryTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    boolean performanceModeGranted = sdkInt >= 26 && temporaryTrack.getPerformanceMode() == AudioTrack.PERFORMANCE_MODE_LOW_LATENCY;
                    String requestedRoute = performanceModeGranted ? "low_latency" : "game";
                    if (sdkInt >= 26 && !performanceModeGranted) {
                        error = "performance_mode_not_granted";
                    }
                    creationResult = new ConnectionStatus(temporaryTrack, requestedRoute, error, 28);
                } else {
                    temporaryTrack.release();
                    error = "profile_not_initialized";
                }
            } catch (Throwable creationError) {
                if (temporaryTrack != null) {
                    try {
                        temporaryTrack.release();
                    } catch (RuntimeException ignored) {
                    }
                }
                error = creationError.getClass().getSimpleName();
            }
        } else if (useLowLatencyTrack) {
            error = "sdk_below_21";
        }
        // This is the fallback to a standard music-stream track. It is used when low latency was
        // not requested or its creation failed, and the failure reason stays in error.
        if (creationResult == null) {
            AudioTrack standardTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channelMask,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSizeBytes,
                    AudioTrack.MODE_STREAM);
            creationResult = new ConnectionStatus(standardTrack, "standard", error, 28);
        }
        outputRoute = (String) creationResult.route;
        lastAudioError = (String) creationResult.error;
        AudioTrack nextAudioTrack = (AudioTrack) creationResult.track;
        AudioTrackHolder nextHolder = new AudioTrackHolder(this, nextAudioTrack);

        AudioTrackManager manager = attachment;
        AudioSession nextSession;
        synchronized (manager) {
            if (manager.shutDown) {
                nextSession = null;
            } else {
                Throwable attachFailure = manager.failure;
                if (attachFailure != null) {
                    throw new AudioFailureException(attachFailure);
                }
                // A session from an earlier track must be detached before a new one attaches. The
                // session id grows by one for each attach.
                if (manager.attached != null) {
                    throw new IllegalStateException("audio device still attached");
                }
                long nextId = manager.lastSessionId += 1L;
                nextSession = new AudioSession(nextId, nextHolder);
                manager.attached = nextSession;
                manager.attachCount++;
            }
        }
        // The manager is shut down, so the new track is handed to submitTrack and never adopted.
        // audioTrack and the counters keep their earlier values.
        if (nextSession == null) {
            attachment.submitTrack(nextHolder);
            return;
        }

        audioSession = nextSession;

        if (nextAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            throw new IllegalStateException("AudioTrack initialization failed");
        }

        nextAudioTrack.setStereoVolume(volume, volume);

        jitterBuffer.reset();
        ackTracker.reset();
        AdmissionPolicy policy = scheduler;
        policy.firstTimestamp = Long.MIN_VALUE;
        policy.lastTimestamp = Long.MIN_VALUE;
        policy.count = 0L;
        // A pending drain keeps clock sync, buffer policy and drift monitor state, and only clears
        // the flag. Without a drain, all three start over.
        if (drainSignalled) {
            drainSignalled = false;
        } else {
            clockSync.resetToIdle(nowMs());
            bufferPolicy.unfreeze();
            driftMonitor.reset();
        }
        resetCounters();
        lastDelayUs.set(0);
        bufferDuration.set(0);
        bufferSizeMs = 1000;
        BufferEstimator estimator = (BufferEstimator) bufferCalculator.estimator;
        estimator.current = 1000;
        estimator.target = 1000;
        estimator.lastSample = -1L;
        estimator.lastEvaluation = -estimator.interval;

        framesWritten = 0;
        devicePrimed = false;
        resetDecodeState();

        inputFrameCount = sampleRate;
        bufferCount = channels;
        // Duration of the track buffer in microseconds.
        long bytesPerFrame = channels * 2L;
        // For example, 19200 bytes at 4 bytes per frame and 48000 Hz gives 100000 µs.
        trackBufferUs = bytesPerFrame > 0L
                ? bufferSizeBytes * 1_000_000L / bytesPerFrame / sampleRate
                : 0L;

        gainController.reset();

        audioOutput.updateTrack(nextAudioTrack);
        // audioTrack is published only after the output has been switched to the new track.
        audioTrack = nextAudioTrack;
        trackHolder = new AudioTrackHolder(this, nextAudioTrack);
    }

    /**
     * This returns true only when the whole PCM has been written and no stretched samples are
     * still pending.
     */
    public final boolean canAcceptWrite(int writeOffset, int pcmLength) {
        if (writeOffset >= pcmLength) {
            StretchStream stretchStream = inputQueue.stretchStream;
            if (stretchStream == null || stretchStream.pendingSamples() <= 0) {
                return true;
            }
        }
        return false;
    }

    public final void configureDecoder(CodecConfig config) throws Exception {
        if (aacDecoderBusy) {
            throw new IllegalStateException("previous AAC decoder did not retire");
        }
        // A width that is not positive falls back to 48000 Hz. Any height other than 1 means
        // stereo, and any profile other than Opus means AAC.
        int sampleRate = config.width > 0
                ? config.width
                : 48000;

        int channels = config.height == 1
                ? 1
                : 2;

        String codecType = "audio/opus".equals(config.profile)
                ? "audio/opus"
                : "audio/mp4a-latm";

        // Reuse needs a live decoder, either MediaCodec or Opus, with the same rate, channel count
        // and codec type. lastErrorCode holds the codec MIME type here, so a switch between AAC
        // and Opus always rebuilds.
        if ((codec != null || opusDecoder != null)
                && decoderSampleRate == sampleRate
                && channelCount == channels
                && codecType.equals(lastErrorCode)) {
            return;
        }

        releaseCodec();
        if (aacDecoderBusy) {
            throw new IllegalStateException("AAC release failed");
        }

        frameQueue.flush(4);

        // The new generation is stored in clockOffsetUs, and writePcm stamps it onto every frame.
        // Frames decoded after this point can then be told apart from frames of the previous
        // decoder.
        long generation = nextSequence();
        clockOffsetUs = generation;
        playbackTimer.setGeneration(generation);
        CodecGateway.raiseMax((AtomicLong) clockRegistry.timeline, generation);

        if ("audio/opus".equals(codecType)) {
            opusDecoder = new NativeOpusDecoder(sampleRate, channels);
            decoderSampleRate = sampleRate;
            channelCount = channels;
            lastErrorCode = codecType;
            decoderName = "bundled_libopus";
            audioCodecName = "";
            AudioDiagnostics.DIAG_AUDIO_DECODERS_CREATED.incrementAndGet();
            return;
        }

        MediaFormat format = MediaFormat.createAudioFormat(
                "audio/mp4a-latm",
                sampleRate,
                channels
        );

        // csd-0 is set only when codec-specific data is present.
        if (config.pps.length > 0) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(config.pps));
        }

        if (aacDecoderBusy) {
            throw new IllegalStateException("AAC decoder is still physically owned");
        }
        CodecGateway aacGateway = CodecGateway.COUNTERS;
        // Only one pipeline may hold the shared AAC lease at a time. Re-entry by the current owner
        // is allowed, and any other owner causes a throw.
        synchronized (aacGateway) {
            Object currentOwner = aacGateway.target;
            if (currentOwner != null && currentOwner != this) {
                throw new IllegalStateException("AAC decoder is still physically owned");
            }
            aacGateway.target = this;
        }

        MediaCodec newCodec = null;
        try {
            newCodec = MediaCodec.createDecoderByType("audio/mp4a-latm");
        } catch (Exception error) {
            CodecGateway.COUNTERS.releaseLease(this);
            throw error;
        } catch (Error error) {
            CodecGateway.COUNTERS.releaseLease(this);
            throw error;
        }
        aacGateway.attachCodec(this, newCodec);
        try {
            // closed is checked again after creation, configure and start. A close that lands
            // during any of these steps discards the new codec through the catch below.
            if (closed.get()) {
                throw new IllegalStateException("AAC creation was retired");
            }
            newCodec.configure(format, null, null, 0);
            if (closed.get()) {
                throw new IllegalStateException("AAC configuration was retired");
            }
            newCodec.start();
            if (closed.get()) {
                throw new IllegalStateException("AAC start was retired");
            }
            codec = newCodec;
        } catch (Throwable error) {
            try {
                newCodec.release();
                CodecGateway.COUNTERS.releaseLease(this);
            } catch (Throwable cleanupError) {
                aacDecoderBusy = true;
                error.addSuppressed(cleanupError);
            }
            if (error instanceof Error) {
                throw (Error) error;
            }
            if (error instanceof Exception) {
                throw (Exception) error;
            }
            throw new IllegalStateException("audio_decoder_start_failed", error);
        }
        // The buffer arrays are taken only after a successful start.
        inputBuffers = newCodec.getInputBuffers();
        outputBuffers = newCodec.getOutputBuffers();

        decoderSampleRate = sampleRate;
        channelCount = channels;
        lastErrorCode = "audio/mp4a-latm";
        decoderName = "platform_mediacodec";
        audioCodecName = "";
    }

    public final int classifyFrame(PooledBuffer frame,
                                   int position,
                                   int previousCount,
                                   long frameNs,
                                   long nowNs,
                                   long queueDelayNs,
                                   long calibratedRtp,
                                   long cachedPushTimeNs) {
        int result = 2;
        // Frames with an unknown timestamp or queue delay, or with no earlier frame, get 2.
        if (frameNs != Long.MIN_VALUE && previousCount >= 1 && queueDelayNs != Long.MIN_VALUE) {
            // A queue delay of 180000 ns or more gives 3, before any other check.
            if (queueDelayNs >= 180000L) {
                return 3;
            }
            // Pending backpressure or jitter-buffer frames give 4. Otherwise the frame position
            // and bufferLimits decide between 6, 7, 8 and 1.
            if (backpressureEvents.get() <= 0L
                    && ((ArrayDeque) jitterBuffer.pending).isEmpty()) {
                if (computeFramePosition(frame, position) < 60000L) {
                    return 6;
                }
                int delayClass = bufferLimits.classifyState(frameNs,
                        calibratedRtp,
                        nowNs,
                        cachedPushTimeNs);
                if (delayClass == 2) {
                    return 7;
                }
                if (delayClass == 3) {
                    return 8;
                }
                return 1;
            }
            result = 4;
        }
        return result;
    }

    public final void recordDecodeResult(int result, long cachedPeek) {
        playState = PLAY_STATE_IDLE;
        bufferTracker.active = false;
        rateController.reset();
        PipelineStats counters = this.stats;
        // Only ordinals 0 to 4 are counted, and others are ignored. The timeline only ever moves
        // up to cachedPeek.
        switch (MessageUtil.ordinalOf(result)) {
            case 0:
                counters.firstOutcomeCount += 1L;
                break;
            case 1:
                counters.secondOutcomeCount += 1L;
                break;
            case 2:
                counters.thirdOutcomeCount += 1L;
                break;
            case 3:
                counters.fourthOutcomeCount += 1L;
                break;
            case 4:
                counters.fifthOutcomeCount += 1L;
                break;
            default:
                break;
        }
        CodecGateway.raiseMax((AtomicLong) clockRegistry.timeline, cachedPeek);
    }

    /**
     * This clears the same playback state as a new track, but keeps the track itself and leaves
     * clock sync and buffer policy untouched.
     */
    public final void resetPlayback() {
        playbackTimer.reset();
        ClockState state = clockState;
        state.reference = null;
        state.referencePosition = -1L;
        state.referenceTime = 0L;
        state.invalidate();
        gainController.reset();
        AudioTrack track = audioTrack;
        jitterBuffer.reset();
        ackTracker.reset();
        AdmissionPolicy policy = scheduler;
        policy.firstTimestamp = Long.MIN_VALUE;
        policy.lastTimestamp = Long.MIN_VALUE;
        policy.count = 0L;
        lastDelayUs.set(0);
        bufferDuration.set(0);
        bufferSizeMs = 1000;
        BufferEstimator estimator = (BufferEstimator) bufferCalculator.estimator;
        estimator.current = 1000;
        estimator.target = 1000;
        estimator.lastSample = -1L;
        estimator.lastEvaluation = -estimator.interval;
        driftMonitor.reset();
        resetCounters();

        framesWritten = 0;
        devicePrimed = false;
        resetDecodeState();
        if (track == null) {
            return;
        }
        // The track is paused before the flush, so queued audio is discarded and not played.
        pauseTrack(track);
        track.flush();
        int sampleRate = inputFrameCount;
        if (sampleRate > 0) {
            try {
                // Setting the rate back to the track's sample rate restores normal speed. A device
                // that rejects this keeps its current rate.
                track.setPlaybackRate(sampleRate);
            } catch (RuntimeException ignored) {
            }
        }
    }

}
