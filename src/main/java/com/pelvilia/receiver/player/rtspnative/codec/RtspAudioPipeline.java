package com.pelvilia.receiver.player.rtspnative.codec;

import playback.CallbackDispatcher;
import playback.CheckpointChannel;
import playback.ClockProbe;
import playback.ClockState;
import playback.CounterSet;
import playback.DeviceProfile;
import playback.DriftController;
import playback.FrameClock;
import playback.HeadTracker;
import app.playback.LatencyStats;
import app.playback.ModeTracker;
import app.playback.OutputFreshnessGate;
import playback.OwnershipState;
import playback.PauseTracker;
import playback.PcmChunk;
import playback.PipelineCallback;
import app.playback.PipelineWorker;
import app.playback.PooledBuffer;
import playback.PresentationTracker;
import playback.ProbeTask;
import app.playback.SampleQueue;
import playback.StallRecovery;
import playback.SyncMonitor;
import playback.TerminalTransferState;
import playback.TerminalWorkerState;
import app.playback.TimeWindow;
import playback.TimestampTracker;
import playback.UnderrunMonitor;
import playback.WakeSignal;
import playback.WriteLedger;
import playback.WriteStats;
import playback.AudioFormatSpec;

import app.runtime.control.RuntimeCommand;

import events.PlaybackListener;

import stats.Counter;

import android.media.AudioFormat;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.os.Build;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class RtspAudioPipeline {
    /**
     * Equals Long.MAX_VALUE / 1_000_000, so any frame count up to this bound can be multiplied by
     * 1_000_000 without overflowing a long.
     */
    private static final long MAX_EXPECTED_FRAMES = 9_223_372_036_854L;
    private static final long NANOS_PER_MICRO = 1_000L;

    public static final String[] METRIC_KEYS = {"trackGeneration", "timelineGeneration", "rawResult", "requestedBytes",
            "offsetBytes", "chunkBytes", "frameBytes", "holdMask", "primed", "sonic", "writeElapsedMs",
            "submittedFrames", "observedHeadFrames", "ownerPlaying", "zeroActiveMs", "failureCount", "recoveryCount",
            "recoveryAttempt", "released", "codecWorkerExited", "deviceWorkerExited", "deviceCleanupComplete",
            "droppedFaultFacts", "cancellationFailures", "releaseFailures"};
    public volatile boolean drainDone;
    public AudioFormatSpec formatSpec;
    public volatile int decoderSampleRate;
    public volatile int channelCount;
    public volatile int pcmEncoding;
    public volatile int playState;
    public volatile boolean audioClockEventsEnabled;
    public volatile int outputSampleRate;
    public volatile long latestPositionUs;
    public volatile boolean devicePrimed;
    public volatile long basePositionUs;
    public volatile long clockOffsetUs;
    public long framesWritten;
    public PcmChunk pendingChunk;
    public int pendingOffset;
    public boolean streamDiscontinuity;
    public long lastWriteAtMs;
    public volatile boolean resumePending;
    public long reinitializedAt;
    public boolean wallClockAnchored;
    public long highestAudioPts;
    public short gainLeft;
    public short gainRight;
    public boolean rampPending;
    public long startedAtMs;
    public volatile long lastPresentationUs;
    public MediaCodec codec;
    public volatile long lastWriteMs;
    public NativeOpusDecoder opusDecoder;
    public ByteBuffer[] inputBuffers;
    public ByteBuffer[] outputBuffers;
    public volatile AudioTrack audioTrack;
    public int trackSampleRate;
    public int trackChannelMask;
    public volatile String codecMime;
    public int trackBufferSizeBytes;
    public int trackFrameSize;
    public long lastCodecInputUs;
    public boolean codecConfigured;
    public volatile int trackGeneration;
    public volatile boolean codecStarted;
    public volatile boolean inputEnded;
    public volatile boolean outputEnded;
    public final WakeSignal wakeSignal;
    public PlaybackListener listener;
    public final AtomicLong expectedToken;
    public final WriteLedger writeLedger;
    public final FrameClock frameClock;
    public final HeadTracker headTracker;
    public final TimestampTracker timestampTracker;
    public volatile String statusJson;
    public final CounterSet clockCounters;
    public final PresentationTracker presentationTracker;
    public final UnderrunMonitor underrunMonitor;
    public final DriftController driftController;
    public final AtomicBoolean errored;
    public final AtomicBoolean stopRequested;
    public final AtomicInteger pendingWrites;
    public final AtomicReference errorCode;
    public final CounterSet stageCounters;
    public final AtomicBoolean codecCleanupComplete;
    public final DeviceProfile deviceProfile;
    public final PauseTracker pauseTracker;
    public final CallbackDispatcher callbackDispatcher;
    public final AtomicBoolean codecWorkerExited;
    public final AtomicBoolean deviceWorkerExited;
    public final AtomicReference renderThreadFailure;
    public final AtomicBoolean resetRequested;
    public final AtomicBoolean flushRequested;
    public final AtomicBoolean legacyTimestampMode;
    public final AtomicLong generation;
    public final AtomicLong adaptedPtsCount;
    public final AtomicLong lateCount;
    public final AtomicLong earlyCount;
    public final AtomicLong drainWarningCount;
    public final AtomicLong mediaTime;
    public volatile float playbackSpeed;
    public final AtomicLong syncTime;
    public final AtomicLong bytesOut;
    public final AtomicLong framesWrittenMax;
    public final AtomicLong timelinePlaybackHead;
    public final AtomicLong audioPresentedFrames;
    public final AtomicLong lastObservedPlaybackPosition;
    public final AtomicLong audioTimestampFrames;
    public final AtomicLong audioRequestedBytes;
    public final AtomicLong anchorWallClockUs;
    public final AtomicLong audioHeadOffset;
    public final ArrayDeque presentationQueue;
    public volatile String decoderName;
    public volatile String lastErrorDetail;
    public final AtomicLong watchdogStartTime;
    public final AtomicLong flushCounter;
    public final AtomicLong sessionEpoch;
    public final AtomicLong lastResetRequestedAtMs;
    public final AtomicLong lastLinearPresentationUs;
    public final AtomicLong lastDiscardedAtMs;
    public final AtomicLong discardedBytes;
    public volatile String latencyMode;
    public volatile String lastStopReason;
    public final AtomicLong discardedTotalBytes;
    public final ClockProbe clockProbe;
    public volatile TimeWindow positionCalibration;
    public final AtomicLong pipelineGeneration;
    public final AtomicLong audioFramesReceived;
    public final AtomicLong ptsCounter;
    public final AtomicLong outOfOrderCount;
    public final AtomicLong bufferedFrames;
    public final AtomicLong scheduledFrames;
    public final AtomicLong queueLowMs;
    public final AtomicLong queueHighMs;
    public final AtomicLong underrunCount;
    public final AtomicLong decodeErrorCount;
    public final AtomicLong codecSubmitCount;
    public final AtomicLong outputDequeueCount;
    public final AtomicLong firstPtsMs;
    public final AtomicLong firstObservedPresentationUs;
    public final LatencyStats latencyStats;
    public final AtomicLong encodedFramesDecoded;
    public volatile int bufferSizeMs;
    public final AtomicLong nativePlaybackStartUs;
    public final AtomicLong audioPtsValue;
    public final AtomicLong queuedBytes;
    public final AtomicLong mappingRetryScheduledAtMs;
    public final AtomicLong bytesConsumed;
    public final AtomicLong bytesReceived;
    public final AtomicLong totalFramesIn;
    public final AtomicLong decodeCallbackCount;
    public final AtomicLong audioQueueNs;
    public final AtomicLong timestampProbeCount;
    public final AtomicLong timestampFutureGapCount;
    public final AtomicLong writeReturnCount;
    public final AtomicLong writeExceptionCount;
    public final SyncMonitor syncMonitor;
    public final CheckpointChannel checkpointChannel;
    public final TerminalWorkerState terminalWorkerState;
    public final TerminalTransferState terminalTransferState;
    public final StallRecovery stallRecovery;
    public final AudioTimestamp deviceTimestamp;
    public final Counter resetCounter;
    public final AtomicBoolean resetPending;
    public final ClockState clockState;
    public final WriteStats writeStats;
    public final OwnershipState ownershipState;
    public volatile long baseTimestamp;
    public long lastTimestampNs;
    public boolean firstWrite;
    public volatile long timelineGeneration;
    public long observedTimelineGeneration;
    public long lastPtsNs;
    public long pausedTimestampNs;
    public long lastAnchorUs;
    public final RuntimeCommand runtimeCommand;
    public final ModeTracker audioMode;
    public final boolean applyHostSpeedPolicy;
    public final long minLatency;
    public final long maxLatency;
    public final long jitterBudget;
    public final long primeThreshold;
    public final OutputFreshnessGate freshnessGate;
    public final boolean timestampClockEnabled;
    public final TimeWindow jitterRange;
    public final SampleQueue audioPipe;
    public final Thread codecThread;
    public final Thread deviceThread;

    public RtspAudioPipeline(int maxAudioQueueChunks, long audioQueueMaxBytes, long maxBatchWaitUs,
            long primeThreshold, long primeWindow, long minLatency, long maxLatency, long jitterBudget,
            boolean lowLatency, boolean applyHostSpeedPolicy, RuntimeCommand runtimeCommand) {
        ModeTracker mode = lowLatency ? new ModeTracker(20, 20, "low_latency") : new ModeTracker(40, 60, "standard");
        wakeSignal = new WakeSignal(1);
        listener = PlaybackListener.NONE;
        expectedToken = new AtomicLong();
        writeLedger = new WriteLedger();
        frameClock = new FrameClock();
        headTracker = new HeadTracker();
        timestampTracker = new TimestampTracker();
        statusJson = "{}";
        clockCounters = new CounterSet(new String[]{"write", "playbackHead", "timestamp"});
        presentationTracker = new PresentationTracker();
        underrunMonitor = new UnderrunMonitor();
        driftController = new DriftController();
        errored = new AtomicBoolean();
        stopRequested = new AtomicBoolean();
        pendingWrites = new AtomicInteger();
        errorCode = new AtomicReference<>();
        stageCounters = new CounterSet(3);
        codecCleanupComplete = new AtomicBoolean();
        deviceProfile = new DeviceProfile();
        pauseTracker = new PauseTracker();
        PipelineCallback callback = new PipelineCallback(0, this);
        callbackDispatcher = new CallbackDispatcher(callback);
        codecWorkerExited = new AtomicBoolean();
        deviceWorkerExited = new AtomicBoolean();
        renderThreadFailure = new AtomicReference<>();
        resetRequested = new AtomicBoolean();
        flushRequested = new AtomicBoolean();
        int sdkInt = Build.VERSION.SDK_INT;
        legacyTimestampMode = new AtomicBoolean(false);
        generation = new AtomicLong(1L);
        adaptedPtsCount = new AtomicLong();
        lateCount = new AtomicLong();
        earlyCount = new AtomicLong();
        drainWarningCount = new AtomicLong();
        mediaTime = new AtomicLong();
        playbackSpeed = 1.0F;
        syncTime = new AtomicLong();
        bytesOut = new AtomicLong();
        framesWrittenMax = new AtomicLong();
        timelinePlaybackHead = new AtomicLong();
        audioPresentedFrames = new AtomicLong();
        lastObservedPlaybackPosition = new AtomicLong();
        audioTimestampFrames = new AtomicLong();
        audioRequestedBytes = new AtomicLong();
        anchorWallClockUs = new AtomicLong();
        audioHeadOffset = new AtomicLong();
        presentationQueue = new ArrayDeque<>();
        decoderName = "none";
        lastErrorDetail = "";
        watchdogStartTime = new AtomicLong();
        flushCounter = new AtomicLong();
        sessionEpoch = new AtomicLong();
        lastResetRequestedAtMs = new AtomicLong();
        lastLinearPresentationUs = new AtomicLong();
        lastDiscardedAtMs = new AtomicLong();
        discardedBytes = new AtomicLong();
        latencyMode = "standard";
        lastStopReason = "";
        discardedTotalBytes = new AtomicLong();
        ProbeTask probeTask = new ProbeTask(0);
        clockProbe = new ClockProbe(probeTask);
        positionCalibration = TimeWindow.ZERO;
        pipelineGeneration = new AtomicLong();
        audioFramesReceived = new AtomicLong();
        ptsCounter = new AtomicLong();
        outOfOrderCount = new AtomicLong();
        bufferedFrames = new AtomicLong();
        scheduledFrames = new AtomicLong();
        queueLowMs = new AtomicLong();
        queueHighMs = new AtomicLong();
        underrunCount = new AtomicLong();
        decodeErrorCount = new AtomicLong();
        codecSubmitCount = new AtomicLong();
        outputDequeueCount = new AtomicLong();
        firstPtsMs = new AtomicLong();
        firstObservedPresentationUs = new AtomicLong();
        latencyStats = new LatencyStats();
        encodedFramesDecoded = new AtomicLong();
        bufferSizeMs = 1000;
        nativePlaybackStartUs = new AtomicLong();
        audioPtsValue = new AtomicLong();
        queuedBytes = new AtomicLong();
        mappingRetryScheduledAtMs = new AtomicLong();
        bytesConsumed = new AtomicLong();
        bytesReceived = new AtomicLong();
        totalFramesIn = new AtomicLong();
        decodeCallbackCount = new AtomicLong();
        audioQueueNs = new AtomicLong();
        timestampProbeCount = new AtomicLong();
        timestampFutureGapCount = new AtomicLong();
        writeReturnCount = new AtomicLong();
        writeExceptionCount = new AtomicLong();
        syncMonitor = new SyncMonitor();
        checkpointChannel = new CheckpointChannel();
        terminalWorkerState = new TerminalWorkerState();
        terminalTransferState = new TerminalTransferState();
        stallRecovery = new StallRecovery();
        deviceTimestamp = new AudioTimestamp();
        resetCounter = new Counter(1);
        resetPending = new AtomicBoolean();
        clockState = new ClockState();
        writeStats = new WriteStats();
        ownershipState = new OwnershipState();
        baseTimestamp = -1L;
        lastTimestampNs = Long.MIN_VALUE;
        firstWrite = true;
        timelineGeneration = 1L;
        // Starts equal to timelineGeneration, so no timeline change is seen before the first real
        // one.
        observedTimelineGeneration = 1L;
        lastPtsNs = Long.MIN_VALUE;
        pausedTimestampNs = -1L;
        lastAnchorUs = Long.MIN_VALUE;
        this.runtimeCommand = runtimeCommand;
        audioMode = mode;
        this.applyHostSpeedPolicy = applyHostSpeedPolicy;
        // Clamps the latency bounds so that 0 <= min <= max and max >= 1. For example, min 50 with
        // max 0 becomes max 50, and min 0 with max 0 becomes max 1.
        this.minLatency = Math.max(0L, minLatency);
        this.maxLatency = Math.max(this.minLatency, Math.max(1L, maxLatency));
        this.jitterBudget = Math.max(0L, jitterBudget);
        this.primeThreshold = Math.max(0L, primeThreshold);
        freshnessGate = new OutputFreshnessGate(sdkInt);
        boolean lowLatencyMode = "low_latency".equals(audioMode.mode);
        // The timestamp clock is always used on API 21-22; on later APIs only outside low-latency mode.
        boolean useTimestampClock;
        if (sdkInt >= 21 && (sdkInt <= 22 || !lowLatencyMode)) {
            useTimestampClock = true;
        } else {
            useTimestampClock = false;
        }
        timestampClockEnabled = useTimestampClock;
        // The final field keeps a copy for reads without locking. The clockState copy is written
        // while holding its monitor.
        synchronized (clockState) {
            clockState.timestampClockEnabled = useTimestampClock;
        }
        jitterRange = new TimeWindow(primeThreshold, primeWindow, 2);
        audioPipe = new SampleQueue(maxAudioQueueChunks, audioQueueMaxBytes, maxBatchWaitUs, false);
        // Every field is assigned before the workers start. Thread.start then guarantees the new
        // threads see these values.
        driftController.setGeneration(generation.get());
        PipelineWorker codecWorker = new PipelineWorker(this, 0);
        codecThread = new Thread(codecWorker, "CastNativeRtspAudioCodec");
        PipelineWorker deviceWorker = new PipelineWorker(this, 1);
        deviceThread = new Thread(deviceWorker, "CastNativeRtspAudioDevice");
        // Daemon workers do not keep the process alive on their own.
        codecThread.setDaemon(true);
        deviceThread.setDaemon(true);
        // The device worker is started first. If its start throws, the codec worker is never
        // started.
        try {
            deviceThread.start();
            codecThread.start();
        } catch (Throwable e) {
            // Workers that never started are marked as exited so shutdown does not wait for them.
            Thread.State deviceState = deviceThread.getState();
            Thread.State notStarted = Thread.State.NEW;
            // NEW means start never took effect for this thread.
            if (deviceState == notStarted) {
                deviceWorkerExited.set(true);
            }
            if (codecThread.getState() == notStarted) {
                codecWorkerExited.set(true);
                // A codec worker that never ran also counts as having finished its cleanup.
                codecCleanupComplete.set(true);
            }
            try {
                failPipeline("NATIVE_RTSP_AUDIO_OWNER_START_FAILED", e);
            } finally {
                shutdown();
            }
        }
    }

    /**
     * A non-positive insertion time is never stale. The elapsed time must exceed 2000 ms strictly,
     * so exactly 2000 ms is not stale.
     */
    public static boolean isStale(long insertedAtMs, long nowMs) {
        return insertedAtMs > 0L && nowMs >= 0L && nowMs - insertedAtMs > 2000L;
    }

    /**
     * True when the absolute difference exceeds 2000. A non-positive audio clock always gives
     * false.
     */
    public static boolean isClockSkewed(long audioClockUs, long playbackUs) {
        return audioClockUs > 0L && playbackUs >= 0L
                && (playbackUs >= audioClockUs ? playbackUs - audioClockUs : audioClockUs - playbackUs) > 2000L;
    }

    /**
     * Lock-free monotonic maximum. A negative candidate counts as 0. If another thread changes the
     * value between get and compareAndSet, the loop retries with the new value. It returns as soon
     * as the stored value is already at least the candidate.
     */
    public static void raiseMax(AtomicLong target, long candidate) {
        long safe = Math.max(0L, candidate);
        while (true) {
            long current = target.get();
            if (safe <= current || target.compareAndSet(current, safe)) {
                return;
            }
        }
    }

    /**
     * Any negative input or a non-positive max yields false. Otherwise currentUs may reach up to
     * the larger of anchorUs and maxUs.
     */
    public static boolean isInRange(long anchorUs, long currentUs, long maxUs) {
        if (anchorUs < 0L || currentUs < 0L || maxUs <= 0L) {
            return false;
        }
        long boundedFuture = Math.max(anchorUs, maxUs);
        return currentUs <= boundedFuture;
    }

    /**
     * Fallbacks are used only when asked for. A negative fallback can never lower the result below
     * the clamped primary.
     */
    public static long maxWithFallback(long primary, long fallbackA, long fallbackB, boolean useFallbacks) {
        long best = Math.max(0L, primary);
        if (!useFallbacks) {
            return best;
        }
        best = Math.max(best, fallbackA);
        best = Math.max(best, fallbackB);
        return Math.max(0L, best);
    }

    public static boolean isFloatEncoding(int encoding) {
        return encoding == AudioFormat.ENCODING_PCM_FLOAT;
    }

    /**
     * Milliseconds from the monotonic nanoTime clock, not wall time. Only differences between two
     * readings are meaningful.
     */
    public static long nowMs() {
        return System.nanoTime() / 1_000_000L;
    }

    /**
     * Returns Long.MAX_VALUE for negative frames, a non-positive rate, or a count above
     * MAX_EXPECTED_FRAMES. Division truncates: 960 frames at 48000 Hz give 20000 us, and 1 frame
     * at 44100 Hz gives 22 us.
     */
    public static long framesToMicros(int rate, long frames) {
        if (frames < 0L || rate <= 0 || frames > MAX_EXPECTED_FRAMES) {
            return Long.MAX_VALUE;
        }
        return frames * 1_000_000L / rate;
    }

    public static long ptsForSample(PooledBuffer buffer, int byteOffset, long startUs, long ptsOffsetUs,
            long audioDelayUs) {
        // Long.MAX_VALUE marks an out-of-range or negative input, and also an offset that is not
        // on a frame boundary.
        if (byteOffset < 0 || byteOffset > buffer.length
                || startUs < 0L || ptsOffsetUs < 0L || audioDelayUs < 0L) {
            return Long.MAX_VALUE;
        }
        // 16-bit samples: two bytes per channel.
        int frameSizeBytes = Math.max(1, buffer.channels * 2);
        if (byteOffset % frameSizeBytes != 0) {
            return Long.MAX_VALUE;
        }
        // Counts the frames from byteOffset to the end of the buffer. For 16-bit stereo (4-byte
        // frames), length 3840 and offset 1920 give 480 frames, which is 10000 us at 48000 Hz.
        long frameOffset = (buffer.length - byteOffset) / frameSizeBytes;
        long durationUs = framesToMicros(buffer.sampleRate, frameOffset);
        // Nested saturating adds cap the sum at Long.MAX_VALUE instead of wrapping.
        return saturatingAdd(startUs, saturatingAdd(ptsOffsetUs,
                saturatingAdd(durationUs, audioDelayUs)));
    }

    /**
     * Long.MIN_VALUE is the failure result here, unlike framesToMicros, so callers must check for
     * it. Example: base 1_000_000 plus 480 frames at 48000 Hz gives 1_010_000.
     */
    public static long addFramesToTimestamp(long baseUs, long frameDelta, int sampleRate) {
        if (baseUs < 0L || frameDelta < 0L || sampleRate <= 0 || frameDelta > MAX_EXPECTED_FRAMES) {
            return Long.MIN_VALUE;
        }
        long deltaUs = frameDelta * 1_000_000L / sampleRate;
        // Rejects a sum that would pass Long.MAX_VALUE rather than saturating.
        if (baseUs > Long.MAX_VALUE - deltaUs) {
            return Long.MIN_VALUE;
        }
        return baseUs + deltaUs;
    }

    public static short readShortLE(int byteOffset, byte[] pcm) {
        // Only the low byte is masked. The high byte keeps its sign, so the result is a signed
        // 16-bit sample. The caller must keep byteOffset + 1 inside the array.
        int lo = pcm[byteOffset] & 0xFF;
        int hi = pcm[byteOffset + 1];
        return (short) ((hi << 8) | lo);
    }

    /**
     * Negative inputs count as zero, and the sum is capped at Long.MAX_VALUE.
     */
    public static long sumNonNegative(long left, long right) {
        long safeLeft = Math.max(0L, left);
        long safeRight = Math.max(0L, right);
        if (safeLeft > Long.MAX_VALUE - safeRight) {
            return Long.MAX_VALUE;
        }
        return safeLeft + safeRight;
    }

    /**
     * Only a positive right operand is checked; the result is clamped at Long.MAX_VALUE when that
     * addition would overflow.
     */
    public static long saturatingAdd(long left, long right) {
        if (right > 0L && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    /**
     * A non-positive now is treated as unknown and gives false.
     */
    public static boolean isBefore(long timeNs, long nowNs) {
        return nowNs > 0L && timeNs < nowNs;
    }

    /**
     * Never true for a non-terminal call or an unset (non-positive) start or deadline. A negative
     * timeout counts as zero. Example: start 1000, timeout 500, deadline 1500 gives true.
     */
    public static boolean isDeadlineReached(long startNs, long deadlineNs, long timeoutNs, boolean terminal) {
        if (!terminal || startNs <= 0L || deadlineNs <= 0L) {
            return false;
        }
        return deadlineNs >= saturatingAdd(startNs, Math.max(0L, timeoutNs));
    }

    public static boolean isGapExceeded(long lastNs, long baseNs, long currentNs, long thresholdUs) {
        // lastNs is only checked for being positive. A current time at or before the base never
        // counts as a gap.
        if (lastNs <= 0L || baseNs <= 0L || currentNs <= baseNs) {
            return false;
        }
        long clampedThresholdUs = Math.max(1L, thresholdUs);
        // The threshold is at least 1 us. It is converted to ns with an overflow guard: 2000 us
        // becomes 2_000_000 ns.
        long thresholdNs = clampedThresholdUs > Long.MAX_VALUE / NANOS_PER_MICRO
                ? Long.MAX_VALUE
                : clampedThresholdUs * NANOS_PER_MICRO;
        return currentNs - baseNs > thresholdNs;
    }

    /**
     * Logical NAND: false only when both arguments are true.
     */
    public static boolean notBoth(boolean first, boolean second) {
        return !first || !second;
    }

    /**
     * True for API levels 21 and 22 inclusive.
     */
    public static boolean isLollipopSdk(int sdk) {
        return Build.VERSION_CODES.LOLLIPOP <= sdk
                && sdk <= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    // Blends the first frames (at most 5 ms) of 16-bit PCM from the previous sample values into the new data.
    public static void rampPcm(byte[] pcm,
                               int offset, int length,
                               int channels,
                               int sampleRate,
                               short leftTarget,
                               short rightTarget
    ) {
        // Any channel count other than 1 is treated as interleaved stereo, with the right sample 2
        // bytes after the left.
        int ch = channels == 1 ? 1 : 2;
        int bytesPerFrame = ch * 2;
        // A null array gives zero usable bytes, so the loop never runs. Offset and length are
        // clipped to the array, and a trailing partial frame is left untouched.
        int start = pcm == null ? 0 : Math.max(0, Math.min(offset, pcm.length));
        int usable = pcm == null ? 0 : Math.max(0, Math.min(length, pcm.length - start));

        int frames = usable / bytesPerFrame;
        // 5 ms of frames, at least one: 48000 Hz gives 240, 44100 Hz gives 220. A zero or negative
        // rate still gives 1.
        int cap = Math.max(1, sampleRate * 5 / 1000);
        int steps = Math.min(frames, cap);

        for (int i = 0; i < steps; i++) {
            int r1 = steps - (i + 1);
            int idx = start + i * bytesPerFrame;

            short lIn = readShortLE(idx, pcm);
            short lOut = (short) Math.max(-32768, Math.min(32767, (lIn * (i + 1) + leftTarget * r1) / steps));
            // Written back little-endian to match readShortLE.
            pcm[idx] = (byte) (lOut & 0xFF);
            pcm[idx + 1] = (byte) ((lOut >>> 8) & 0xFF);

            if (ch == 2) {
                idx += 2;
                short rIn = readShortLE(idx, pcm);
                short rOut = (short) Math.max(-32768, Math.min(32767, (rIn * (i + 1) + r1 * rightTarget) / steps));
                pcm[idx] = (byte) (rOut & 0xFF);
                pcm[idx + 1] = (byte) ((rOut >>> 8) & 0xFF);
            }
        }
    }

    public static void rampPcmFromStart(byte[] pcm, int length, int channels,
                                        int sampleRate, short leftInit, short rightInit) {
        rampPcm(pcm, 0, length, channels, sampleRate, leftInit, rightInit);
    }

    /**
     * Either way the result is never negative. The delta is added with saturation.
     */
    public static long accumulateOffset(long base, long delta, boolean ignoreDelta) {
        if (ignoreDelta) {
            return Math.max(0L, base);
        }
        return sumNonNegative(base, Math.max(0L, delta));
    }

    /**
     * A zero or negative candidate falls through to the fallback, which is also clamped at 0.
     */
    public static long firstPositive(long candidate, long fallback) {
        long first = Math.max(0L, candidate);
        if (first > 0L) {
            return first;
        }
        return Math.max(0L, fallback);
    }
}
