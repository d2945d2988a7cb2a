/*
 * Decodes an RTSP session's audio and plays it through an AudioTrack while tracking its media
 * position. A codec worker and a device worker, both PipelineWorker threads, share this object.
 * Decoded Opus or AAC PCM is cut into 10 ms pooled chunks tagged with the decoder generation and
 * queued in frameQueue. runPlaybackLoop takes each chunk and then waits, drops, resyncs or writes
 * it, either directly or through the Sonic stretch stage. resolvePlaybackState and updatePlayback
 * turn the playback head and timestamps into positions for runtimeCommand and detect stalls.
 * configureDecoder precedes decoding, and shutdown runs requestStop, then releaseAudio, then
 * tryCompleteRelease.
 */
package com.pelvilia.receiver.player.rtspnative.codec;

import playback.CounterSet;
import app.playback.LatencyStats;
import app.playback.ModeTracker;
import app.playback.OutputFreshnessGate;
import app.playback.PipelineWorker;
import app.playback.PooledBuffer;
import app.playback.SampleQueue;
import app.playback.TimeWindow;
import app.runtime.control.RuntimeCommand;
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
import app.playback.AudioBufferQueue;
import app.playback.AudioTrackCompat;
import app.playback.BufferPool;
import app.playback.ComponentHolder;
import app.playback.ForwardGapStats;
import app.playback.PlaybackStateTracker;
import app.playback.RuntimeEnums;
import app.playback.SessionToken;
import app.playback.StallRecoveryStateMachine;
import app.playback.SyncStateStats;
import app.playback.UnderrunSnapshot;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import java.util.concurrent.locks.ReentrantLock;
import playback.AnchorGate;
import playback.DriftMonitor;
import playback.HandoffResult;
import playback.JavaTimeStretcher;
import app.playback.SonicAudioProcessor;
import playback.OutputLatencyTracker;
import playback.SonicStretchStage;
import playback.StagedBlock;
import playback.StagedOutput;
import playback.StretchResults;
import playback.StretchStats;
import app.playback.StretchStream;
import playback.StretchTimeline;
import app.playback.TimeSegment;
import app.playback.AebOutputStream;
import playback.TrackClock;
import com.pelvilia.receiver.audio.sonic.NativeSonicBridge;
import app.playback.AudioTrackManager;
import app.playback.ChunkedLineParser;
import app.playback.RawPcmSource;
import app.playback.CodecStateException;
import app.playback.PausableClock;
import app.playback.PipelineCounters;
import app.playback.PlaybackSpeedPolicy;
import app.playback.RenderGate;
import playback.RtspEventSink;
import app.playback.SequenceCounter;
import app.playback.SyncController;
import app.playback.TimeMath;
import app.playback.TrackTask;
import audio.RateState;
import app.playback.AudioTrackHolder;
import app.playback.CodecConfig;
import app.playback.CodecGateway;
import app.playback.FrameDropTracker;
import audio.PendingTask;
import app.playback.PlaybackStateException;
import app.playback.PositionDebouncer;
import app.playback.ReconnectPolicy;
import exec.ActionTask;
import exec.SyncEstimator;
import app.capability.ErrorCategory;
import com.pelvilia.receiver.player.rtspnative.NativeRtspPlayer;
import playback.DiscontinuityStats;
import playback.DropPolicy;
import app.playback.ImageDiskCache;
import playback.PendingRequest;
import playback.PositionAnchor;
import app.playback.ReleaseFailedException;
import playback.ReleaseTracker;
import playback.StabilityTracker;
import playback.SyncDecider;
import app.playback.AudioPlaybackSync;
import playback.PositionEstimate;
import playback.StallListener;
import playback.TimestampBackoff;
import timing.TimestampCache;
import android.media.MediaFormat;
import pipeline.AudioFailureException;
import pipeline.ConnectionStatus;
import audio.AudioTrackFactory;
import android.media.AudioManager;

/**
 * Nearly all state is public fields that PipelineWorker and the helper objects reach. Volatile and
 * atomic fields are read across threads, while plain fields such as framesWritten, parserBuffer
 * and the stretch bookkeeping are updated without locks by the playback paths shown here.
 */
public final class RtspAudioPipeline {
    /**
     * Long.MAX_VALUE divided by 1_000_000, rounded down. Any frame count at or below it can be
     * multiplied by 1_000_000 without overflowing a long, which is why framesToMicros and
     * addFramesToTimestamp reject larger counts.
     */
    private static final long MAX_EXPECTED_FRAMES = 9_223_372_036_854L;
    private static final long NANOS_PER_MICRO = 1_000L;

    /**
     * Each key pairs by index with the values array built in reportState; both hold 25 entries, so
     * a new key needs its value at the same position there.
     */
    public static final String[] METRIC_KEYS = {"trackGeneration", "timelineGeneration", "rawResult", "requestedBytes",
            "offsetBytes", "chunkBytes", "frameBytes", "holdMask", "primed", "sonic", "writeElapsedMs",
            "submittedFrames", "observedHeadFrames", "ownerPlaying", "zeroActiveMs", "failureCount", "recoveryCount",
            "recoveryAttempt", "released", "codecWorkerExited", "deviceWorkerExited", "deviceCleanupComplete",
            "droppedFaultFacts", "cancellationFailures", "releaseFailures"};
    /**
     * Set by onDrainComplete. While it is set, isTrackActive is false, so writePcm writes nothing,
     * and updatePlayback adds bit 4 to the hold mask and keeps the track paused.
     */
    public volatile boolean drainDone;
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
    /**
     * Frames the current track has accepted through writePending and the stretch write path;
     * initAudioTrack, resetPlayback and releaseOutput set it back to 0. updatePlayback compares it
     * with the unwrapped head to tell a stalled head from a drained one, and the stretch path uses
     * it as the physical frame number of the next write.
     */
    public long framesWritten;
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
    /**
     * Resync ticket. syncClock arms it with the current generation, nextSequence carries an armed
     * (positive) ticket forward to each new generation, and writePending disarms it with a
     * compare-and-set to 0 once the clock has settled. 0 means no resync is pending.
     */
    public final AtomicLong expectedToken;
    public volatile String statusJson;
    public final CounterSet clockCounters;
    /**
     * Latch for reportFailure: only the call that flips it from false to true reports, and
     * clearFailureState lowers it again for a new output.
     */
    public final AtomicBoolean errored;
    public final AtomicBoolean stopRequested;
    public final AtomicInteger pendingWrites;
    public final AtomicReference errorCode;
    public final CounterSet stageCounters;
    public final AtomicBoolean codecCleanupComplete;
    public final AtomicBoolean codecWorkerExited;
    public final AtomicBoolean deviceWorkerExited;
    public final AtomicReference renderThreadFailure;
    public final AtomicBoolean resetRequested;
    public final AtomicBoolean flushRequested;
    public final AtomicBoolean legacyTimestampMode;
    /**
     * Decoder generation, starting at 1 and advanced by nextSequence. Chunks carry it, and
     * writePcm refuses to write when the epoch it is given differs from the current value.
     */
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
    /**
     * The same object is also held as clockSync; buildStats and adjustPlaybackRate lock on it
     * before reading or changing its fields.
     */
    public final StallRecoveryStateMachine stallRecovery;
    public final AudioTimestamp deviceTimestamp;
    public final AtomicBoolean resetPending;
    public final PlaybackStateTracker clockState;
    public volatile long baseTimestamp;
    public long lastTimestampNs;
    public boolean firstWrite;
    public volatile long timelineGeneration;
    public long observedTimelineGeneration;
    public long lastPtsNs;
    public long pausedTimestampNs;
    public long lastAnchorUs;
    /**
     * Link to the owning player. text holds the player that receives failures and value holds the
     * SyncEstimator told about dropped audio. update takes new media positions, and stop/start
     * restart the A/V estimator.
     */
    public final RuntimeCommand runtimeCommand;
    public final ModeTracker audioMode;
    public final boolean applyHostSpeedPolicy;
    public final long minLatency;
    public final long maxLatency;
    public final long jitterBudget;
    public final long primeThreshold;
    public final OutputFreshnessGate freshnessGate;
    /**
     * Fixed at construction from the SDK level and the mode, as chosen in the constructor.
     */
    public final boolean timestampClockEnabled;
    public final TimeWindow jitterRange;
    public final Thread codecThread;
    public final Thread deviceThread;

    /**
     * Clamps the latency arguments, builds every queue, pool and tracker, and assigns the fields
     * declared further down as well. Only then does it start the device worker and the codec
     * worker as daemon threads, so neither worker runs before every field is assigned. If a thread
     * start fails, the failure is reported and followed by requestStop.
     */
    public RtspAudioPipeline(int maxAudioQueueChunks, long audioQueueMaxBytes, long maxBatchWaitUs,
            long primeThreshold, long primeWindow, long minLatency, long maxLatency, long jitterBudget,
            boolean lowLatency, boolean applyHostSpeedPolicy, RuntimeCommand runtimeCommand) {
        // The mode string picked here is read back through audioMode.mode for the timestamp-clock
        // choice and by buildStats; the two numbers are handed to ModeTracker as they stand.
        ModeTracker mode = lowLatency ? new ModeTracker(20, 20, "low_latency") : new ModeTracker(40, 60, "standard");
        // Decoded PCM waits in frameQueue; 10 ms chunks come from one pool sized to the queue (a
        // 10 ms chunk of 48 kHz stereo 16-bit PCM is 1920 bytes).
        frameQueue = new AudioBufferQueue(maxAudioQueueChunks, audioQueueMaxBytes);
        clockSource = new BufferPool(Math.max(1, maxAudioQueueChunks) + 8, 4096);
        // clockSource and bufferPool name one pool. The array-taking writePcm draws chunks from
        // it, resetPlaybackClock resets it, and buildStats reports its free count and allocated
        // bytes.
        bufferPool = clockSource;
        // A second queue of the same capacity. Its unwrap and estimate turn head frames into
        // presentation times, and initAudioTrack and resetPlayback flush it. An empty syncQueue is
        // required both for entering stretch and for settling a resync in writePending.
        syncQueue = new AudioBufferQueue(Math.max(1, maxAudioQueueChunks), audioQueueMaxBytes);
        // Sequence maxima: target = last drawn sequence, state = last resync generation,
        // timeline = last decoder generation.
        clockRegistry = new CodecGateway(new AtomicLong(), new AtomicLong(), new AtomicLong());
        timestampCache = new TimestampCache();
        stretchStage = new SonicStretchStage();
        // The input side's pending task; it follows the stretch stage and the stream it feeds.
        inputQueue = new StretchStream(2);
        inputQueue.stage = stretchStage;
        // Late-buffer and write-loop decisions of the device loop, and its queued-frame count.
        dropPolicy = new DropPolicy();
        syncDecider = new SyncDecider();
        stability = new StabilityTracker();
        queuedFrames = new AtomicLong();
        latencyTracker = new OutputLatencyTracker();
        clock = new TrackClock();
        // Track sessions are managed here: initAudioTrack attaches a TrackTask to the manager,
        // releaseOutput hands the session back for release, and requestStop shuts the manager down
        // so no new track is adopted.
        attachment = new AudioTrackManager(this);
        // Underrun accounting of the current track (playback's ComponentHolder in its underrun role).
        audioOutput = new ComponentHolder(new AudioTrackCompat());
        writeProgress = new PausableClock();
        pauseClock = new PausableClock();
        gainController = new PausableClock();
        // The index passed to recordSlowCall follows this name order: writePcm records under 0,
        // getPlaybackHead under 1 and resolvePlaybackState's getTimestamp under 2.
        clockSamples = new CodecGateway(new String[]{"write", "playbackHead", "timestamp"});
        // Encoded audio units wait here for the codec thread (PipelineWorker); units older than
        // two seconds are trimmed. This is the one input queue (the pieces also named it audioPipe).
        deviceController = new SampleQueue(Math.max(1, maxAudioQueueChunks), 2000L, audioQueueMaxBytes, false);
        expectedToken = new AtomicLong();
        statusJson = "{}";
        clockCounters = new CounterSet(new String[]{"write", "playbackHead", "timestamp"});
        errored = new AtomicBoolean();
        stopRequested = new AtomicBoolean();
        pendingWrites = new AtomicInteger();
        errorCode = new AtomicReference<>();
        stageCounters = new CounterSet(3);
        codecCleanupComplete = new AtomicBoolean();
        codecWorkerExited = new AtomicBoolean();
        deviceWorkerExited = new AtomicBoolean();
        renderThreadFailure = new AtomicReference<>();
        resetRequested = new AtomicBoolean();
        flushRequested = new AtomicBoolean();
        // Read once; the same value configures the freshness gate and the timestamp-clock choice
        // below.
        int sdkInt = Build.VERSION.SDK_INT;
        legacyTimestampMode = new AtomicBoolean(false);
        // Starts at 1, and nextSequence wraps back to 1, so through the code shown the counter
        // never takes the value 0.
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
        stallRecovery = new StallRecoveryStateMachine();
        // The stall state machine also drives the clock resets of flush, resync and startup.
        clockSync = stallRecovery;
        deviceTimestamp = new AudioTimestamp();
        resetPending = new AtomicBoolean();
        clockState = new PlaybackStateTracker();
        // One tracker holds the device loop's failure/recovery state, its debug report and the
        // retry time the workers read.
        stateTracker = clockState;
        recovery = clockState;
        baseTimestamp = -1L;
        lastTimestampNs = Long.MIN_VALUE;
        firstWrite = true;
        timelineGeneration = 1L;
        observedTimelineGeneration = 1L;
        lastPtsNs = Long.MIN_VALUE;
        pausedTimestampNs = -1L;
        // Long.MIN_VALUE means no stretch output has been written yet. isStale returns false for a
        // non-positive start, so the first stretch entry is not rejected as a gap.
        lastAnchorUs = Long.MIN_VALUE;
        anchorGate = new AnchorGate();
        driftMonitor = new DriftMonitor();
        driftState = new RtspEventSink();
        pendingFlush = new PendingRequest();
        releaseState = new ReleaseTracker();
        positionAnchor = new PositionAnchor();
        discontinuityStats = new DiscontinuityStats();
        stallListener = new StallListener();
        stretchStats = new StretchStats();
        // A rejected timestamp delays the next query by one 50 ms query interval.
        timestampBackoff = new TimestampBackoff(1, 50L);
        this.runtimeCommand = runtimeCommand;
        audioMode = mode;
        this.applyHostSpeedPolicy = applyHostSpeedPolicy;
        // The clamps keep the window ordered. With minLatency 50_000 and maxLatency 0, the fields
        // become 50_000 and 50_000; with minLatency -10, minLatency is 0 and maxLatency is at
        // least 1.
        this.minLatency = Math.max(0L, minLatency);
        this.maxLatency = Math.max(this.minLatency, Math.max(1L, maxLatency));
        this.jitterBudget = Math.max(0L, jitterBudget);
        this.primeThreshold = Math.max(0L, primeThreshold);
        freshnessGate = new OutputFreshnessGate(sdkInt);
        boolean lowLatencyMode = "low_latency".equals(audioMode.mode);
        // The timestamp clock is always used on API 21-22; on later APIs only outside low-latency mode.
        boolean useTimestampClock;
        // Example: API 22 in low-latency mode gives true, API 23 in low-latency mode gives false,
        // API 23 in standard mode gives true, and API 19 gives false in either mode.
        if (sdkInt >= 21 && (sdkInt <= 22 || !lowLatencyMode)) {
            useTimestampClock = true;
        } else {
            useTimestampClock = false;
        }
        timestampClockEnabled = useTimestampClock;
        jitterRange = new TimeWindow(primeThreshold, primeWindow, 2);
        minLatencyUs = this.minLatency;
        latencyLimitUs = this.maxLatency;
        jitterBudgetUs = this.jitterBudget;
        // maxBatchWaitUs, floored at 0, becomes the threshold that isGapExceeded takes in
        // microseconds in the device loop.
        gapThresholdNs = Math.max(0L, maxBatchWaitUs);
        lowLatencyEnabled = lowLatency;
        rateAdaptationEnabled = applyHostSpeedPolicy;
        // Audio may run jitterBudget early and maxLatency late against its deadline.
        bufferLimits = new TimeWindow(this.jitterBudget, this.maxLatency, 2);
        writeCount = new AtomicLong();
        bytesWritten = new AtomicLong();
        discontinuityCount = new AtomicLong();
        lateDrops = new AtomicLong();
        latencyUs = new AtomicLong();
        bufferTracker = new RenderGate();
        renderGate = new RenderGate();
        playbackStats = new TimeMath();
        bufferPolicy = new PositionDebouncer();
        positionDebouncer = new PositionDebouncer();
        speedPolicy = new PlaybackSpeedPolicy();
        // The stretch path ramps this same policy (mode 2), and the device loop reads it.
        rateController = speedPolicy;
        audioTimestamp = new AudioTimestamp();
        playbackSync = new AudioPlaybackSync();
        // Modes 0 and 1 select the worker role; the thread names mark 0 as codec and 1 as device.
        // decoderThread below aliases the device thread, so the second join in releaseAudio waits
        // for the device worker.
        PipelineWorker codecWorker = new PipelineWorker(this, 0);
        codecThread = new Thread(codecWorker, "CastNativeRtspAudioCodec");
        PipelineWorker deviceWorker = new PipelineWorker(this, 1);
        deviceThread = new Thread(deviceWorker, "CastNativeRtspAudioDevice");
        decoderThread = deviceThread;
        // Daemon threads do not keep the JVM alive on their own if a shutdown never completes.
        codecThread.setDaemon(true);
        deviceThread.setDaemon(true);
        // The device worker starts before the codec worker. If either start throws, the catch
        // works out which thread is still NEW.
        try {
            deviceThread.start();
            codecThread.start();
        } catch (Throwable e) {
            // Workers that never started are marked as exited so shutdown does not wait for them.
            Thread.State deviceState = deviceThread.getState();
            Thread.State notStarted = Thread.State.NEW;
            // A thread still in state NEW never ran, so its exit flags are set here; for the codec
            // side its cleanup is also marked complete.
            if (deviceState == notStarted) {
                deviceWorkerExited.set(true);
            }
            if (codecThread.getState() == notStarted) {
                codecWorkerExited.set(true);
                codecCleanupComplete.set(true);
            }
            // requestStop sits in finally, so the pipeline is stopped even when reportFailure
            // itself throws.
            try {
                reportFailure("NATIVE_RTSP_AUDIO_OWNER_START_FAILED", e);
            } finally {
                requestStop();
            }
        }
    }

    /**
     * True when insertedAtMs is positive, nowMs is non-negative and the forward gap exceeds 2000;
     * a backward jump gives a negative difference and is not stale. Callers pass microsecond pts
     * values, where 2000 means 2 ms. For example, with a last end of 100_000 and a new pts of
     * 103_000 the gap is 3000, so the buffer counts as stale.
     */
    public static boolean isStale(long insertedAtMs, long nowMs) {
        return insertedAtMs > 0L && nowMs >= 0L && nowMs - insertedAtMs > 2000L;
    }

    /**
     * Flags a difference of more than 2000 in either direction, given a positive first value and a
     * non-negative second. For example, 10_000 and 7_500 differ by 2500, so the result is true;
     * unlike isStale, a backward jump counts.
     */
    public static boolean isClockSkewed(long audioClockUs, long playbackUs) {
        return audioClockUs > 0L && playbackUs >= 0L
                && (playbackUs >= audioClockUs ? playbackUs - audioClockUs : audioClockUs - playbackUs) > 2000L;
    }

    /**
     * Lock-free maximum. A negative candidate becomes 0, and a candidate at or below the current
     * value returns at once. A failed compare-and-set means another thread wrote in between, so
     * the loop reads again. For example, current 500 with candidate 800 gives 800; candidate -40
     * becomes 0, which is below 500, so nothing changes.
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
     * False for any negative position or a non-positive bound; otherwise currentUs may reach the
     * larger of anchorUs and maxUs. For example, with anchor 100_000 and bound 150_000, current
     * 140_000 gives true and current 160_000 gives false. tryWriteDirect passes anchorPosition as
     * the bound, so an anchorPosition of 0 makes these checks false.
     */
    public static boolean isInRange(long anchorUs, long currentUs, long maxUs) {
        if (anchorUs < 0L || currentUs < 0L || maxUs <= 0L) {
            return false;
        }
        long boundedFuture = Math.max(anchorUs, maxUs);
        return currentUs <= boundedFuture;
    }

    /**
     * Example: primary -5, fallbackA 300 and fallbackB 200 give 300 when useFallbacks is set and 0
     * when it is not. The device loop passes gapExceeded as useFallbacks, so the start target and
     * buffer pts are considered only after a gap.
     */
    public static long resolveTargetUs(long primary, long fallbackA, long fallbackB, boolean useFallbacks) {
        long best = Math.max(0L, primary);
        if (!useFallbacks) {
            return best;
        }
        best = Math.max(best, fallbackA);
        best = Math.max(best, fallbackB);
        return Math.max(0L, best);
    }

    /**
     * True only for AudioFormat.ENCODING_PCM_FLOAT. runPlaybackLoop applies it to the sync
     * decider's action value, and a match takes the resync branch.
     */
    public static boolean isFloatEncoding(int encoding) {
        return encoding == AudioFormat.ENCODING_PCM_FLOAT;
    }

    /**
     * Monotonic milliseconds from System.nanoTime, not wall-clock time, so only differences
     * between values carry meaning.
     */
    public static long nowMs() {
        return System.nanoTime() / 1_000_000L;
    }

    /**
     * After frames were dropped the last audio position no longer matches the media: the A/V
     * estimator drops its offset and takes the next position report afresh.
     */
    public final void pauseAudioClock() {
        runtimeCommand.stop();
        runtimeCommand.start();
    }

    /**
     * Reports the first failure of this pipeline to the player that owns its session (through the
     * player form of runtimeCommand); later failures are only counted. The player ends the session.
     */
    public final void reportFailure(String code, Throwable failure) {
        // The compare-and-set lets exactly one failure through when both workers fail together;
        // the losing calls return without touching errorCode.
        if (!errored.compareAndSet(false, true)) {
            return;
        }
        errorCode.set(code);
        lastAudioError = code;
        // If text is not a NativeRtspPlayer, the code is still stored in errorCode and
        // lastAudioError, but no session error is raised.
        Object owner = runtimeCommand.text;
        if (owner instanceof NativeRtspPlayer) {
            ((NativeRtspPlayer) owner).reportSessionError(runtimeCommand.timestampMs,
                    NativeRtspPlayer.playerError(ErrorCategory.DECODE, code,
                            "Native RTSP audio pipeline failed", failure));
        }
    }

    /** A buffer is done once the bytes written reach its length. */
    public static boolean isFullyWritten(int writtenBytes, int length) {
        return writtenBytes >= length;
    }

    /** True for a pts before the drop cutoff; a cutoff of 0 or less drops nothing. */
    public static boolean isBeforeEpoch(long ptsUs, long dropBeforeUs) {
        return dropBeforeUs > 0L && ptsUs < dropBeforeUs;
    }

    /** The AudioTrack's playback head as the platform reports it (an unsigned 32-bit count). */
    public final long getPlaybackHead(AudioTrack track) {
        // elapsedNow brackets the call, and the finally records its duration under index 1 even
        // when getPlaybackHeadPosition throws.
        long callStart = elapsedNow();
        try {
            return track.getPlaybackHeadPosition();
        } finally {
            clockSamples.recordSlowCall(1, callStart, elapsedNow());
        }
    }

    /** The playback head in frames at the track's sample rate; -1 without a usable rate. */
    public final long playbackHeadPosition(AudioTrack track, int sampleRate) {
        return sampleRate <= 0 ? -1L : getPlaybackHead(track);
    }

    /**
     * Stops the pipeline for good: both workers see closed and leave their loops (the blocking
     * queues are released to wake them), and the track manager takes no new track. The release
     * callback then runs from tryCompleteRelease once everything has stopped.
     */
    public final void requestStop() {
        // closed is set before the queues are released, so a worker woken by the release or the
        // close sees closed at its next loop check.
        closed.set(true);
        stopRequested.set(true);
        clockState.stopRequested.set(true);
        deviceController.release();
        frameQueue.close();
        attachment.shutdown();
        // Interrupting the device thread breaks its Thread.sleep calls, and the
        // InterruptedException handler in runPlaybackLoop then ends the loop.
        codecThread.interrupt();
        deviceThread.interrupt();
    }

    /** A new output starts without the failure of the previous one: its first failure is reported again. */
    public final void clearFailureState() {
        errored.set(false);
        errorCode.set(null);
    }

    /** Timestamp for the platform-call timing record; the same clock as nowMs. */
    public static long elapsedNow() {
        // Same clock as nowMs, so durations recorded through clockSamples compare directly with
        // the other millisecond times here.
        return nowMs();
    }

    /** AudioTrack position queries belong to the device thread, which owns the track. */
    public final void checkThread() {
        // The check applies only while the device thread is alive; before it starts or after it
        // ends, any thread may query the track.
        if (deviceThread != null && deviceThread.isAlive() && Thread.currentThread() != deviceThread) {
            throw new IllegalStateException("audio track queried off " + deviceThread.getName());
        }
    }

    /**
     * Converts frames to microseconds: 480 frames at 48000 Hz give 10_000 µs. A negative count, a
     * non-positive rate or a count above MAX_EXPECTED_FRAMES returns Long.MAX_VALUE, which callers
     * pass on through saturatingAdd rather than overflowing.
     */
    public static long framesToMicros(int rate, long frames) {
        if (frames < 0L || rate <= 0 || frames > MAX_EXPECTED_FRAMES) {
            return Long.MAX_VALUE;
        }
        return frames * 1_000_000L / rate;
    }

    /**
     * Adds startUs, ptsOffsetUs, the duration of the frames from byteOffset to the end of the
     * buffer, and audioDelayUs, saturating at Long.MAX_VALUE. It assumes 16-bit samples. A
     * misaligned or out-of-range offset, or any negative time, returns Long.MAX_VALUE.
     */
    public static long ptsForSample(PooledBuffer buffer, int byteOffset, long startUs, long ptsOffsetUs,
            long audioDelayUs) {
        if (byteOffset < 0 || byteOffset > buffer.length
                || startUs < 0L || ptsOffsetUs < 0L || audioDelayUs < 0L) {
            return Long.MAX_VALUE;
        }
        // 16-bit samples: two bytes per channel.
        int frameSizeBytes = Math.max(1, buffer.channels * 2);
        if (byteOffset % frameSizeBytes != 0) {
            return Long.MAX_VALUE;
        }
        // Example: a 3840-byte stereo buffer at 48000 Hz with byteOffset 1920 has 480 frames left,
        // so 10_000 µs is added.
        long frameOffset = (buffer.length - byteOffset) / frameSizeBytes;
        long durationUs = framesToMicros(buffer.sampleRate, frameOffset);
        return saturatingAdd(startUs, saturatingAdd(ptsOffsetUs,
                saturatingAdd(durationUs, audioDelayUs)));
    }

    /**
     * Example: a base of 1_000_000 µs plus 960 frames at 48000 Hz gives 1_020_000 µs. Invalid
     * input or an overflowing sum returns Long.MIN_VALUE, which tryWriteDirect treats as having no
     * pts (offer result 4).
     */
    public static long addFramesToTimestamp(long baseUs, long frameDelta, int sampleRate) {
        if (baseUs < 0L || frameDelta < 0L || sampleRate <= 0 || frameDelta > MAX_EXPECTED_FRAMES) {
            return Long.MIN_VALUE;
        }
        long deltaUs = frameDelta * 1_000_000L / sampleRate;
        if (baseUs > Long.MAX_VALUE - deltaUs) {
            return Long.MIN_VALUE;
        }
        return baseUs + deltaUs;
    }

    /**
     * Little-endian 16-bit read: the low byte is masked to 0..255 and the high byte keeps its
     * sign. So 0x34, 0x12 reads as 0x1234 and 0xFF, 0xFF reads as -1. The caller must leave room
     * for byteOffset + 1.
     */
    public static short readShortLE(int byteOffset, byte[] pcm) {
        int lo = pcm[byteOffset] & 0xFF;
        int hi = pcm[byteOffset + 1];
        return (short) ((hi << 8) | lo);
    }

    /**
     * Negatives count as 0 and the sum saturates: sumNonNegative(-5, 7) is 7, and
     * sumNonNegative(Long.MAX_VALUE, 1) is Long.MAX_VALUE.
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
     * Saturates only upward: a positive right that would pass Long.MAX_VALUE gives Long.MAX_VALUE,
     * while a negative right is added as it is.
     */
    public static long saturatingAdd(long left, long right) {
        if (right > 0L && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    /**
     * True when nowNs is positive and timeNs lies before it; a non-positive now gives false
     * whatever timeNs is.
     */
    public static boolean isBefore(long timeNs, long nowNs) {
        return nowNs > 0L && timeNs < nowNs;
    }

    /**
     * Can be reached only for a terminal state with both times positive. For example, start 100
     * with timeout 50 and deadline 160 gives 160 ≥ 150, so true; a negative timeout counts as 0.
     */
    public static boolean isDeadlineReached(long startNs, long deadlineNs, long timeoutNs, boolean terminal) {
        if (!terminal || startNs <= 0L || deadlineNs <= 0L) {
            return false;
        }
        return deadlineNs >= saturatingAdd(startNs, Math.max(0L, timeoutNs));
    }

    /**
     * Compares the span from baseNs to currentNs with a microsecond threshold converted to
     * nanoseconds. Any non-positive reference, or a current time not after baseNs, gives false.
     * The device loop passes the anchor window's startNs and lastNs; with a threshold of 20_000
     * µs, a 25 ms span since lastNs exceeds it.
     */
    public static boolean isGapExceeded(long lastNs, long baseNs, long currentNs, long thresholdUs) {
        if (lastNs <= 0L || baseNs <= 0L || currentNs <= baseNs) {
            return false;
        }
        // A zero or negative threshold is raised to 1 µs, so any span over 1000 ns counts. The
        // overflow check turns a huge threshold into Long.MAX_VALUE instead of a wrapped negative.
        long clampedThresholdUs = Math.max(1L, thresholdUs);
        long thresholdNs = clampedThresholdUs > Long.MAX_VALUE / NANOS_PER_MICRO
                ? Long.MAX_VALUE
                : clampedThresholdUs * NANOS_PER_MICRO;
        return currentNs - baseNs > thresholdNs;
    }

    /**
     * In range unless the write gap was exceeded or, once the anchor window has started, the last
     * sync latency is above the limit (all latencies in microseconds).
     */
    public static boolean isLatencyInRange(long startNs, long syncLatencyUs, long limitUs, boolean gapExceeded) {
        if (gapExceeded) {
            return false;
        }
        return startNs <= 0L || syncLatencyUs <= limitUs;
    }

    /**
     * False only when both are true. runPlaybackLoop negates it, so holding means holdRequested
     * and holdPending are both set.
     */
    public static boolean notBoth(boolean first, boolean second) {
        return !first || !second;
    }

    /**
     * True for API 21 and 22 (LOLLIPOP and LOLLIPOP_MR1). On those levels a flush in the device
     * loop releases the track, so the next buffer builds a new track instead of flushing the old
     * one.
     */
    public static boolean requiresTrackRecreate(int sdk) {
        return Build.VERSION_CODES.LOLLIPOP <= sdk
                && sdk <= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    // Blends the first frames (at most 5 ms) of 16-bit PCM from the previous sample values into the new data.
    public static void crossfadeFromLastSample(byte[] pcm,
                               int offset, int length,
                               int channels,
                               int sampleRate,
                               short leftTarget,
                               short rightTarget
    ) {
        // Every channel count other than 1 is handled as interleaved stereo.
        int ch = channels == 1 ? 1 : 2;
        int bytesPerFrame = ch * 2;
        // Offset and length are clamped to the array. A null array gives zero usable bytes, so the
        // loop does not run and readShortLE is not reached.
        int start = pcm == null ? 0 : Math.max(0, Math.min(offset, pcm.length));
        int usable = pcm == null ? 0 : Math.max(0, Math.min(length, pcm.length - start));

        int frames = usable / bytesPerFrame;
        // At most 5 ms of frames are blended, which is 240 frames at 48000 Hz; a rate below 200
        // still gives one step.
        int cap = Math.max(1, sampleRate * 5 / 1000);
        int steps = Math.min(frames, cap);

        for (int i = 0; i < steps; i++) {
            // Frame i takes (i+1)/steps of its own sample and (steps-i-1)/steps of the target, so
            // the last blended frame is entirely the new audio. With 4 steps, the first frame is
            // 1/4 new and 3/4 target.
            int r1 = steps - (i + 1);
            int idx = start + i * bytesPerFrame;

            short lIn = readShortLE(idx, pcm);
            // The blend uses int arithmetic, and the clamp keeps the result inside the signed
            // 16-bit range before it is stored low byte first.
            short lOut = (short) Math.max(-32768, Math.min(32767, (lIn * (i + 1) + leftTarget * r1) / steps));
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

    /**
     * Blends the start of the whole buffer from the given samples; passing zeros fades the buffer
     * in from silence.
     */
    public static void applyGain(byte[] pcm, int length, int channels,
                                        int sampleRate, short leftInit, short rightInit) {
        crossfadeFromLastSample(pcm, 0, length, channels, sampleRate, leftInit, rightInit);
    }

    /**
     * Example: base 1000 with delta 500 gives 1500, or 1000 when ignoreDelta is set.
     * runPlaybackLoop passes devicePrimed as ignoreDelta, so audioPosition is added to the target
     * only before the device is primed.
     */
    public static long accumulateOffset(long base, long delta, boolean ignoreDelta) {
        if (ignoreDelta) {
            return Math.max(0L, base);
        }
        return sumNonNegative(base, Math.max(0L, delta));
    }

    /**
     * A positive candidate wins; otherwise the fallback, floored at 0, is used. For example, (0,
     * 250_000) gives 250_000 and (-7, -3) gives 0.
     */
    public static long fallbackTarget(long candidate, long fallback) {
        long first = Math.max(0L, candidate);
        if (first > 0L) {
            return first;
        }
        return Math.max(0L, fallback);
    }
    /**
     * The most audio, in microseconds, that one tryCatchUp call may discard: the late buffer plus
     * any queued heads dropped with it stay within 22 ms.
     */
    private static final long MAX_AUDIO_SYNC_DRIFT_US = 22000L;

    public volatile int deviceStatus;
    public volatile long audioPosition;
    public short lastSequence;
    public boolean firstFrame;
    public volatile long lastEventTimeMs;
    public volatile String audioMimeType;
    public boolean started;
    /**
     * Encoded units wait here. requestStop releases the queue, and buildStats reports its size,
     * head age, queued bytes and dropped samples.
     */
    public final SampleQueue deviceController;
    public final AtomicLong sequence = new AtomicLong();
    public volatile String sessionId;
    /**
     * Decoded PCM for the device loop. enqueueFrame adds chunks under the queue's monitor and
     * notifies; tryCatchUp and reserveSpace remove stale heads; configureDecoder flushes it;
     * requestStop closes it.
     */
    public final AudioBufferQueue frameQueue;
    public final BufferPool clockSource;
    /**
     * stateTracker, recovery and clockState refer to one PlaybackStateTracker.
     */
    public final PlaybackStateTracker stateTracker;
    public final AtomicLong audioStallUs = new AtomicLong();
    public final AtomicLong discardCount = new AtomicLong();
    public final AtomicLong framesDropped = new AtomicLong();
    public final AtomicLong discontinuities = new AtomicLong();
    public final AtomicLong codecInputBytes = new AtomicLong();
    public final AtomicLong codecOutputBytes = new AtomicLong();
    public final AtomicLong decodeCount = new AtomicLong();
    public final AtomicLong timedDecodeCount = new AtomicLong();
    public final AtomicLong decodeNanos = new AtomicLong();
    public final AtomicLong latencySamples = new AtomicLong();
    public final AtomicLong audioSinkCount = new AtomicLong();
    public final AtomicLong deviceFramesWritten = new AtomicLong();
    public final AtomicLong pendingFrameCount = new AtomicLong();
    public final AtomicLong duplicatedChunks = new AtomicLong();
    public volatile String audioCodecName;
    public final AtomicLong commitCount = new AtomicLong();
    public final AtomicLong cancelAttempts = new AtomicLong();
    public final AtomicLong unwrappedPlayedFrames = new AtomicLong();
    public volatile String outputRoute;
    public volatile String lastAudioError;
    public final AtomicLong audioFramesWritten = new AtomicLong();
    public final ComponentHolder audioOutput;
    public final AtomicLong trimmedFrames = new AtomicLong();
    public final AtomicLong writeFrames = new AtomicLong();
    public final AtomicLong pullFrames = new AtomicLong();
    public final AtomicLong lagFrames = new AtomicLong();
    public final AtomicLong driftFrames = new AtomicLong();
    public final AtomicLong silenceInsertCount = new AtomicLong();
    public final AtomicLong silenceInsertedUs = new AtomicLong();
    public final AtomicLong gapSkipCount = new AtomicLong();
    public final AtomicLong gapSkippedUs = new AtomicLong();
    public final AtomicLong lateDropCount = new AtomicLong();
    public final AtomicLong lateDroppedUs = new AtomicLong();
    public final AtomicLong deadlineCount = new AtomicLong();
    public final AtomicLong bufferDuration = new AtomicLong();
    public final AtomicLong lateFrames = new AtomicLong();
    public final AtomicLong earlyFrames = new AtomicLong();
    public final AtomicLong bufferedUs2 = new AtomicLong();
    public final AtomicLong flushCount = new AtomicLong();
    public final AtomicLong errorCount = new AtomicLong();
    public final AtomicLong maxLagUs = new AtomicLong();
    public final AtomicLong audioWriteCount = new AtomicLong();
    public final AtomicLong audioReadCount = new AtomicLong();
    public final AtomicLong correctionCount = new AtomicLong();
    public final ForwardGapStats forwardGapStats = new ForwardGapStats();
    public final SyncStateStats syncStats = new SyncStateStats();
    /**
     * The same state machine as stallRecovery; its monitor guards the fields that buildStats reads
     * and the fastRecovery flag.
     */
    public final StallRecoveryStateMachine clockSync;
    public boolean released;

    /**
     * Snapshot for diagnostics. The stall state machine's fields are copied together under its
     * monitor, but every other counter is read on its own, so values may come from slightly
     * different moments. On API 24 and later, new underruns are folded into the shared underrun
     * total, and two JSON fragments are built, one for forward gaps and one for sync state.
     */
    public final SessionToken buildStats() {
        StallRecoveryStateMachine stallRecoveryStateMachine = clockSync;
        long now = nowMs();
        long holdRemainingMs;
        int state;
        long lastPosition;
        int consecutiveCount;
        synchronized (stallRecoveryStateMachine) {
            long clampedNow = Math.max(0L, now);
            // Hold time left applies only in state 6. For example, holdUntil 5_000 at now 4_200
            // gives 800 ms; in every other state it is 0.
            holdRemainingMs = stallRecoveryStateMachine.state == 6
                    ? Math.max(0L, stallRecoveryStateMachine.holdUntil - clampedNow) : 0L;
            state = stallRecoveryStateMachine.state;
            lastPosition = stallRecoveryStateMachine.lastPosition;
            consecutiveCount = stallRecoveryStateMachine.consecutiveCount;
        }
        long timedDecodes = timedDecodeCount.get();
        long decodeNs = decodeNanos.get();
        long queueFreeCount = frameQueue.getFreeCount();
        long trimmed = trimmedFrames.get();
        long allocatedBytes = clockSource.getAllocatedBytes();
        boolean hasTrack = audioTrack != null;
        long inputBytes = codecInputBytes.get();
        long outputBytes = codecOutputBytes.get();
        long decodes = decodeCount.get();
        String decoder = decoderName;
        String codec = audioCodecName;
        long sinkCount = audioSinkCount.get();
        // Average in microseconds: 3_000_000 ns over two timed decodes is 1_500 µs. Zero timed
        // decodes give 0 instead of dividing by zero.
        long averageDecodeUs = timedDecodes == 0L ? 0L : decodeNs / timedDecodes / 1000L;
        long latencyMs = latencySamples.get() / 1000L;
        long commits = commitCount.get();
        long cancels = cancelAttempts.get();
        long playedFrames = unwrappedPlayedFrames.get();
        long clockQueue = deviceController.getSize();
        long clockHeadAge = deviceController.getHeadAgeMs();
        long clockBytesQueued = deviceController.getBytesQueued();
        long clockDroppedSamples = deviceController.getDroppedSamples();
        long queueSize = frameQueue.getSize();
        long queuedBytes = frameQueue.getQueuedBytes();
        long totalBuffers = queueFreeCount + trimmed + allocatedBytes;
        long poolFreeCount = clockSource.getFreeCount();
        long positionMs = audioPosition / 1000L;
        long writes = writeFrames.get();
        long pulls = pullFrames.get();
        long lags = lagFrames.get();
        long drifts = driftFrames.get();
        long deadlines = deadlineCount.get();
        long lates = lateFrames.get();
        int bufferSize = this.bufferSizeMs;
        long earlies = earlyFrames.get();
        long buffered = bufferedUs2.get();
        long corrections = correctionCount.get();
        String stageName = RuntimeEnums.getStageName(state);
        long lastPositionMs = lastPosition / 1000L;
        long bufferDurationMs = bufferDuration.get() / 1000L;
        String mode = audioMode.mode;
        String route = outputRoute;
        String audioError = lastAudioError;
        ModeTracker format = audioMode;
        int frameCount;
        // An AAC stream reports the tracker's diagnostic output frame count; any other mime type
        // reports its plain count.
        if ("audio/mp4a-latm".equals(audioMimeType)) {
            frameCount = format.outputFrameCountForDiagnostics;
        } else {
            frameCount = format.count;
        }
        long framesWritten = audioFramesWritten.get();
        int sdkInt = Build.VERSION.SDK_INT;
        ComponentHolder holder = audioOutput;
        long underrunTotal;
        // AudioTrack.getUnderrunCount exists from API 24, so earlier levels report only the stored
        // total.
        if (sdkInt >= 24) {
            AtomicReference anchor = (AtomicReference) holder.anchor;
            UnderrunSnapshot snapshot = (UnderrunSnapshot) anchor.get();
            if (snapshot.track == null) {
                underrunTotal = snapshot.total;
            } else {
                ReentrantLock lock = (ReentrantLock) holder.lock;
                AtomicLong contentionCount = (AtomicLong) holder.contentionCount;
                // tryLock keeps this call from blocking on a concurrent update. Losing the lock is
                // counted as contention, and the stored total is reported instead.
                if (!lock.tryLock()) {
                    contentionCount.incrementAndGet();
                    underrunTotal = ((UnderrunSnapshot) anchor.get()).total;
                } else {
                    // Folds the track's new underruns into the shared snapshot; any failure falls back to the last value.
                    try {
                        UnderrunSnapshot current = (UnderrunSnapshot) anchor.get();
                        AudioTrack track = current.track;
                        underrunTotal = current.total;
                        if (track != null) {
                            ((AudioTrackCompat) holder.compat).getClass();
                            int reported = Math.max(0, track.getUnderrunCount());
                            int lastReported = current.lastCount;
                            int delta;
                            // A falling platform count is read as a restart, so the whole reported
                            // count is new. For example, last 7 and reported 3 give a delta of 3;
                            // last 3 and reported 7 give 4.
                            if (reported >= lastReported) {
                                delta = reported - lastReported;
                            } else {
                                delta = reported;
                            }
                            UnderrunSnapshot updated = new UnderrunSnapshot(current.track, current.generation,
                                    saturatingAdd(underrunTotal, (long) delta), reported);
                            boolean swapped = false;
                            // Retries while the anchor still holds the snapshot this update
                            // started from. If another thread replaced it, the loop stops and that
                            // newer total is reported.
                            do {
                                if (anchor.compareAndSet(current, updated)) {
                                    swapped = true;
                                    break;
                                }
                            } while (anchor.get() == current);
                            if (swapped) {
                                underrunTotal = updated.total;
                            } else {
                                contentionCount.incrementAndGet();
                                underrunTotal = ((UnderrunSnapshot) anchor.get()).total;
                            }
                        }
                    } catch (Throwable e) {
                        contentionCount.incrementAndGet();
                        underrunTotal = ((UnderrunSnapshot) anchor.get()).total;
                    } finally {
                        lock.unlock();
                    }
                }
            }
        } else {
            underrunTotal = ((UnderrunSnapshot) ((AtomicReference) holder.anchor).get()).total;
        }
        ((AtomicLong) audioOutput.contentionCount).get();
        long deviceFrames = deviceFramesWritten.get();
        long pendingFrames = pendingFrameCount.get();
        long duplicates = duplicatedChunks.get();
        long flushes = flushCount.get();
        long errors = errorCount.get();
        long maxLag = maxLagUs.get();
        long writeCount = audioWriteCount.get();
        long readCount = audioReadCount.get();
        long token = expectedToken.get();
        long timestampNs = lastTimestampNs;
        long bytesWritten = bytesOut.get();
        long presentationUs = lastPresentationUs;
        long discards = discardCount.get();
        long dropped = framesDropped.get();
        long stallUs = audioStallUs.get();
        long discontinuityCount = discontinuities.get();
        long silenceInserts = silenceInsertCount.get();
        long silenceUs = silenceInsertedUs.get();
        long gapSkips = gapSkipCount.get();
        long gapSkipUs = gapSkippedUs.get();
        long lateDrops = lateDropCount.get();
        long lateDropUs = lateDroppedUs.get();
        ForwardGapStats gapStats = forwardGapStats;
        long schedulerCount = gapStats.schedulerCount;
        long forwardGapCount = gapStats.forwardGapCount;
        // Forward-gap JSON; totalCount is schedulerCount plus forwardGapCount.
        String gapJson = AirPlayStatusCodes.appendLongThen(ReceiverConstants.messageBuilder(schedulerCount,
                "{\"version\":1,\"schedulerCount\":", ",\"forwardGapCount\":").append(forwardGapCount)
                .append(",\"totalCount\":").append(schedulerCount + forwardGapCount)
                .append(",\"smallForwardGapCount\":").append(gapStats.smallForwardGapCount)
                .append(",\"lastForwardGapUs\":").append(gapStats.lastForwardGapUs)
                .append(",\"maxForwardGapUs\":"), gapStats.maxForwardGapUs, "}");
        SyncStateStats stats = syncStats;
        long statsNow = nowMs();
        // The device tracker's debug JSON is nested as "device" when present and left out when
        // null.
        String deviceJson = stateTracker.toDebugString(nowMs());
        long clampedStatsNow = Math.max(0L, statsNow);
        // A negative "since" value marks its state as inactive; durationMs gets the stored total,
        // the start time and the clamped now.
        long videoClockSince = stats.videoClockSince;
        long audioLeadSince = stats.audioLeadSince;
        long videoVisibilitySince = stats.videoVisibilitySince;
        StringBuilder builder = new StringBuilder("{\"version\":1,\"videoClockCount\":").append(stats.videoClockCount)
                .append(",\"videoClockDurationMs\":")
                .append(SyncStateStats.durationMs(stats.videoClockTotalMs, videoClockSince, clampedStatsNow))
                .append(",\"videoClockActive\":").append(videoClockSince >= 0L)
                .append(",\"audioLeadCount\":").append(stats.audioLeadCount).append(",\"audioLeadDurationMs\":")
                .append(SyncStateStats.durationMs(stats.audioLeadTotalMs, audioLeadSince, clampedStatsNow))
                .append(",\"audioLeadActive\":").append(audioLeadSince >= 0L)
                .append(",\"videoVisibilityCount\":").append(stats.videoVisibilityCount)
                .append(",\"videoVisibilityDurationMs\":")
                .append(SyncStateStats.durationMs(stats.videoVisibilityTotalMs, videoVisibilitySince, clampedStatsNow))
                .append(",\"videoVisibilityActive\":").append(videoVisibilitySince >= 0L)
                .append(",\"videoVisibilityLastReleasedAtMs\":").append(stats.videoVisibilityLastReleasedAtMs);
        String syncJson = ReceiverConstants.appendAndBuild(deviceJson == null ? "" : ",\"device\":".concat(deviceJson),
                "}", builder);
        String session = this.sessionId;
        return new SessionToken(hasTrack, inputBytes, outputBytes, decodes, decoder, codec, sinkCount, timedDecodes,
                averageDecodeUs, latencyMs, commits, cancels, playedFrames, clockQueue, clockHeadAge, clockBytesQueued,
                clockDroppedSamples, queueSize, queuedBytes, totalBuffers, queueFreeCount, trimmed, poolFreeCount,
                allocatedBytes, positionMs, writes, pulls, lags, drifts, deadlines, lates, bufferSize, earlies,
                buffered, corrections, stageName, lastPositionMs, consecutiveCount, holdRemainingMs, bufferDurationMs,
                mode, route, audioError, frameCount, framesWritten, underrunTotal, deviceFrames, pendingFrames,
                duplicates, flushes, errors, maxLag, writeCount, readCount, token, timestampNs, bytesWritten,
                presentationUs, discards, dropped, stallUs, discontinuityCount, silenceInserts, silenceUs, gapSkips,
                gapSkipUs, lateDrops, lateDropUs, gapJson, syncJson, session);
    }

    public final void flushCounters() {
        this.generation.get();
    }

    /**
     * Tries to skip a late buffer to catch up. The cutoff is j plus half of what bufferDuration
     * exceeds j2 by: j 1_000_000, duration 40_000 and j2 20_000 give 1_010_000. A buffer before
     * the cutoff that is at most 22 ms long is released, and queued heads before the cutoff follow
     * while they fit into the rest of 22 ms. After a 10 ms buffer, one more 10 ms head fits and
     * the next does not. Returns true after restarting the estimator.
     */
    public final boolean tryCatchUp(PooledBuffer pooledBuffer, long j, long j2) {
        long bufferDurationUs = bufferDuration.get();
        long cutoffUs = sumNonNegative(Math.max(0L, j),
                Math.max(0L, (Math.max(0L, bufferDurationUs) - Math.max(0L, j2)) / 2L));
        long timeUs = pooledBuffer.ptsUs;
        int droppedEntries = 0;
        if (timeUs >= cutoffUs) {
            return false;
        }
        long durationUs = AudioBufferQueue.bufferDuration(pooledBuffer);
        // A buffer longer than the whole 22 ms budget is kept and written normally.
        if (durationUs > MAX_AUDIO_SYNC_DRIFT_US) {
            return false;
        }
        // The passed buffer goes back to its pool here, before the queue lock is taken; the device
        // loop sets held to null when this call returns true.
        AudioBufferQueue.releaseBuffer(pooledBuffer);
        AudioBufferQueue queue = this.frameQueue;
        long budgetUs = MAX_AUDIO_SYNC_DRIFT_US - durationUs;
        synchronized (queue) {
            long maxUs = Math.max(0L, budgetUs);
            // A buffer of exactly 22 ms leaves no budget, so only that buffer is discarded.
            if (maxUs != 0L) {
                // Drops stale head entries until the remaining drift budget is used up.
                long trimmedUs = 0L;
                while (!queue.entries.isEmpty() && queue.entries.peekFirst().ptsUs < cutoffUs) {
                    PooledBuffer head = queue.entries.peekFirst();
                    long headDurationUs = AudioBufferQueue.bufferDuration(head);
                    // A head larger than the budget left ends the loop, keeping the total within
                    // 22 ms.
                    if (headDurationUs > maxUs - trimmedUs) {
                        break;
                    }
                    queue.entries.removeFirst();
                    // Byte and duration totals drop with each removal, floored at 0, so the
                    // queue's limits stay in step with its entries.
                    queue.queuedBytes = Math.max(0L, queue.queuedBytes - head.length);
                    queue.queuedDuration = Math.max(0L,
                            queue.queuedDuration - Math.max(0L, AudioBufferQueue.bufferDuration(head)));
                    queue.droppedCount += 1L;
                    queue.trimmedCount += 1L;
                    droppedEntries++;
                    if (headDurationUs > Long.MAX_VALUE - trimmedUs) {
                        trimmedUs = Long.MAX_VALUE;
                    } else {
                        trimmedUs += headDurationUs;
                    }
                    head.recycle();
                    if (trimmedUs >= maxUs) {
                        break;
                    }
                }
            }
        }
        // One more than the dropped heads, which accounts for the buffer released above.
        trimmedFrames.addAndGet(droppedEntries + 1L);
        pauseAudioClock();
        return true;
    }
    public volatile int sinkState;
    public volatile int sinkGeneration;
    public int consumedBytes;
    public boolean needsRetry;
    public long anchorPosition;
    public volatile boolean sessionIsPlaying;
    public short lastSampleLeft;
    public short lastSampleRight;
    public boolean hasLastSample;
    public long sessionStartUs;
    public volatile long lastProgressUs;
    public int dropCount;
    public long lastWriteNs;
    public boolean paused;
    public volatile int playbackRate;
    public final SonicStretchStage stretchStage;
    public final PlaybackSpeedPolicy rateController;
    public final AnchorGate anchorGate;
    public final StretchStats stretchStats;
    public volatile String codecName;
    public final OutputLatencyTracker latencyTracker;
    /** AAC frames queued for decode, in order, so decoder output can be matched to them (at most 24). */
    public final ArrayDeque<ReconnectPolicy> pendingQueue = new ArrayDeque<>();
    public final AtomicBoolean muted = new AtomicBoolean();
    public final AtomicBoolean draining = new AtomicBoolean();
    public final AtomicBoolean firstFrameReported = new AtomicBoolean();
    public final AtomicLong totalBytes = new AtomicLong();
    public final AtomicLong droppedBytes = new AtomicLong();
    public final ArrayDeque pendingBuffers = new ArrayDeque();
    public volatile String mimeType;
    public volatile String lastError;
    public final AtomicLong writeCount;
    public final AtomicLong bytesWritten;
    public final AtomicLong unwrappedPositionUs = new AtomicLong();
    public final AtomicLong timestampCount = new AtomicLong();
    public final AtomicLong overrunCount = new AtomicLong();
    public final AtomicLong discontinuityCount;
    public final AtomicLong lateFrameCount = new AtomicLong();
    public final AtomicLong earlyFrameCount = new AtomicLong();
    public final AtomicLong writeFailures = new AtomicLong();
    public final DriftMonitor driftMonitor;
    public volatile int lastWriteResult;
    public final AtomicLong lastDelayNs = new AtomicLong();
    public final AtomicLong progressPositionUs = new AtomicLong();
    public final AudioBufferQueue syncQueue;
    public volatile long lastPositionUpdateNs;
    public long stallStartUs;
    public long stallFrames;
    public long lastStallCheckNs;
    public final boolean lowLatencyEnabled;
    public final TrackClock clock;

    /**
     * Stretch-path write for one buffer. runPlaybackLoop passes the track buffer duration as
     * leadUs, the getPositionAt result as latencyUs, the deadline as budgetUs and the playback
     * offset as slackUs. False means the stretch path does not apply and the caller writes the
     * buffer itself. True means the caller adds consumedBytes to its offset (0 means call again),
     * or retries when needsRetry is set. The call may enter stretch, write stretched output, hand
     * back to normal speed, restart after a gap, or offer a chunk.
     */
    public final boolean tryWriteDirect(AudioTrack track, PooledBuffer buffer, int offset, long leadUs, long latencyUs,
            long nowMs, long budgetUs, long slackUs)
            throws InterruptedException {
        // Both outputs are cleared first, so a false return or an early true leaves nothing from
        // the previous call.
        consumedBytes = 0;
        needsRetry = false;
        if (track != null && offset >= 0 && offset <= buffer.length) {
            // Enters the time-stretch state on the first chunk once every precondition holds.
            enterStretch: {
                // In state 1 the stage is waiting to be entered. This block either enters it,
                // ending in state 2, or records a rejection code and returns false.
                if (this.stretchStage.state == 1) {
                    // Entry needs no write failures so far and an empty syncQueue; otherwise the
                    // rejection is code 8.
                    if (this.writeFailures.get() <= 0L && ((ArrayDeque) syncQueue.entries).isEmpty()) {
                        boolean lowLatency = lowLatencyEnabled;
                        OutputLatencyTracker tracker = this.latencyTracker;
                        int rejection;
                        // Rejection codes: 1 outside low-latency mode; 2 no tracker, or a rate
                        // other than 48000, or more than two channels, or a misaligned offset; 3
                        // no positive generation; 4 no latency value; 5 latency outside
                        // 80_000..180_000 µs with the upper end excluded; 6 lead below 60_000 µs;
                        // 7 projected lead below 60_000 µs. For example, latency 120_000 with lead
                        // 70_000 passes to the projection.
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
                                                    // Example: a stereo offset of 1920 in a 3840-byte
                                                    // buffer leaves 480 frames, starting 10_000 µs after
                                                    // the buffer's pts.
                                                    long remainingFrames = (length - offset) / frameBytes;
                                                    long startUs = addFramesToTimestamp(buffer.ptsUs, offset / frameBytes, sampleRate);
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
                        // Rejection 9 applies when the last written stretch pts and this start
                        // differ by more than 2000 µs forward; while lastAnchorUs is still
                        // Long.MIN_VALUE this does not trigger.
                        if (isStale(lastAnchorUs, startUs)) {
                            this.stretchStats.recordEnterRejection(9);
                            return false;
                        }
                        SonicStretchStage stage = this.stretchStage;
                        long generation = buffer.generation;
                        int sampleRate = buffer.sampleRate;
                        int channels = buffer.channels;
                        long firstFrame = framesWritten;
                        // The format checks repeat against the stage. If any fails, or the rate
                        // controller is not in mode 1 with a rate other than 1000, the stage, gate
                        // and controller are reset below with rejection 10.
                        if (generation != Long.MIN_VALUE && sampleRate == 48000 && (channels == 1 || channels == 2) && firstFrame >= 0L && stage.state == 1) {
                            stage.channels = channels;
                            stage.generation = generation;
                            // The new stream replaces any old one and is also published through
                            // inputQueue.stretchStream, which canAcceptWrite reads.
                            StretchStream stream = new StretchStream(channels);
                            stage.stream = stream;
                            inputQueue.stretchStream = stream;
                            if (generation == Long.MIN_VALUE || firstFrame < 0L) {
                                throw new IllegalArgumentException("invalid generation or physical output frame");
                            }
                            stream.generation = generation;
                            AebOutputStream previous = stream.stretcher;
                            if (previous != null) {
                                previous.close();
                            }
                            // NativeSonicBridge.loaded selects the native Sonic processor;
                            // otherwise the Java stretcher is used.
                            boolean nativeAvailable = NativeSonicBridge.loaded;
                            int streamChannels = stream.channels;
                            stream.stretcher = nativeAvailable ? new SonicAudioProcessor(streamChannels) : new JavaTimeStretcher(streamChannels);
                            StretchTimeline timeline = stream.timeline;
                            if (generation == Long.MIN_VALUE || firstFrame < 0L) {
                                throw new IllegalArgumentException("invalid generation or first physical output frame");
                            }
                            timeline.generation = generation;
                            timeline.token = new Object();
                            timeline.pendingSegments.clear();
                            timeline.segments.clear();
                            timeline.anchorUs = Long.MIN_VALUE;
                            timeline.consumedFrames = 0L;
                            timeline.producedFrames = 0L;
                            timeline.residualFrames = 0L;
                            // The timeline's frame counters start at framesWritten, so its frame
                            // numbers are the track's own written-frame numbers; the write path
                            // later requires them to match.
                            timeline.startFrame = firstFrame;
                            timeline.writtenFrame = firstFrame;
                            timeline.limitFrame = firstFrame;
                            timeline.markPtsUs = Long.MIN_VALUE;
                            timeline.markFrame = Long.MIN_VALUE;
                            stream.offeredFrames = 0L;
                            stream.staged = null;
                            stage.firstWrittenFrame = Long.MAX_VALUE;
                            stage.sourceAnchorUs = Long.MIN_VALUE;
                            stage.emittedFrames = 0L;
                            stage.pendingFrames = 0L;
                            stage.headPtsUs = Long.MIN_VALUE;
                            stage.lastWrittenPtsUs = Long.MIN_VALUE;
                            stage.state = 2;
                            PlaybackSpeedPolicy controller = rateController;
                            // A rate of 1000 means normal speed. Entry goes ahead only when the
                            // latency calls for another rate and the controller is in mode 1,
                            // which moves it to mode 2.
                            int rate = PlaybackSpeedPolicy.rateForPosition(latencyUs);
                            if (rate != 1000) {
                                if (controller.mode == 1) {
                                    controller.mode = 2;
                                    controller.currentRate = rate;
                                    // The ramp window opens now and ends 120 later on the same
                                    // millisecond clock, with addClamped guarding the sum.
                                    controller.maxPosition = PlaybackSpeedPolicy.addClamped(controller.minPosition = Math.max(0L, nowMs), 120L);
                                    controller.limitPosition = 0L;
                                    controller.lastSeekPosition = Long.MIN_VALUE;
                                    controller.lastCheckTime = -1L;
                                    controller.stableSince = -1L;
                                    controller.pendingReset = false;
                                    this.anchorGate.pending = false;
                                    this.stretchStats.stretchEntries += 1L;
                                    long bufferedUs = this.stretchStage.bufferedUs();
                                    OutputLatencyTracker outputTracker = this.latencyTracker;
                                    long outputLatencyUs;
                                    synchronized (outputTracker) {
                                        outputLatencyUs = outputTracker.latencyUs;
                                    }
                                    // anchorPosition set here is the bound that the isInRange
                                    // checks use later on this path.
                                    anchorPosition = ptsForSample(buffer, offset, leadUs, bufferedUs, outputLatencyUs);
                                    break enterStretch;
                                }
                            }
                        }
                        // Any failed entry condition leaves the stage, gate and controller reset
                        // before the rejection is recorded.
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
            // Stretch is not active, either because entry never ran or because the stage left its
            // active state. The whole rest of the buffer is reported as consumed and the result is
            // recorded as kind 1, so the caller releases the buffer without writing those bytes
            // itself.
            if (!this.stretchStage.isActive()) {
                consumedBytes = buffer.length - offset;
                recordDecodeResult(1, buffer.generation);
                return true;
            }
            // At 180_000 µs or more the stretch path gives up on the buffer: the rest counts as
            // consumed, and handleError(3) clears the stretch task if it is armed for this
            // generation.
            if (latencyUs >= 180000L) {
                consumedBytes = buffer.length - offset;
                handleError(3, buffer.generation);
                return true;
            }
            if (latencyUs != Long.MIN_VALUE) {
                PlaybackSpeedPolicy controller = rateController;
                // In mode 3, with the latency inside the target band and under 80_000 µs,
                // stableSince marks when this began, and pendingReset is set after 1000 ms.
                // Leaving the band clears pendingReset.
                if (controller.mode == 3 && PlaybackSpeedPolicy.isInTargetBand(latencyUs) && nowMs >= 0L && controller.canAdjust(nowMs) && latencyUs < 80000L) {
                    if (controller.stableSince < 0L) {
                        controller.stableSince = nowMs;
                    }
                    if (nowMs - controller.stableSince >= 1000L) {
                        controller.pendingReset = true;
                    }
                } else {
                    controller.stableSince = -1L;
                    if (!PlaybackSpeedPolicy.isInTargetBand(latencyUs)) {
                        controller.pendingReset = false;
                    }
                }
                int rate = PlaybackSpeedPolicy.rateForPosition(latencyUs);
                // A pending reset re-enters mode 2 with a new rate when the latency again calls
                // for one. For example, after 1.2 s of stability, a rate other than 1000 restarts
                // the ramp.
                if (controller.mode == 3 && controller.pendingReset && rate != 1000 && nowMs >= 0L && controller.canAdjust(nowMs)) {
                    controller.mode = 2;
                    controller.currentRate = rate;
                    controller.maxPosition = PlaybackSpeedPolicy.addClamped(controller.minPosition = Math.max(0L, nowMs), 120L);
                    controller.limitPosition = 0L;
                    controller.stableSince = -1L;
                    controller.pendingReset = false;
                }
            }
            int frameBytes = buffer.channels * 2;
            SonicStretchStage stage = this.stretchStage;
            StretchStream stream = stage.stream;
            int drainedFrames;
            if (stream != null) {
                // Stretched output ready for the track is copied from the staged samples and
                // converted to bytes. Any inconsistency sets drainedFrames to 0, so the offer path
                // runs instead.
                drainedFrames = stream.availableFrames();
                if (drainedFrames > 0) {
                    StretchStream source = stage.stream;
                    short[] samples = stage.outputSamples;
                    int copiedFrames;
                    if (drainedFrames >= 0 && samples.length >= 0 && drainedFrames <= source.availableFrames()) {
                        int sampleCount = source.channels * drainedFrames;
                        // More samples than the scratch array holds gives zero copied frames
                        // rather than a partial copy.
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
                // commitDecision 2 means wait: sleep for commitWaitMs and report nothing consumed.
                // 3 starts a tail handoff back to normal speed, and any other value writes the
                // drained frames.
                int decision = clock.commitDecision(headPtsUs, budgetUs, leadUs, slackUs);
                if (decision == 2) {
                    Thread.sleep(clock.commitWaitMs(headPtsUs, budgetUs, leadUs));
                    return true;
                }
                long samplePtsUs = ptsForSample(buffer, offset, leadUs, this.stretchStage.bufferedUs(), outputLatencyUs);
                long drainedUs = framesToMicros(buffer.sampleRate, drainedFrames);
                long bufferedUs = this.stretchStage.bufferedUs();
                long bufferedFrames = this.stretchStage.bufferedFrames();
                // Buffered time beyond what the buffered frames take at 48 kHz. For example,
                // 30_000 µs with 960 frames (20_000 µs) leaves 10_000 µs. A frame count above the
                // overflow bound makes the subtrahend Long.MAX_VALUE, and the result 0.
                long backlogUs = Math.max(0L, bufferedUs - (bufferedFrames >= 0L && bufferedFrames <= 9223372036854L ? bufferedFrames * 1000000L / 48000L : Long.MAX_VALUE));
                long tailPtsUs = ptsForSample(buffer, offset, saturatingAdd(leadUs, drainedUs), backlogUs, outputLatencyUs);
                if (decision == 3) {
                    int length = buffer.length;
                    // Nothing is left in the source buffer. If stretch output was already written
                    // the caller is asked to retry; otherwise the stretch task ends with kind 4.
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
                    // A handoff needs a whole number of frames left; chunkFrames is at most 480,
                    // which is 10 ms at 48 kHz.
                    if (remainingBytes >= tailFrameBytes && remainingBytes % tailFrameBytes == 0) {
                        int remainingFrames = remainingBytes / tailFrameBytes;
                        int chunkFrames = Math.min(remainingFrames, 480);
                        // The handed-off chunk, the rest of the buffer and the output latency must
                        // still end inside anchorPosition; otherwise the handoff is rejected with
                        // 9.
                        if (!isInRange(samplePtsUs, saturatingAdd(leadUs, saturatingAdd(framesToMicros(buffer.sampleRate, chunkFrames), saturatingAdd(framesToMicros(buffer.sampleRate, remainingFrames - chunkFrames), outputLatencyUs))), anchorPosition)) {
                            this.stretchStats.recordHandoffRejection(9);
                        } else {
                            long chunkPtsUs = addFramesToTimestamp(buffer.ptsUs, offset / tailFrameBytes, buffer.sampleRate);
                            int handoffFrames = chunkFrames;
                            int handoffDecision;
                            // evaluateTransition's result goes through AirPlayStatusCodes.ordinal
                            // and this table to a handoff code; an ordinal outside the table
                            // throws.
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
                            // preflightHandoff is asked before any state changes, and only a
                            // proceeding answer leads to the crossfade and the handoff.
                            if (StretchResults.isProceed(handoffDecision)) {
                                handoffDecision = this.stretchStage.preflightHandoff(buffer.generation, buffer.sampleRate, buffer.channels, framesWritten, buffer.data, offset, handoffFrames, chunkPtsUs);
                            }
                            if (StretchResults.isProceed(handoffDecision)) {
                                byte[] data = buffer.data;
                                int handoffBytes = handoffFrames * tailFrameBytes;
                                int channels = buffer.channels;
                                int sampleRate = buffer.sampleRate;
                                boolean hasLast = this.hasLastSample;
                                // The handoff bytes are blended in place in the buffer, from the
                                // last written sample or from silence if there is none, so the
                                // level does not jump where unstretched audio resumes.
                                crossfadeFromLastSample(data, offset, handoffBytes, channels, sampleRate, hasLast ? lastSampleLeft : (short) 0, hasLast ? this.lastSampleRight : (short) 0);
                                SonicStretchStage handoffStage = this.stretchStage;
                                long generation = buffer.generation;
                                int handoffRate = buffer.sampleRate;
                                int handoffChannels = buffer.channels;
                                long physicalFrame = framesWritten;
                                byte[] source = buffer.data;
                                HandoffResult handoff;
                                // Preflight runs again on the blended data. The later steps throw
                                // IllegalStateException when a result the preflight promised does
                                // not hold.
                                if (!StretchResults.isProceed(handoffStage.preflightHandoff(generation, handoffRate, handoffChannels, physicalFrame, source, offset, handoffFrames, chunkPtsUs))) {
                                    handoff = null;
                                } else {
                                    int stagedFrames = handoffStage.stream.availableFrames();
                                    AebOutputStream stretcher = handoffStage.stream.stretcher;
                                    int queuedFrames;
                                    if (stretcher == null) {
                                        queuedFrames = 0;
                                    } else {
                                        queuedFrames = stretcher.pending();
                                    }
                                    // Converts 16-bit little-endian bytes to interleaved shorts
                                    // for the stream.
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
                                    // offeredBefore lets pendingFrames count only what this offer
                                    // adds.
                                    long offeredBefore = handoffStream.offeredFrames;
                                    short[] inputSamples = handoffStage.inputSamples;
                                    int classification = handoffStream.classifyHandoff(generation, inputSamples, handoffFrames, chunkPtsUs);
                                    if (!StretchResults.isProceed(classification)) {
                                        throw new IllegalStateException("preflighted staged-tail handoff changed state");
                                    }
                                    long streamGeneration = handoffStream.generation;
                                    long discardedUs;
                                    if (generation == streamGeneration) {
                                        StagedOutput staged = handoffStream.staged;
                                        if (staged != null && handoffStream.stretcher != null) {
                                            StretchTimeline timeline = handoffStream.timeline;
                                            StagedBlock block = (StagedBlock) staged.block;
                                            // discardStaged returns the pts to re-anchor at, or
                                            // Long.MIN_VALUE when the staged block cannot be
                                            // discarded, which leads to the exception below.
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
                                                // Example: with segments [0,480) and [480,960) and
                                                // writtenFrame 600, the second segment starts before
                                                // 600 and stays, but it ends after 600, so it is
                                                // replaced by [480,600) with its other fields kept.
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
                                                // Nothing may be produced past the written frame,
                                                // and the counters restart from the discard anchor.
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
                                                handoffStream.stretcher.pause();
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
                                    // Classification 2 also needs a re-anchor at the chunk's pts,
                                    // which checkReanchor must confirm.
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
                                    // The handed-off chunk is offered at rate 1000, which is
                                    // normal speed.
                                    if (!StretchResults.isAccepted(handoffStream.offer(generation, inputSamples, handoffFrames, chunkPtsUs, 1000))) {
                                        throw new IllegalStateException("preflighted staged-tail offer was rejected");
                                    }
                                    // The source anchor becomes the chunk pts. If output is
                                    // available at once, its head pts is computed and its frames
                                    // are counted as emitted.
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
                                    handoff = new HandoffResult(stagedFrames, queuedFrames, false);
                                }
                                if (handoff == null) {
                                    throw new IllegalStateException("preflighted staged-tail handoff changed state");
                                }
                                // The gate stays pending until both leads reach 60_000 µs again on
                                // the offer path, and playbackRate reports normal speed meanwhile.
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
                    // Any rejected handoff drops the rest of the buffer and ends the stretch task
                    // with kind 4.
                    consumedBytes = buffer.length - offset;
                    handleError(4, buffer.generation);
                    return true;
                }
                // Drained output whose end lies past anchorPosition is not written; the rest of
                // the buffer is dropped with kind 5.
                if (!isInRange(samplePtsUs, tailPtsUs, anchorPosition)) {
                    consumedBytes = buffer.length - offset;
                    handleError(5, buffer.generation);
                    return true;
                }
                int drainedBytes = drainedFrames * frameBytes;
                // Writes the drained bytes from the stage's byte array with markEnd set. A result
                // of 0 means the track is inactive, the epoch changed or the track took nothing,
                // and the call is repeated after 5 ms.
                int written = writePcm(track, this.stretchStage.outputBytes, 0, drainedBytes, drainedBytes, frameBytes, true, buffer.generation);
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
                // The write is committed to the timeline only if the stream, staged block and
                // timeline share this generation and token, the block is not discarded, and the
                // track's written frame matches both the timeline and the block. Any mismatch
                // falls through to drop the rest of the buffer with kind 3.
                if (writeStream != null && generation == writeStream.generation && writeStream.staged != null && writtenFrames >= 1 && writtenFrames <= writeStream.availableFrames()) {
                    StagedOutput staged = writeStream.staged;
                    StagedBlock block = (StagedBlock) staged.block;
                    StretchTimeline timeline = writeStream.timeline;
                    long timelineGeneration = timeline.generation;
                    if (generation == timelineGeneration && block.generation == timelineGeneration) {
                        Object token = timeline.token;
                        if (block.token == token && !block.discarded && writtenFrames >= 1) {
                            int consumed = block.consumedFrames;
                            if (writtenFrames <= block.frames - consumed && physicalFrame == timeline.writtenFrame && physicalFrame == block.startFrame + consumed) {
                                long advance = writtenFrames;
                                long nextFrame = physicalFrame + advance;
                                // The advance must neither overflow nor pass limitFrame.
                                if (nextFrame >= physicalFrame && nextFrame <= timeline.limitFrame) {
                                    block.consumedFrames = consumed + writtenFrames;
                                    timeline.writtenFrame = nextFrame;
                                    int stagedOffset = staged.offset;
                                    // staged.offset counts samples, so it moves by channels times
                                    // frames; 480 stereo frames move it by 960.
                                    staged.offset = writeStream.channels * writtenFrames + stagedOffset;
                                    if ((staged.remainingFrames -= writtenFrames) == 0) {
                                        writeStream.staged = null;
                                    }
                                    // markWritten returns the pts at the new written frame, or
                                    // Long.MIN_VALUE; only a valid pts commits the counters below.
                                    long writtenPtsUs = writeStage.stream.markWritten(generation, nextFrame);
                                    if (writtenPtsUs != Long.MIN_VALUE) {
                                        if (writeStage.firstWrittenFrame == Long.MAX_VALUE) {
                                            writeStage.firstWrittenFrame = physicalFrame;
                                        }
                                        writeStage.lastWrittenPtsUs = writtenPtsUs;
                                        if (writeStage.stream.availableFrames() == 0) {
                                            writeStage.headPtsUs = Long.MIN_VALUE;
                                        } else {
                                            writeStage.headPtsUs = writtenPtsUs;
                                        }
                                        // framesWritten grows by the frames just written, and the
                                        // last written frame is kept as the start point of the
                                        // next crossfade.
                                        writeCount.incrementAndGet();
                                        bytesWritten.addAndGet(written);
                                        framesWritten += advance;
                                        captureLastSample(this.stretchStage.outputBytes, written, buffer.channels);
                                        long lastPtsUs = this.stretchStage.lastWrittenPtsUs;
                                        if (lastPtsUs != Long.MIN_VALUE) {
                                            // lastAnchorUs holds the last written stretch pts,
                                            // which the next entry check compares against.
                                            lastAnchorUs = lastPtsUs;
                                        }
                                        if (stopRequested.get()) {
                                            return true;
                                        }
                                        if (!stopRequested.get() && framesWritten > 0L) {
                                            sessionIsPlaying = true;
                                            ensureStatusLoopRunning();
                                        }
                                        int sampleRate = buffer.sampleRate;
                                        long bufferGeneration = buffer.generation;
                                        // After a stretched write the played position is estimated
                                        // and mapped back to media time, and progress is raised
                                        // monotonically and sent to runtimeCommand. Without a
                                        // mapping, syncQueue's estimate is used instead, unless
                                        // the stage rejects the played frames, which is recorded
                                        // as kind 4.
                                        PositionEstimate position = resolvePlaybackState(track, sampleRate);
                                        long playedFrames = position.framePosition;
                                        updateRepeatedPosition(playedFrames, nowMs);
                                        long mediaPositionUs = computeMediaPosition(bufferGeneration, playedFrames, latencyUs, nowMs);
                                        AtomicLong unwrapped = unwrappedPositionUs;
                                        AudioBufferQueue queue = syncQueue;
                                        unwrapped.set(queue.unwrap(playedFrames));
                                        RuntimeCommand progressSink = this.runtimeCommand;
                                        AtomicLong progress = this.progressPositionUs;
                                        if (mediaPositionUs != Long.MIN_VALUE) {
                                            raiseMax(progress, mediaPositionUs);
                                            progressSink.update(mediaPositionUs);
                                        } else if (!this.stretchStage.acceptsPlayedFrames(playedFrames)) {
                                            recordDecodeResult(4, bufferGeneration);
                                        } else {
                                            long anchorUs = lastAnchorUs;
                                            long systemNanos = position.systemNanos;
                                            long estimateUs = syncQueue.estimate(sampleRate, anchorUs, playedFrames, systemNanos);
                                            unwrapped.set(queue.unwrapped);
                                            if (estimateUs != Long.MIN_VALUE) {
                                                raiseMax(progress, estimateUs);
                                                progressSink.update(estimateUs);
                                            }
                                        }
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                consumedBytes = buffer.length - offset;
                recordDecodeResult(3, buffer.generation);
                return true;
            }
            // No stretched output is pending, so the next chunk of the source is offered to the
            // stream.
            int remainingBytes = buffer.length - offset;
            int remainingFrames = remainingBytes / frameBytes;
            // Less than a whole frame is left; those bytes count as consumed without writing.
            if (remainingFrames < 1) {
                consumedBytes = remainingBytes;
                return true;
            }
            int chunkFrames = Math.min(remainingFrames, 480);
            long outputLatencyUs = this.latencyTracker.currentLatencyUs();
            long samplePtsUs = ptsForSample(buffer, offset, leadUs, this.stretchStage.bufferedUs(), outputLatencyUs);
            long chunkUs = framesToMicros(buffer.sampleRate, chunkFrames);
            long restUs = framesToMicros(buffer.sampleRate, remainingFrames - chunkFrames);
            // The chunk is offered only if the stage's held audio, the chunk, the rest of the
            // buffer and the output latency still end within anchorPosition. Otherwise the call
            // waits 5 ms and reports nothing consumed.
            if (!isInRange(samplePtsUs, saturatingAdd(leadUs, saturatingAdd(saturatingAdd(this.stretchStage.bufferedUs(), chunkUs), saturatingAdd(restUs, outputLatencyUs))), anchorPosition)) {
                Thread.sleep(5L);
                return true;
            }
            long chunkPtsUs = addFramesToTimestamp(buffer.ptsUs, offset / frameBytes, buffer.sampleRate);
            int rate;
            // Without a latency value the chunk plays at normal speed; otherwise the controller
            // picks the rate.
            if (latencyUs == Long.MIN_VALUE) {
                rate = 1000;
            } else {
                rate = rateController.getRate(latencyUs, nowMs);
            }
            AnchorGate gate = this.anchorGate;
            boolean gatePending = gate.pending;
            // After a handoff or restart the gate keeps the rate at 1000 until both the track lead
            // and the buffer's projected lead reach 60_000 µs; only then does the gate open.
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
                // States 1 and 4 take no offers (result 3), and neither does a stage without a
                // stream. Result 2 means a generation mismatch, 9 means earlier output is not
                // drained yet, and 4 means bad bounds or no pts. The chunk must fit after offset:
                // 480 stereo frames need 1920 bytes.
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
                                // The first accepted chunk sets the source anchor.
                                if (anchorUs == Long.MIN_VALUE) {
                                    offerStage.sourceAnchorUs = chunkPtsUs;
                                }
                                StretchStream after = offerStage.stream;
                                long offered = after.offeredFrames - offeredBefore;
                                offerStage.pendingFrames += offered;
                                // When output becomes available, its head pts is that of the first
                                // unemitted output frame, and the pending frames count as emitted.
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
            // A rejected offer is counted by its ordinal, and a source-gap restart is tried next.
            // If no restart is possible, the rest of the buffer is dropped with kind 6.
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
                int transition = evaluateTransition(buffer, offset, chunkFrames, chunkPtsUs, leadUs, latencyUs, budgetUs, slackUs);
                if (transition == 1) {
                    // The restart is preflighted before any state changes; a result other than 1
                    // goes to the restart rejection counters.
                    transition = this.stretchStage.preflightRestart(buffer.generation, buffer.sampleRate, buffer.channels, framesWritten, buffer.data, offset, chunkFrames, chunkPtsUs);
                }
                if (transition == 1) {
                    byte[] data = buffer.data;
                    int chunkBytes = chunkFrames * frameBytes;
                    int channels = buffer.channels;
                    int sampleRate = buffer.sampleRate;
                    boolean hasLast = this.hasLastSample;
                    // Uses the same blending as the handoff, so the restarted stream begins from
                    // the last written sample.
                    crossfadeFromLastSample(data, offset, chunkBytes, channels, sampleRate, hasLast ? lastSampleLeft : (short) 0, hasLast ? this.lastSampleRight : (short) 0);
                    SonicStretchStage restartStage = this.stretchStage;
                    long generation = buffer.generation;
                    int restartRate = buffer.sampleRate;
                    int restartChannels = buffer.channels;
                    long physicalFrame = framesWritten;
                    byte[] source = buffer.data;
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
                        // Only a source gap (classifyGap returning 1) restarts the stream: the
                        // stretcher is paused, the timeline is re-anchored at the chunk pts, and
                        // the chunk is offered at normal speed.
                        if (restartStream.classifyGap(generation, inputSamples, chunkFrames, chunkPtsUs) == 1) {
                            restartStream.stretcher.pause();
                            StretchTimeline timeline = restartStream.timeline;
                            if (timeline.checkReanchor(generation, chunkPtsUs, chunkFrames) != 1) {
                                throw new IllegalStateException("preflighted Sonic source-gap restart changed state");
                            }
                            timeline.pendingSegments.clear();
                            timeline.anchorUs = chunkPtsUs;
                            timeline.consumedFrames = 0L;
                            timeline.producedFrames = 0L;
                            timeline.residualFrames = 0L;
                            // offeredFrames restarts at 0, so pendingFrames below equals exactly
                            // what the restart offer added.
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
                    // Preflight passed but no gap was classified, so code 9 goes to the restart
                    // rejection counters.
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
                // No restart was possible: the rest of the buffer is dropped and the stretch task
                // ends with kind 6.
                consumedBytes = remainingBytes;
                handleError(6, buffer.generation);
                return true;
            }
            // The gate opened during this call, so the chosen rate becomes the published
            // playbackRate.
            if (gatePending && !this.anchorGate.pending) {
                playbackRate = rate;
            }
            // Only the offered chunk counts as consumed; the caller calls again for the rest of
            // the buffer.
            consumedBytes = chunkFrames * frameBytes;
            return true;
        }
        return false;
    }
    public TrackTask audioSession;
    public volatile int lastWriteSize;
    public volatile int lastWriteOffset;
    public volatile int lastWriteLimit;
    public volatile boolean flushPending;
    public volatile int lastWriteFrameSize;
    public volatile long syncOffsetUs;
    public volatile boolean eosReceived;
    public volatile long lastWriteDurationMs;
    public long lastPositionTime;
    public boolean positionStalled;
    public long lastCommitTime;
    public long startTime;
    public volatile long lastWriteGeneration;
    public volatile long lastWriteSessionId;
    public int trackBufferSize;
    public volatile boolean deviceWorkerBusy;
    public volatile boolean codecWorkerBusy;
    /**
     * Pending stretch task that handleError clears, and holder of the stretch stream and stage
     * that computeMediaPosition and canAcceptWrite read.
     */
    public final StretchStream inputQueue;
    public final RenderGate bufferTracker;
    public final PipelineCounters stats = new PipelineCounters();
    /** AudioTrack call timings by operation: write, playbackHead, timestamp. */
    public final CodecGateway clockSamples;
    public final AtomicBoolean closed = new AtomicBoolean();
    public final AtomicBoolean cancelled = new AtomicBoolean();
    public final PausableClock writeProgress;
    public final AtomicBoolean codecThreadFailed = new AtomicBoolean();
    public final AtomicBoolean inputEndRequested = new AtomicBoolean();
    public final AtomicLong pendingSeekMs = new AtomicLong();
    public final AtomicLong resyncCount = new AtomicLong();
    public volatile String audioDecoderName;
    public final AtomicLong committedBytes = new AtomicLong();
    public final AtomicLong latencyUs;
    public final AtomicLong bufferedTime = new AtomicLong();
    public final AtomicLong positionStallCount = new AtomicLong();
    public volatile TimeWindow anchor = TimeWindow.ZERO;
    /**
     * Start and last times of the anchor window; the device loop's gap and latency checks read
     * both.
     */
    public final AnchorWindow anchorWindow = new AnchorWindow();
    public final AtomicLong backpressureEvents = new AtomicLong();
    public final RtspEventSink driftState;
    public final AtomicLong rateChangeCount = new AtomicLong();
    public volatile int currentRate;
    public final AtomicLong presentedTime = new AtomicLong();
    public final TimeMath playbackStats;
    public volatile long lastSyncOffsetMs;
    public long lastDeviceNs;
    public long resyncStartPosition;
    public long resyncPendingSince;
    /** Playback-rate control toward the clock offset; its band is narrower before API 23. */
    public final RateState rateAdaptation = RateState.forSdk(Build.VERSION.SDK_INT);
    public final boolean rateAdaptationEnabled;

    /**
     * The first call sets codecWorkerBusy, which makes isTrackActive false and adds bit 8 to the
     * hold mask, and records the play start once. Every call then runs updatePlayback, which
     * pauses a playing track while that bit is set.
     */
    public final void onStreamEnded() {
        if (!codecWorkerBusy) {
            codecWorkerBusy = true;
            frameDropTracker.reset();
            long now = nowMs();
            if (playbackStats.playUs < 0L) {
                playbackStats.durationUs++; // start once
                playbackStats.playUs = Math.max(0L, now);
            }
        }
        updatePlayback();
    }

    /**
     * Stores the last frame's samples for the next crossfade; mono uses its one sample for both
     * sides. For example, 1922 stereo bytes hold 480 whole frames, so the samples are read at
     * bytes 1916 and 1918.
     */
    public final void captureLastSample(byte[] data, int len, int channels) {
        int frameSize = (channels == 1 ? 1 : 2) * 2;
        int frames = data == null ? 0 : Math.max(0, Math.min(len, data.length)) / frameSize;
        if (frames == 0) {
            return;
        }
        int off = (frames - 1) * frameSize;
        lastSampleLeft = readShortLE(off, data);
        lastSampleRight = channels == 1 ? lastSampleLeft : readShortLE(off + 2, data);
        hasLastSample = true;
    }

    /**
     * Its body runs once: it sets drainDone, which blocks writes and holds the track, and records
     * the start time once.
     */
    public final void onDrainComplete() {
        if (!drainDone) {
            drainDone = true;
            frameDropTracker.reset();
            long now = nowMs();
            if (playbackStats.startUs < 0L) {
                playbackStats.positionBaseUs++; // only once
                playbackStats.startUs = Math.max(0L, now);
            }
            mediaTime.get();
            presentedTime.get();
            flushCounters();
        }
    }

    /**
     * Same pattern as onStreamEnded with deviceWorkerBusy (hold bit 2); while that flag stays set,
     * isTrackActive is false.
     */
    public final void onLatencyOutOfRange() {
        if (!deviceWorkerBusy) {
            deviceWorkerBusy = true;
            frameDropTracker.reset();
            long now = nowMs();
            if (playbackStats.pausedUs < 0L) {
                playbackStats.fallbackUs++; // only count once
                playbackStats.pausedUs = Math.max(0L, now);
            }
        }
    }

    /**
     * Sets the track's playback rate from a factor in thousandths: 48000 Hz at 1010 gives 48480.
     * Nothing happens when adaptation is off, without a track or rate, or when the rate is already
     * current. A speed-up that is refused or throws turns fast recovery off. A success updates the
     * rate state.
     */
    public final void adjustPlaybackRate(AudioTrack track,
                                         int sampleRate, long presentationPositionUs) {
        if (!rateAdaptationEnabled) {
            return;
        }
        long now = nowMs();
        int rate = rateAdaptation.computeRate(presentationPositionUs, now);
        if (track == null || sampleRate <= 0 || rate == currentRate) {
            return;
        }
        try {
            if (track.setPlaybackRate(Math.max(1, (int) Math.min(2147483647L, (long) sampleRate * rate / 1000L))) != AudioTrack.SUCCESS) {
                if (rate > 1000) {
                    synchronized (clockSync) {
                        clockSync.fastRecovery = false;
                    }
                }
                return;
            }
            currentRate = rate;
            RateState rateState = rateAdaptation;
            int tolerance = rateState.maxDeviation;
            // The applied rate is stored only within maxDeviation of 1000. For example, with
            // tolerance 20, rate 1015 is stored while rate 1030 stores 1000.
            rateState.targetRate = rateState.appliedRate = rate >= 1000 - tolerance && rate <= tolerance + 1000 ? rate : 1000;
            rateState.pendingSince = -1L;
            rateState.lastChangeMs = Math.max(0L, now);
            rateChangeCount.incrementAndGet();
        } catch (Throwable ignored) {
            if (rate > 1000) {
                clockSync.setFastRecovery(false);
            }
        }
    }

    public final void refreshClock() {
        // getAndSet clears the flag, so one request re-anchors exactly one estimate.
        if (!resetPending.getAndSet(false)) {
            return;
        }
        // After a pause, play or resync the next estimate re-anchors on the head and queries a
        // fresh AudioTrack timestamp instead of the cached one.
        positionDebouncer.resetPending = true;
        timestampCache.sampledAtNanos = Long.MIN_VALUE;
    }

    /**
     * For a call of the current sequence, inputEndRequested is set, and the media anchor moves
     * forward only when the new time is later, with now as its reference time; targetPositionUs
     * reads that anchor. Calls with an older sequence return without change.
     */
    public final void updateTimestamp(long mediaTs, long now, SequenceCounter tracker, long seq) {
        boolean advancedMediaBoundary = false;
        synchronized (tracker) {
            if (!tracker.matches(seq)) {
                return; // stale packet
            }
            long finalMediaTs = Math.max(0L, mediaTs);
            inputEndRequested.set(true);
            // Only advance the media frontier
            if (finalMediaTs > anchor.lagAllowance) {
                raiseMax(mediaTime, finalMediaTs);
                anchor = new TimeWindow(finalMediaTs, Math.max(0L, now), 0);
                advancedMediaBoundary = true;
            }
        }
        if (advancedMediaBoundary) {
            Math.max(0L, mediaTs);
            flushCounters();
        }
    }

    /**
     * True within 100 ms of the last sync offset while flushPending is set. For example, o 1000
     * with n 1080 is inside and n 1101 is not.
     */
    public final boolean isInSyncWindow(long o, long n) {
        return flushPending && o >= 0L && n >= o && (n - o) <= 100L;
    }

    /**
     * Writes to the track and checks the result. An inactive track or a stale epoch returns 0
     * without calling write. Negative results throw CodecStateException, split into bad value and
     * device error, and impossible counts throw WRITE_INVALID_RESULT. Zero-byte writes add up time
     * on writeProgress until 1000 ms without progress throws WRITE_NO_PROGRESS. The call's
     * duration is recorded under index 0 even if write throws.
     */
    public final int writePcm(AudioTrack track, byte[] data, int offset, int length, int limit, int frameSize, boolean markEnd, long epoch) {
        if (!isTrackActive(track) || epoch != generation.get()) {
            writeProgress.tick(nowMs());
            return 0;
        }
        PausableClock c = writeProgress;
        long n0 = nowMs();
        // The progress clock is stopped here, refreshing its start time if it was running, so a
        // zero-byte result below measures from this call.
        if (c.running && c.lastTime >= 0L) {
            c.lastTime = n0;
        }
        c.running = false;
        long start = nowMs();
        long callStart = nowMs();
        int written;
        try {
            written = track.write(data, offset, length);
        } finally {
            long callEnd = nowMs();
            clockSamples.recordSlowCall(0, callStart, callEnd);
        }
        long finish = nowMs();
        lastWriteGeneration = epoch;
        TrackTask s = audioSession;
        lastWriteSessionId = s != null ? s.id : 0L;
        lastWriteResult = written;
        lastWriteSize = length;
        lastWriteOffset = offset;
        lastWriteLimit = limit;
        lastWriteFrameSize = frameSize;
        eosReceived = markEnd;
        lastWriteDurationMs = Math.max(0L, finish - start);
        // The track can be replaced or the epoch advanced during the write; a non-positive result
        // then counts as no write rather than an error.
        if (written <= 0 && (!isTrackActive(track) || epoch != generation.get())) {
            writeProgress.tick(start);
            return 0;
        }
        clock:
        {
            if (written < 0) {
                throw new CodecStateException(written, written == AudioTrack.ERROR_BAD_VALUE ? "WRITE_BAD_VALUE" : "WRITE_DEVICE_ERROR",
                        written != AudioTrack.ERROR_BAD_VALUE);
            }
            // A result that is not a whole number of frames, or that exceeds the request, is a
            // device fault; 1922 bytes of stereo PCM would fail.
            if (frameSize <= 0 || written > length || written % frameSize != 0) {
                throw new CodecStateException(written, "WRITE_INVALID_RESULT", false);
            }

            // Any progress clears the stall clock.
            if (written > 0) {
                c.reset();
                break clock;
            }

            // For a zero-byte result, the time since the last zero write is added; 1000 ms in
            // total means the track is stuck.
            if (c.lastTime >= 0 && !c.running) {
                c.elapsed += Math.max(0L, finish - c.lastTime);
            }
            c.lastTime = finish;

            if (c.elapsed >= 1000L) {
                throw new CodecStateException(0, "WRITE_NO_PROGRESS", true);
            }
        }
        return written;
    }

    /**
     * Commits frames written in one write() call into media-clock tracking.
     */
    public final void writePending(AudioTrack track, PooledBuffer data, ChunkedLineParser state,
                                   boolean liquidEnded) {
        // Writes the unwritten rest of the buffer from the parser's byte cursor, passing
        // data.offsetUs as the write epoch, so that field must hold the current generation. On
        // progress it commits the bytes and publishes a new presented position. When the sync
        // queue is empty, it also settles the resync ticket and runs rate adaptation.
        int position = state.state;
        int limit = data.length;
        int written = writePcm(track, data.data, position, limit - position,
                limit, data.channels * 2, false, data.offsetUs);
        if (written == 0) {
            return;
        }
        PooledBuffer head = parserBuffer;
        // The parser must be admitted for this buffer, and the written bytes must fit and be whole
        // frames; otherwise the commit is refused.
        if (head == null || written <= 0
                || written > head.length - state.state
                || written % (head.channels * 2) != 0) {
            throw new IllegalArgumentException("invalid raw PCM commit");
        }
        state.state += written;
        commitCount.incrementAndGet();
        committedBytes.addAndGet(written);
        // Example: 1920 bytes of stereo are 480 frames.
        this.framesWritten += (long) written / ((long) data.channels * 2);
        captureLastSample(data.data, state.state, data.channels);
        lastCommitTime = state.getPositionUs();
        // Once closed, leave the track and clock alone
        if (closed.get()) {
            return;
        }
        // From the first written frame on, the device counts as primed and updatePlayback may
        // start the track.
        if (!closed.get() && track != null && this.framesWritten > 0) {
            devicePrimed = true;
            updatePlayback();
        }
        int sr = data.sampleRate;
        long mediaTs = data.ptsUs;
        long ticket = data.offsetUs;
        PositionEstimate playback = resolvePlaybackState(track, sr);
        long pts = playback.framePosition;
        long clock = playback.systemNanos;
        long n = nowMs();
        updateRepeatedPosition(pts, n);
        long pres = this.syncQueue.estimate(sr, mediaTs, pts, clock);
        this.unwrappedPlayedFrames.set(this.syncQueue.unwrapped);
        // No usable estimate, so nothing is published.
        if (pres == Long.MIN_VALUE) {
            return;
        }
        raiseMax(this.presentedTime, pres);
        long media = mediaTime.get();
        this.runtimeCommand.update(pres);
        // The device loop passes gapExceeded here; after a gap, rate adaptation gets
        // Long.MIN_VALUE as the position.
        if (liquidEnded) {
            adjustPlaybackRate(track, sr, Long.MIN_VALUE);
            return;
        }
        if (syncQueue.entries.isEmpty()) {
            AtomicLong token = expectedToken;
            resync:
            {
                // A ticket equal to this buffer's epoch means a resync is waiting to settle, and
                // the first such call records the head. Settling needs the head to move past that
                // point and media time minus presented time to stay within -45_000..120_000 µs for
                // 300 ms; for example, 1_100_000 against 1_050_000 is 50_000. Settling clears the
                // ticket by compare-and-set.
                if (token.get() == ticket) {
                    if (resyncStartPosition == Long.MIN_VALUE) {
                        resyncStartPosition = pts;
                        resyncPendingSince = -1L;
                        return;
                    }
                    long n2 = Math.max(0L, n);
                    long startPosition = resyncStartPosition;
                    AtomicLong seekTime = pendingSeekMs;
                    if (pts > startPosition && media > 0L && pres > 0L) {
                        long error = media - pres;
                        if (error >= -45_000L && error <= 120_000L) {
                            long since = resyncPendingSince;
                            if (since < 0L) {
                                resyncPendingSince = n2;
                            } else if (n2 - since >= 300L && token.compareAndSet(ticket, 0L)) {
                                resyncCount.incrementAndGet();
                                resyncStartPosition = Long.MIN_VALUE;
                                resyncPendingSince = -1L;
                                seekTime.set(0L);
                                break resync;
                            }
                        } else {
                            // An error outside the band restarts the 300 ms wait.
                            resyncPendingSince = -1L;
                        }
                    } else {
                        resyncPendingSince = -1L;
                    }
                    // A pending seek that has waited 2 s also releases the token
                    long seekAt = seekTime.get();
                    if (seekAt <= 0L || n2 - seekAt < 2000L || !token.compareAndSet(ticket, 0L)) {
                        return;
                    }
                    resyncStartPosition = Long.MIN_VALUE;
                    resyncPendingSince = -1L;
                    seekTime.set(0L);
                }
            }
            // Rate adaptation runs on the position from getPositionAt, which is also recorded in
            // driftState with a validity flag.
            long devicePosition = this.getPositionAt(nowMs());
            RtspEventSink probe = driftState;
            probe.position = devicePosition;
            probe.valid = devicePosition != Long.MIN_VALUE;
            adjustPlaybackRate(track, sr, devicePosition);
        }
    }

    /**
     * A track counts as active only if it is the current one and none of the closed, cancel, stop,
     * busy or drain flags is set; writePcm checks this before and after writing.
     */
    public final boolean isTrackActive(AudioTrack input) {
        return input != null && input == audioTrack && !closed.get() && !cancelled.get()
                && !clockState.stopRequested.get()
                && !deviceWorkerBusy && !drainDone && !codecWorkerBusy;
    }

    /**
     * Maps a sink frame position to media time through the stretch stage, only for the stage's
     * epoch. The mapper drops finished segments and the stream phase moves on. Past the end of the
     * stretched input, the controller steps from mode 2 to mode 3 with a time limit. Returns
     * Long.MIN_VALUE when there is no mapping.
     */
    public final long computeMediaPosition(long epoch, long sinkPosition, long pos, long now) {
        StretchStream queue = inputQueue;
        SonicStretchStage stage = queue.stage;
        long position = Long.MIN_VALUE;
        if (stage != null && epoch == queue.epoch && epoch == stage.epoch) {
            SyncController mapper = stage.mapper;
            // Advance the mapper's output edge monotonically before interpolating.
            if (epoch == mapper.anchorPosition && sinkPosition >= mapper.sinkFrames && sinkPosition <= mapper.queuedFrames) {
                mapper.sinkFrames = sinkPosition;
                while (!mapper.segments.isEmpty() && mapper.segments.peekFirst().endFrame <= mapper.sinkFrames) {
                    TimeSegment segment = mapper.segments.removeFirst();
                    mapper.pendingCheckpoint = SyncController.interpolateTime(segment, mapper.pendingAnchor = segment.endFrame);
                }
                position = queue.stage.mapOutputPosition(epoch, sinkPosition);
                // Past the end without a mapping sets phase 4; a first mapping moves phase 2 to 3.
                if (sinkPosition >= queue.endPosition && position == Long.MIN_VALUE) {
                    queue.phase = 4;
                } else if (position != Long.MIN_VALUE && queue.phase == 2) {
                    queue.phase = 3;
                }
            }
        }
        if (position != Long.MIN_VALUE) {
            long end = inputQueue.endPosition;
            // Past the end of the stretch input: manage the rate return
            if (end >= 0L && end != Long.MAX_VALUE && sinkPosition > end) {
                PlaybackSpeedPolicy ctl = rateController;
                int mode = ctl.mode;
                boolean wasReturned = mode == 3;
                if (position != Long.MIN_VALUE && now >= 0L) {
                    if (mode == 2) {
                        // Mode 2 ends only when the latency value is set and below 180_000 µs and
                        // now is still inside the ramp window.
                        if (PlaybackSpeedPolicy.isSet(pos)
                                && now <= ctl.maxPosition
                                && pos < 180_000L) {
                            ctl.mode = 3;
                            ctl.lastSeekPosition = position;
                            ctl.stableSince = now;
                            // Hold time for mode 3. Base 1050 gives an excess of 50. pos 130_000
                            // leaves 50_000 µs above 80_000, and 50_000/50 rounds up to a ramp of
                            // 1000, so the reserve is 1300. The cap is 900 for rates 1050..1079,
                            // so limitPosition is now + 900.
                            int base = ctl.currentRate;
                            int excess = Math.max(1, base - 1000);
                            long accumulated = Math.max(0L, pos - 80_000L);
                            long ramp = (accumulated + excess - 1L) / excess;
                            long reserve = Math.max(300L, ramp + 300L);
                            long cap = base >= 1080 ? 1_800L : base >= 1050 ? 900L : 1_200L;
                            ctl.limitPosition = PlaybackSpeedPolicy.addClamped(now, Math.min(cap, reserve));
                        }
                    } else if (mode == 3) {
                        if (position > ctl.lastSeekPosition) {
                            ctl.lastSeekPosition = position;
                            ctl.stableSince = now;
                        }
                    }
                }
                // Counts each entry into mode 3 made here.
                if (!wasReturned && rateController.mode == 3) {
                    stats.reduceCount += 1L;
                }
            }
            PlaybackSpeedPolicy s = rateController;
            // Published rate: 1000 while the buffer tracker is active, the controller's rate
            // otherwise in mode 3, and 0 outside mode 3.
            playState = s.mode == 3
                    ? bufferTracker.active ? 1000 : s.getRate(pos, now) : 0;
        }
        return position;
    }

    /**
     * Counts one stall per run of an unchanged position lasting 250 ms. For example, the same
     * value at 0 and 300 counts one stall, the same value again at 600 adds nothing, and a new
     * value clears the stall state.
     */
    public final void updateRepeatedPosition(long pos, long now) {
        now = Math.max(0L, now);
        if (lastDeviceNs != Long.MIN_VALUE && pos == lastDeviceNs) {
            // Position unchanged: count a stall once it has lasted 250 ms
            if (now - lastPositionTime < 250L || positionStalled) {
                return;
            }
            positionStalled = true;
            positionStallCount.incrementAndGet();
            return;
        }
        lastDeviceNs = pos;
        lastPositionTime = now;
        positionStalled = false;
    }

    /**
     * Takes a sync offset in milliseconds. false ends the burst and restarts the drift timers.
     * Otherwise the offset is stored negated in microseconds, the burst stays open, and the drift
     * monitor may step its own offset by 10_000 µs.
     */
    public final void applySyncOffset(long t, boolean s) {
        if (!s) {
            flushPending = false;
            resetOutputState();
            return;
        }
        long n = nowMs();
        long pos = lastSyncOffsetMs;
        if (!isInSyncWindow(pos, n)) {
            resetOutputState();
        }
        // The multiplication by 1000 is clamped. Long.MIN_VALUE is then mapped to Long.MAX_VALUE,
        // because negating Long.MIN_VALUE overflows back to itself.
        long p = t > Long.MAX_VALUE / 1_000L ? Long.MAX_VALUE : t < Long.MIN_VALUE / 1_000L ? Long.MIN_VALUE : t * 1_000L;
        p = p == Long.MIN_VALUE ? Long.MAX_VALUE : -p;
        syncOffsetUs = p;
        lastSyncOffsetMs = n;
        flushPending = true;
        synchronized (driftMonitor) {
            long s2 = Math.max(0L, n);
            // Direction is +1 at 60_000 µs or more and -1 at -25_000 or less. For example, t -70
            // ms gives p 70_000 and direction +1.
            int d = p >= 60_000L ? 1 : p <= -25_000L ? -1 : 0;
            if (d == 0) {
                driftMonitor.direction = 0;
                driftMonitor.directionSince = -1L;
                // In the neutral zone, a value within -20_000..40_000 held for 1 s decays the
                // offset by 10_000 µs toward 0, at most once every 250 ms; outside that range the
                // stability timer restarts.
                if (p < -20_000L || p > 40_000L) {
                    driftMonitor.stableSince = -1L;
                } else if (driftMonitor.stableSince < 0L) {
                    driftMonitor.stableSince = s2;
                } else if (driftMonitor.offset != 0L
                        && s2 - driftMonitor.stableSince >= 1_000L
                        && s2 - driftMonitor.lastAdjust >= 250L) {
                    long c = driftMonitor.offset;
                    c = c > 0L ? Math.max(0L, c - 10_000L) : c < 0L ? Math.min(0L, c + 10_000L) : c;
                    driftMonitor.offset = c;
                    driftMonitor.lastAdjust = s2;
                    driftMonitor.stableSince = s2;
                }
            } else {
                driftMonitor.stableSince = -1L;
                // A direction held for 100 ms moves the offset by 10_000 µs that way, at most once
                // every 250 ms, bounded to -30_000..60_000 µs. For example, 55_000 moved by +1
                // gives 60_000.
                if (d != driftMonitor.direction) {
                    driftMonitor.direction = d;
                    driftMonitor.directionSince = s2;
                } else if (driftMonitor.directionSince >= 0L && s2 - driftMonitor.directionSince >= 100L
                        && s2 - driftMonitor.lastAdjust >= 250L) {
                    driftMonitor.offset = Math.max(-30_000L, Math.min(60_000L, driftMonitor.offset + d * 10_000L));
                    driftMonitor.lastAdjust = s2;
                    driftMonitor.directionSince = s2;
                }
            }
        }
    }

    public volatile boolean aacDecoderBusy;
    public volatile int codecStatus;
    public volatile int faultCount;
    public AudioTrackHolder holder;
    public long baseTime;
    public volatile long decodedFrames;
    public int bufferSizeBytes;
    public volatile String lastErrorCode;
    public int inputFrameCount;
    public int bufferCount;
    public final CodecGateway clockRegistry;
    public final PausableClock gainController;
    public final AudioTrackManager attachment;
    public final AtomicBoolean deviceThreadFailed = new AtomicBoolean();
    public final AtomicReference pendingRelease = new AtomicReference<>();
    public final AtomicBoolean stopPending = new AtomicBoolean();
    public final AtomicLong pendingCount = new AtomicLong();
    public volatile float volume;
    public final AtomicLong playedFramesAtResync = new AtomicLong();
    public final AtomicLong lastDelayUs = new AtomicLong();
    public final FrameDropTracker frameDropTracker = new FrameDropTracker();
    public final PositionDebouncer bufferPolicy;
    public long lastSeekNs;
    public final long minLatencyUs;
    public final Thread decoderThread;

    /**
     * Adds one decoded chunk. A closed queue or an empty chunk recycles it, and a chunk larger
     * than the whole byte limit is dropped. Otherwise the oldest chunks are removed until both
     * limits fit. For example, with a limit of 8000 bytes, 7000 queued and a 1920-byte chunk, old
     * chunks go until at most 6080 bytes remain. notifyAll wakes a waiting taker.
     */
    public final void enqueueFrame(PooledBuffer sample) {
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
            while (!queue.entries.isEmpty()
                    && (queue.entries.size() >= queue.maxBuffers
                            || queue.queuedBytes + sample.length > queue.maxBytes)) {
                PooledBuffer dropped = queue.entries.removeFirst();
                queue.queuedBytes = Math.max(0L, queue.queuedBytes - dropped.length);
                queue.queuedDuration = Math.max(0L,
                        queue.queuedDuration - Math.max(0L, AudioBufferQueue.bufferDuration(dropped)));
                queue.dequeuedCount++;
                queue.flushedBuffers++;
                dropped.recycle();
            }
            queue.entries.addLast(sample);
            queue.queuedBytes += sample.length;
            long queued = queue.queuedDuration;
            long duration = AudioBufferQueue.bufferDuration(sample);
            // The duration total saturates at Long.MAX_VALUE.
            queue.queuedDuration = duration <= Long.MAX_VALUE - queued ? queued + duration : Long.MAX_VALUE;
            queue.notifyAll();
        }
        // Output frames are counted outside the lock, including when old chunks were dropped.
        audioMode.recordOutput(sample.frameCount(), "audio/mp4a-latm".equals(audioMimeType));
    }

    /**
     * The finally marks a clock reset, invalidates the head policy and clears deferred stall work
     * even when pause throws, so the next estimate re-anchors after any pause attempt.
     */
    public final void pauseTrack(AudioTrack track) {
        StallRecoveryStateMachine clock = clockSync;
        PositionDebouncer debouncer = bufferPolicy;
        AtomicBoolean reset = resetPending;
        try {
            track.pause();
        } finally {
            reset.set(true);
            debouncer.invalidate();
            clock.clearDeferred();
        }
    }

    /**
     * Media time from the last anchor plus the time since it, capped at minLatencyUs. For example,
     * mediaTime 5_000_000, anchor 1_000 and now 41_000 give (41_000 - 1_000) / 1000 = 40, below a
     * cap of 20_000, so 5_000_040. A zero base, no anchor time, or a now not after the anchor
     * returns the base.
     */
    public final long targetPositionUs(long nowMs) {
        TimeWindow snapshot = anchor;
        long mediaTimeUs = snapshot.lagAllowance;
        long anchorMs = snapshot.delayBudget;
        long latencyUs = minLatencyUs;
        long baseUs = Math.max(0, mediaTimeUs);
        if (baseUs == 0 || anchorMs <= 0 || nowMs <= anchorMs) {
            return baseUs;
        }
        long calculatedMicros = (nowMs - anchorMs) / 1000;
        long elapsedUs = Math.min(Math.max(0, latencyUs), calculatedMicros);
        return baseUs > Long.MAX_VALUE - elapsedUs ? Long.MAX_VALUE : baseUs + elapsedUs;
    }

    /**
     * Builds a diagnostics record pairing METRIC_KEYS with values by index. The sequence counter
     * goes up once per call, success or not, and a failure returns null. Mask bits are 1 stop
     * requested, 2 device busy, 4 drain done and 8 codec busy.
     */
    public final ImageDiskCache reportState(String source, boolean requestRecovery) {
        try {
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
                    decodedFrames, deviceFramesWritten.get(), codecStatus, deviceStatus,
                    lastWriteOffset, faultCount, errorCount.get(), mask,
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
            ImageDiskCache timing = new ImageDiskCache(source, errorCode, base, keys, values);
            sequence.incrementAndGet();
            return timing;
        } catch (Throwable reportFailure) {
            sequence.incrementAndGet();
            return null;
        }
    }

    /**
     * Moves the current track between IDLE, PRIMING, HELD and PLAYING. Any hold bit, or a device
     * not yet primed, pauses a playing track; otherwise a stopped track is started. At most every
     * 100 ms the head is read, unwrapped and checked. A head that does not move for 1000 ms while
     * more frames were written than played throws PLAYBACK_HEAD_STALLED.
     */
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

        int mask = tracker.holdMask = hold | (tracker.stopRequested.get() ? 1 : 0);
        if (current != tracker.owner) {
            // A different track restarts head tracking.
            tracker.owner = current;
            tracker.lastPlayTime = -1L;
            tracker.anchorTime = 0L;
            tracker.clearTimers();
        }

        if (current == null) {
            tracker.actualPlaying = false;
            // Without a track the state returns to IDLE unless a failure is recorded or its retry
            // time has not come.
            if (!tracker.failed && now >= tracker.retryAtMs) {
                tracker.state = "IDLE";
            }
            return;
        }

        tracker.actualPlaying = current.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        if (mask != 0 || !primed) {
            if (tracker.actualPlaying) {
                current.pipeline.pauseTrack(current.track);
                tracker.pauseCount++;
                tracker.actualPlaying = current.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
                // A track that still plays after pause is a failure; once it is paused, the
                // estimator is stopped.
                if (tracker.actualPlaying) {
                    throw new PlaybackStateException("PAUSE_REJECTED");
                }
                runtimeCommand.stop();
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
            try {
                track.play();
            } finally {
                // The reset flags are set in finally, so a failed play still re-anchors the next
                // estimate.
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
            // Position reports feed the A/V estimator from now on.
            runtimeCommand.start();
        }

        tracker.state = "PLAYING";

        // pendingCount here holds the next time the head may be read, 100 ms after the last read.
        if (now < tracker.pendingCount) {
            return;
        }
        tracker.pendingCount = now + 100L;

        // The playback head is an unsigned 32-bit counter; count its wrap-arounds.
        long head = current.track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
        long previous = tracker.lastPlayTime;
        // A drop of more than 2^31 means the 32-bit head wrapped. For example, previous 0xFFFFFF00
        // and head 0x100 differ by far more than that, so 2^32 is added to the base.
        if (previous >= 0 && previous - head > 0x80000000L) {
            tracker.anchorTime += 0x100000000L;
        }
        tracker.lastPlayTime = head;
        long absolute = tracker.anchorTime + head;
        tracker.headFrames = absolute;

        long lastAbsolute = tracker.headStartTime;
        // The head advanced, so the progress times move on. stallTime records when the current run
        // of progress began, and after 5000 ms of progress consecutiveRecoveries is cleared.
        if (lastAbsolute < 0 || absolute > lastAbsolute) {
            boolean moved = lastAbsolute >= 0;
            tracker.lastProgressTime = now;
            tracker.headProgressTimeMs = now;
            if (moved && tracker.stallTime < 0) {
                tracker.stallTime = now;
            }

            if (tracker.stallTime >= 0
                    && now - tracker.stallTime >= 5000L) {
                tracker.consecutiveRecoveries = 0;
            }
        } else if (written > absolute) {
            // The head stood still while written frames are ahead of it. For example, with 96_000
            // frames written and the head stuck at 48_000 for 1.2 s, this throws.
            if (now - tracker.lastProgressTime >= 1000L) {
                throw new PlaybackStateException("PLAYBACK_HEAD_STALLED");
            }
        } else {
            // The head stood still because everything written has played; that is not a stall, and
            // the progress run starts over.
            tracker.lastProgressTime = now;
            tracker.stallTime = -1;
        }
        tracker.headStartTime = absolute;
    }

    /** A unit that marks a discontinuity: counted, and the playback clock is asked to re-anchor. */
    public final void handleKeyframe(CodecConfig unit) {
        discontinuityCount.incrementAndGet();
        clockState.resetRequested.set(true);
    }

    /**
     * Keeps at most the 24 newest AAC frame records, dropping from the front; non-AAC units and
     * units without frames are ignored.
     */
    public final void queueAacFrame(CodecConfig aacFrame) {
        if (!"audio/mp4a-latm".equals(aacFrame.profile) || aacFrame.frameCount <= 0) {
            return;
        }
        while (pendingQueue.size() >= 24) {
            pendingQueue.removeFirst();
        }
        pendingQueue.addLast(new ReconnectPolicy(aacFrame.frameCount, aacFrame.width,
                aacFrame.channelCount, aacFrame.durationUs, clockOffsetUs));
    }

    /**
     * Resets the pool, backpressure, stall machine, head policy, drift and burst state, and only
     * then takes a new generation. The freshness gate and the clock registry's target maximum
     * learn that generation last, after everything it replaces has been reset.
     */
    public final void resetPlaybackClock() {
        clockSource.reset();
        backpressureEvents.set(0L);
        clockSync.resetAfterFlush(nowMs());
        bufferPolicy.reset();
        driftMonitor.reset();
        resetCounters();
        long next = nextSequence();
        freshnessGate.arm(next);
        CodecGateway.updateMax((AtomicLong) clockRegistry.target, next);
    }

    /**
     * If the stretch task is armed for this token with no deadline, it is cleared, the stretch
     * play state is reset and the result is counted under the current kinds 0-5 by ordinal.
     * Otherwise the result counts as stale and recordDecodeResult(5) runs.
     */
    public final void handleError(int result, long token) {
        PendingTask task = inputQueue;
        if (task.isArmed() && token == task.token && task.deadlineNs == Long.MAX_VALUE) {
            task.clear();
            bufferTracker.retry = false;
            rateController.reset();
            playState = 0;
            anchorPosition = 0;
            PipelineCounters counters = stats;
            counters.getClass();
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

    /**
     * Registers one completion callback and stops the pipeline. Only the first caller proceeds; a
     * second caller gets IllegalStateException while the first is registered, and retries if the
     * slot is freed meanwhile. Each worker is joined for up to 1 s unless this runs on it.
     * tryCompleteRelease may then run the callback; if not, a pending report is recorded.
     */
    public final void releaseAudio(ActionTask completion) {
        AtomicReference owner;
        do {
            owner = pendingRelease;
            if (owner.compareAndSet(null, completion)) {
                requestStop();
                try {
                    if (Thread.currentThread() != codecThread) {
                        codecThread.join(1000L);
                    }
                    if (Thread.currentThread() != decoderThread) {
                        decoderThread.join(1000L);
                    }
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
                tryCompleteRelease();
                // The pending report is made unless the attachment is idle and both thread-failed
                // flags are set.
                if (!attachment.isIdle() || !codecThreadFailed.get() || !deviceThreadFailed.get()) {
                    reportState("WORKER_OR_DEVICE_PENDING", true);
                }
                return;
            }
        } while (owner.get() == null);
        throw new IllegalStateException("audio release already has a completion owner");
    }

    /**
     * Advances the generation, wrapping from Long.MAX_VALUE to 1, then moves an armed resync
     * ticket to the new value; a ticket of 0 stays 0. For example, generation 7 and ticket 7 both
     * become 8.
     */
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
        while (current > 0L && !configured.compareAndSet(current, next)) {
            current = configured.get();
        }
        return next;
    }

    /**
     * Drops the current track and all per-track state. A track owned by a session goes back to the
     * manager, which releases it once it is releasable. A bare track is paused, flushed and
     * stopped, with failures there ignored, and then released; a failure in release propagates to
     * the caller.
     */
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
        audioMode.reset();
        frameDropTracker.reset();
        lastDelayUs.set(0L);
        bufferDuration.set(0L);
        bufferSizeMs = 1000;
        driftMonitor.reset();
        resetCounters();
        framesWritten = 0L;
        devicePrimed = false;
        clearFailureState();
        audioPosition = 0L;
        if (task != null) {
            AudioTrackManager manager = attachment;
            boolean releasable;
            synchronized (manager) {
                if (manager.activeTask == task) {
                    manager.activeTask = null;
                }
                // Marking the task released and checking releasability happen under the manager's
                // lock; the release itself runs outside it.
                task.released = true;
                releasable = AudioTrackManager.isReleasable(task);
            }
            if (releasable) {
                manager.release(task);
            }
        } else if (track != null) {
            try {
                track.pause();
                track.flush();
                track.stop();
            } catch (Throwable ignored) {
            }
            track.release();
        }
    }

    /**
     * Resyncs when media time jumps ahead. A repeated ptsNs is ignored. A lead of more than
     * 120_000 µs over lastDelayUs, as with 1_300_000 against 1_150_000, drops queued PCM before
     * media time plus target latency. With a ticket already armed for this generation, only the
     * cutoff and stall restart happen; otherwise the ticket is armed, a track reset requested and
     * the estimator stopped.
     */
    public final synchronized void syncClock(long sampleTimeUs, long ptsNs) {
        if (lastPtsNs == ptsNs) {
            return;
        }
        lastPtsNs = ptsNs;

        long media = Math.max(0, sampleTimeUs);
        long target = lastDelayUs.get();

        // Resynchronize only when the media time jumps more than 120 ms ahead.
        if (media > 0 && target > 0 && (media - target) > 120_000L) {
            long token = generation.get();
            long latency = computeTargetLatencyUs();
            long offset = sumNonNegative(Math.max(0, media), latency);
            long now = nowMs();

            long armedToken = expectedToken.get();
            if (armedToken > 0 && armedToken == token) {
                raiseMax(backpressureEvents, offset);
                reserveSpace(offset);
                lastSeekNs = -1;
                bufferPolicy.freeze();
                clockSync.restart(now);
                return;
            }
            expectedToken.set(token);

            pendingCount.set(now);
            audioWriteCount.incrementAndGet();

            backpressureEvents.set(offset);
            reserveSpace(offset);

            clockState.resetRequested.set(true);
            bufferPolicy.freeze();
            clockSync.restart(now);

            latencySamples.incrementAndGet();
            runtimeCommand.stop();
        }
    }

    /**
     * Releases the current decoder. Nothing happens while a failed AAC release is outstanding. The
     * AAC codec comes from the shared gateway if it names this pipeline as owner, else from the
     * field. All decoder fields are cleared before the platform calls. A failed release sets
     * aacDecoderBusy, which blocks configureDecoder and tryCompleteRelease, and is reported.
     */
    public final void releaseCodec() {
        if (aacDecoderBusy) {
            return;
        }
        MediaCodec coded = null;
        CodecGateway registry = CodecGateway.COUNTERS;
        synchronized (registry) {
            if ((RtspAudioPipeline) registry.target == this) {
                coded = (MediaCodec) registry.state;
            }
        }
        if (coded == null) {
            coded = codec;
        }
        NativeOpusDecoder opus = opusDecoder;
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

    /**
     * Re-anchors the clock around a new target. It drops queued PCM before eventTimeUs plus the
     * target latency, stores values describing the resync, schedules a head re-anchor, and raises
     * the registry's state maximum to the current generation. It then restarts the stall machine
     * for startup and stops the estimator last.
     */
    public final void resync(long eventTimeUs, long referenceUs) {
        long latency = computeTargetLatencyUs();
        long offset = sumNonNegative(Math.max(0, eventTimeUs), latency);
        backpressureEvents.set(offset);
        reserveSpace(offset);

        duplicatedChunks.set(eventTimeUs - referenceUs);
        flushCount.set(bufferDuration.get());

        playedFramesAtResync.set(unwrappedPlayedFrames.get());
        maxLagUs.set(framesWritten);

        scheduleHeadCheck();

        long generation = this.generation.get();
        CodecGateway.updateMax((AtomicLong) clockRegistry.state, generation);

        bufferPolicy.freeze();
        clockSync.resetForStartup(nowMs());
        driftMonitor.reset();
        resetCounters();

        lagFrames.incrementAndGet();
        deadlineCount.incrementAndGet();

        runtimeCommand.stop();
    }
    public long anchorBaseUs;
    public int lastWrittenBytes;
    public boolean needsConversion;
    public long lastWrittenPtsUs;
    public boolean gainEnabled;
    public long startTimeUs;
    public volatile long lastUpdateNs;
    public int outputChannels;
    public boolean trackReleased;
    public volatile boolean drainRequested;
    public final DropPolicy dropPolicy;
    public final PlaybackSpeedPolicy speedPolicy;
    public final AtomicReference errorRef = new AtomicReference<>();
    public final PendingRequest pendingFlush;
    public final PlaybackStateTracker recovery;
    public final PausableClock pauseClock;
    public final ReleaseTracker releaseState;
    public final AtomicBoolean holdRequested = new AtomicBoolean();
    public final AtomicBoolean holdPending = new AtomicBoolean();
    public final AtomicLong currentGeneration = new AtomicLong();
    public final AtomicLong staleDrops = new AtomicLong();
    public final AtomicLong queuedFrames;
    public final AtomicLong bytesIn = new AtomicLong();
    public final AtomicLong firstPtsUs = new AtomicLong();
    public final AtomicLong startTargetUs = new AtomicLong();
    public final AtomicLong latestQueuedPtsUs = new AtomicLong();
    public final AtomicLong seekTargetUs = new AtomicLong();
    public final AtomicLong fallbackOffsetUs = new AtomicLong();
    public final AtomicLong droppedFrames = new AtomicLong();
    public final AtomicLong lateDrops;
    public final AtomicLong lastLateUs = new AtomicLong();
    public final AtomicLong maxLateUs = new AtomicLong();
    public final AtomicLong lateTrackLatencyUs = new AtomicLong();
    public final AtomicLong lateQueueSize = new AtomicLong();
    public final AtomicLong lateQueueSpanUs = new AtomicLong();
    public final AtomicLong dropBeforeUs = new AtomicLong();
    public final AtomicLong trackLatencyUs = new AtomicLong();
    public final AtomicLong writeErrors = new AtomicLong();
    public final AtomicLong lastSyncUs = new AtomicLong();
    public final PositionAnchor positionAnchor;
    public final DiscontinuityStats discontinuityStats;
    public final SyncDecider syncDecider;
    public final StabilityTracker stability;
    public boolean resumedAfterDrop;
    public long activeGeneration;
    public long lastPositionUs;
    public long lastFrameIndex;
    public final long gapThresholdNs;
    public final long latencyLimitUs;
    public final TimeWindow bufferLimits;

    /** Ends the sync-offset burst and any pending resync, so the next offset starts afresh. */
    public final void resetCounters() {
        flushPending = false;
        syncOffsetUs = 0L;
        lastSyncOffsetMs = 0L;
        resyncStartPosition = Long.MIN_VALUE;
        resyncPendingSince = -1L;
    }

    /** Restarts the drift correction's timers, not the correction itself, for a new burst. */
    public final void resetOutputState() {
        synchronized (driftMonitor) {
            driftMonitor.direction = 0;
            driftMonitor.directionSince = -1L;
            driftMonitor.stableSince = -1L;
        }
    }

    /** A new or flushed track starts its head and timestamp tracking over. */
    public final void resetDecodeState() {
        positionDebouncer.reset();
        timestampCache.reset();
        timestampBackoff.failures = 0;
        timestampBackoff.nextQueryMs = 0L;
        // The track starts silent, so the next crossfade starts from zero.
        hasLastSample = false;
    }

    /** Tears the device loop's track down; a release that throws is kept for the loop's exit. */
    public final void resetState() {
        try {
            releaseOutput();
        } catch (Throwable e) {
            if (releaseState.failure == null) {
                releaseState.failure = e;
            }
        }
    }

    /** Drops what the track holds and restarts it at normal speed, keeping the track. */
    public final void flushTrack() {
        resetPlayback();
    }

    /** Duration of the current track buffer at this rate (0 without a track). */
    public final long getTrackBufferUs(int sampleRate) {
        // Track buffer duration: 19_200 bytes of stereo at 48000 Hz are 4800 frames, or 100_000
        // µs. With no channel count or rate the result is 0.
        long bytesPerFrame = bufferCount * 2L;
        return bytesPerFrame > 0L && sampleRate > 0 ? bufferSizeBytes * 1_000_000L / bytesPerFrame / sampleRate : 0L;
    }

    /**
     * Without a usable position, or after a gap, the head is re-anchored: the refreshClock that
     * follows applies it to the next estimate.
     */
    public final void resyncClock() {
        scheduleHeadCheck();
    }

    /** The next position query re-anchors the playback head, as after a pause. */
    public final void scheduleHeadCheck() {
        resetPending.set(true);
        bufferPolicy.invalidate();
    }

    /** Playback has begun: the A/V estimator follows the reported positions. */
    public final void ensureStatusLoopRunning() {
        runtimeCommand.start();
    }

    /** The codec worker takes no input once a stop was requested or the codec side failed. */
    public final boolean shouldSkipInput() {
        return stopRequested.get() || cancelled.get() || codecThreadFailed.get();
    }

    /** A resync requested by the clock (syncClock) drops what the track still holds. */
    public final void pollControl() {
        if (clockState.consumeResetRequest()) {
            flushTrack();
        }
    }

    /** While held, a playing track is paused so it does not run dry. */
    public final void applyHold() {
        AudioTrack track = audioTrack;
        if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            pauseTrack(track);
        }
    }

    /** The hold is over: the next hold times its pause from zero. */
    public final void releaseHold() {
        pauseClock.reset();
    }

    /** Nothing arrived in time: outside a hold, time passes without write progress. */
    public final void onQueueEmpty(boolean holding) {
        if (!holding && !paused) {
            writeProgress.tick(nowMs());
        }
    }

    /**
     * Copies 16-bit PCM into a buffer of the pool with outputChannels channels (mono is doubled,
     * stereo averaged); null when the pool has no buffer or the layout is not 16-bit mono/stereo.
     */
    public final PooledBuffer convertBuffer(PooledBuffer buffer) {
        // Stereo to mono averages the two sides: 1000 and 3000 give 2000. pts, offsetUs and
        // generation are copied, so the converted buffer still passes the device loop's generation
        // and epoch checks.
        int inChannels = buffer.channels;
        // An outputChannels of 0 or less keeps the input layout.
        int outChannels = outputChannels <= 0 ? inChannels : outputChannels;
        if (buffer.sampleWidth != 2 || inChannels < 1 || inChannels > 2 || outChannels > 2) {
            return null;
        }
        int frames = buffer.length / (inChannels * 2);
        PooledBuffer out = buffer.pool == null ? null : buffer.pool.obtain(frames * outChannels * 2);
        if (out == null) {
            return null;
        }
        byte[] in = buffer.data;
        byte[] dst = out.data;
        for (int i = 0; i < frames; i++) {
            short left = readShortLE(i * inChannels * 2, in);
            short right = inChannels == 2 ? readShortLE(i * 4 + 2, in) : left;
            if (outChannels == 1) {
                int mono = (left + right) / 2;
                dst[i * 2] = (byte) mono;
                dst[i * 2 + 1] = (byte) (mono >> 8);
            } else {
                dst[i * 4] = (byte) left;
                dst[i * 4 + 1] = (byte) (left >> 8);
                dst[i * 4 + 2] = (byte) right;
                dst[i * 4 + 3] = (byte) (right >> 8);
            }
        }
        out.length = frames * outChannels * 2;
        out.channels = outChannels;
        out.sampleRate = buffer.sampleRate;
        out.ptsUs = buffer.ptsUs;
        out.offsetUs = buffer.offsetUs;
        out.generation = buffer.generation;
        return out;
    }

    /**
     * Render loop of the audio worker: takes decoded buffers from the queue, keeps them
     * in step with the playback clock and writes them to the AudioTrack.
     *
     * @return whether a device failure was taken over by the recovery controller
     */
    public final boolean runPlaybackLoop() {
        // The parser remembers the buffer being written to the track and how many bytes of it went
        // out; parserBuffer == buffer means a partial write to resume.
        ChunkedLineParser parser = new ChunkedLineParser((byte) 0);
        // Raising the thread priority may fail, and playback then continues at the default
        // priority.
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Throwable ignored) {
        }
        // held survives across iterations: a buffer that must wait or is partly written is taken
        // up again instead of a new one.
        PooledBuffer held = null;
        int writtenBytes = 0;
        boolean resyncPending = false;
        boolean handled = false;
        boolean releaseFailed = false;
        try {
            while (!closed.get() && !cancelled.get()) {
                if (held == null) {
                    // With nothing held, the write cursor belongs to no buffer.
                    parser.clear();
                    parserBuffer = null;
                }
                // A pending flush switches to a new generation and drops whatever is held.
                long flushGeneration = pendingFlush.take();
                if (flushGeneration > 0L) {
                    parser.clear();
                    parserBuffer = null;
                    pauseClock.reset();
                    this.activeGeneration = flushGeneration;
                    // On API 21-22 the track is released and a new one is built for the next
                    // buffer; on other levels it is flushed and kept.
                    if (requiresTrackRecreate(Build.VERSION.SDK_INT)) {
                        resetState();
                        trackReleased = true;
                    } else {
                        flushTrack();
                    }
                    AudioBufferQueue.releaseBuffer(held);
                    lastPositionUs = Long.MIN_VALUE;
                    lastFrameIndex = -1L;
                    held = null;
                    writtenBytes = 0;
                    resyncPending = false;
                }
                // The decider's clock moves on, and a clock-requested reset flushes the track.
                // During recovery or while the decider is unsettled, the head is re-anchored.
                syncDecider.update(nowMs());
                pollControl();
                if (recovery.isRecovering() || !syncDecider.isSettled()) {
                    refreshClock();
                }
                // A hold pauses a playing track; when the hold ends, the hold timer is reset.
                boolean holding = !notBoth(holdRequested.get(), holdPending.get());
                if (!holding) {
                    releaseHold();
                } else {
                    applyHold();
                }
                long nanoTime = System.nanoTime();
                AnchorWindow window = anchorWindow;
                boolean gapExceeded = isGapExceeded(window.startNs, window.lastNs, nanoTime, gapThresholdNs);
                // A gap, or a sync latency over the limit once the window has started, calls
                // onLatencyOutOfRange, which sets deviceWorkerBusy and so holds the track while
                // that flag stays set.
                if (!isLatencyInRange(window.startNs, this.lastSyncUs.get(), latencyLimitUs, gapExceeded)) {
                    onLatencyOutOfRange();
                }
                updatePlayback();
                // A held buffer comes back first. A null from take means nothing arrived, which
                // onQueueEmpty accounts for.
                PooledBuffer buffer = held == null ? this.frameQueue.take(20L) : held;
                if (buffer == null) {
                    onQueueEmpty(holding);
                    continue;
                }
                held = buffer;

                // Buffers of an older generation are dropped unplayed.
                if (buffer.generation != currentGeneration.get() || buffer.generation != this.activeGeneration) {
                    writtenBytes = 0;
                    staleDrops.incrementAndGet();
                    AudioBufferQueue.releaseBuffer(buffer);
                    held = null;
                    continue;
                }
                // During a hold the buffer is kept and the loop waits 5 ms.
                if (holding || recovery.isHolding()) {
                    pauseClock.tick(nowMs());
                    Thread.sleep(5L);
                    continue;
                }
                if (paused) {
                    pauseClock.tick(nowMs());
                    Thread.sleep(5L);
                    continue;
                }

                // After a gap the head is re-anchored without a sync decision.
                if (gapExceeded) {
                    resyncClock();
                    refreshClock();
                } else {
                    long targetUs = seekTargetUs.get();
                    if (targetUs <= 0L) {
                        targetUs = startTargetUs.get();
                    }
                    long nowUs = nowMs();
                    // getPositionAt returns Long.MIN_VALUE outside the sync window, which also
                    // re-anchors the head.
                    long positionUs = getPositionAt(nowUs);
                    if (positionUs == Long.MIN_VALUE) {
                        resyncClock();
                        refreshClock();
                    } else {
                        int action = syncDecider.decide(positionUs, nowUs,
                                speedPolicy.isSpeedUpEligible(positionUs, nowUs),
                                speedPolicy.isMidRangeEligible(positionUs, nowUs),
                                stability.isStable(nowUs));
                        // Action 2 waits: pause time is ticked and onStreamEnded marks the codec
                        // side busy, which holds the track.
                        if (action == 2) {
                            pauseClock.tick(nowMs());
                            onStreamEnded();
                            Thread.sleep(5L);
                            continue;
                        }
                        // Action 3 applies only to a buffer not yet partly written. The drop
                        // policy may discard it, or tryCatchUp may skip it along with late queued
                        // neighbours.
                        if (action == 3 && parserBuffer != buffer) {
                            if (dropPolicy.shouldDrop()) {
                                handleError(1, buffer.generation);
                                AudioBufferQueue.releaseBuffer(buffer);
                                held = null;
                                writtenBytes = 0;
                                continue;
                            }
                            if (tryCatchUp(buffer, targetUs, positionUs)) {
                                held = null;
                                writtenBytes = 0;
                                continue;
                            }
                        }
                        // A match resyncs to the target and discards the buffer, unless the drop
                        // policy drops it first.
                        if (isFloatEncoding(action) && parserBuffer != buffer) {
                            if (dropPolicy.shouldDrop()) {
                                handleError(2, buffer.generation);
                                AudioBufferQueue.releaseBuffer(buffer);
                                held = null;
                                writtenBytes = 0;
                                continue;
                            }
                            resync(targetUs, this.lastSyncUs.get());
                            AudioBufferQueue.releaseBuffer(buffer);
                            held = null;
                            resyncPending = false;
                            continue;
                        }
                        refreshClock();
                    }
                }

                // The buffer is already partly written: finish it.
                if (parserBuffer == buffer) {
                    long dropBefore = this.dropBeforeUs.get();
                    TrackTask session = audioSession;
                    // A partly written buffer is abandoned if the track session changed since it
                    // was admitted, or if its position now lies before the drop cutoff.
                    if (!parser.isAdmitted(session == null ? 0L : session.id)
                            || dropBefore > 0L && parser.getPositionUs() < dropBefore) {
                        droppedFrames.incrementAndGet();
                        this.resumedAfterDrop = true;
                        pauseClock.reset();
                        parser.clear();
                        parserBuffer = null;
                        AudioBufferQueue.releaseBuffer(buffer);
                        held = null;
                        continue;
                    }
                    updatePlayback();
                    writePending(this.audioTrack, buffer, parser, gapExceeded);
                    PooledBuffer pending = parserBuffer;
                    // Only a fully written buffer is released; a partial write waits 5 ms and
                    // resumes on the next iteration.
                    boolean complete = pending != null && parser.state == pending.length;
                    if (!complete) {
                        Thread.sleep(5L);
                        continue;
                    }
                    parser.clear();
                    parserBuffer = null;
                    AudioBufferQueue.releaseBuffer(buffer);
                    held = null;
                    continue;
                }

                long targetUs = seekTargetUs.get();
                // The start position comes from the media anchor, falling back to fallbackOffsetUs
                // when there is none, and after a gap resolveTargetUs may raise it to the start
                // target or the buffer pts.
                long startUs = targetPositionUs(nanoTime);
                if (startUs <= 0L) {
                    long fallbackUs = fallbackOffsetUs.get();
                    startTargetUs.get();
                    startUs = fallbackTarget(startUs, fallbackUs);
                }
                long presentUs = resolveTargetUs(startUs, startTargetUs.get(), buffer.ptsUs, gapExceeded);
                // Builds a track when none matches this rate and channel count; if there is still
                // no track, the buffer is dropped.
                initAudioTrack(buffer.sampleRate, buffer.channels);
                AudioTrack track = this.audioTrack;
                if (track == null) {
                    AudioBufferQueue.releaseBuffer(buffer);
                    held = null;
                    continue;
                }
                updatePlayback();
                long trackBufferUs = getTrackBufferUs(buffer.sampleRate);
                this.trackLatencyUs.set(trackBufferUs);
                // The deadline is the presentation target plus a lag computed from the
                // drift-adjusted target latency and the track buffer.
                long offsetUs = driftMonitor.applyOffset(computeTargetLatencyUs());
                long deadlineUs = sumNonNegative(presentUs, bufferLimits.computeLag(offsetUs, trackBufferUs));
                if (targetUs <= 0L) {
                    targetUs = presentUs;
                }
                // Before priming, audioPosition is added to the target; once primed, the target is
                // used alone.
                long playbackOffsetUs = accumulateOffset(targetUs, audioPosition, devicePrimed);
                long nowUs = nowMs();
                long positionUs = getPositionAt(nowUs);

                // The stretch path handled the buffer. If conversion is needed, the buffer is
                // swapped for a converted one starting at offset 0; otherwise the consumed bytes
                // move the offset, and a fully written buffer is released.
                if (tryWriteDirect(track, buffer, writtenBytes, trackBufferUs, positionUs, nowUs, deadlineUs, playbackOffsetUs)) {
                    if (needsConversion) {
                        PooledBuffer converted = convertBuffer(buffer);
                        if (converted == null) {
                            handleError(4, buffer.generation);
                            AudioBufferQueue.releaseBuffer(buffer);
                            held = null;
                        } else {
                            AudioBufferQueue.releaseBuffer(buffer);
                            held = converted;
                        }
                        writtenBytes = 0;
                        continue;
                    }
                    int lastWrite = consumedBytes;
                    if (lastWrite > 0) {
                        writtenBytes += lastWrite;
                    }
                    if (!isFullyWritten(writtenBytes, buffer.length)) {
                        continue;
                    }
                    AudioBufferQueue.releaseBuffer(buffer);
                    held = null;
                    writtenBytes = 0;
                    continue;
                }

                long dropBefore = this.dropBeforeUs.get();
                // Buffers before the drop cutoff are dropped. The first one at or after it clears
                // the cutoff by compare-and-set, so a newer cutoff set meanwhile survives.
                if (isBeforeEpoch(buffer.ptsUs, dropBefore)) {
                    droppedFrames.incrementAndGet();
                    playbackStats.onDrop();
                    AudioBufferQueue.releaseBuffer(buffer);
                    held = null;
                    continue;
                }
                if (dropBefore > 0L) {
                    this.dropBeforeUs.compareAndSet(dropBefore, 0L);
                }
                // Verdict 2 means early: the loop sleeps for the delay bucket and retries the same
                // buffer. Verdict 3 means late.
                int verdict = bufferLimits.classifyState(buffer.ptsUs, deadlineUs, trackBufferUs, playbackOffsetUs);
                if (verdict == 2) {
                    Thread.sleep(bufferLimits.computeDelayBucket(buffer.ptsUs, deadlineUs, trackBufferUs));
                    continue;
                }
                if (verdict == 3) {
                    // Too late to play: count it and drop it.
                    long lateUs = Math.max(0L, playbackOffsetUs - buffer.ptsUs);
                    this.lateDrops.incrementAndGet();
                    flushCounters();
                    this.lastLateUs.set(lateUs);
                    raiseMax(maxLateUs, lateUs);
                    this.lateTrackLatencyUs.set(trackBufferUs);
                    lateQueueSize.set(this.frameQueue.size());
                    lateQueueSpanUs.set(Math.max(0L, latestQueuedPtsUs.get() - buffer.ptsUs));
                    droppedFrames.incrementAndGet();
                    // Once the device is primed, a late drop makes the next written buffer
                    // re-anchor the position.
                    resyncPending = devicePrimed;
                    this.playbackStats.onDrop();
                    AudioBufferQueue.releaseBuffer(buffer);
                    held = null;
                    continue;
                }

                // Stale means more than 2000 µs between the end of the last written buffer and
                // this pts.
                boolean stale = isStale(lastWrittenPtsUs, buffer.ptsUs);
                boolean resynced;
                // A pending resync re-anchors the position at this pts and counts a discontinuity;
                // a forward jump of more than 22 ms also restarts the decider.
                if (resyncPending) {
                    positionAnchor.reset(buffer.ptsUs, anchorBaseUs);
                    resyncCount.incrementAndGet();
                    this.discontinuityCount.incrementAndGet();
                    discontinuityStats.onReset();
                    this.lastSyncUs.get();
                    flushCounters();
                    flushCounters();
                    this.playbackStats.onResync();
                    long lastUs = lastWrittenPtsUs;
                    long ptsUs = buffer.ptsUs;
                    // A forward jump of more than 22 ms restarts the sync decider.
                    if (isStale(lastUs, ptsUs) && ptsUs - lastUs > 22000L) {
                        stability.reset();
                        syncDecider.restart(nowMs());
                    }
                    resyncPending = false;
                    resynced = true;
                } else {
                    resynced = false;
                }
                // A gap without a pending resync re-anchors the same way and records the size of
                // the gap.
                if (stale && !resynced) {
                    positionAnchor.reset(buffer.ptsUs, anchorBaseUs);
                    resyncCount.incrementAndGet();
                    this.discontinuityCount.incrementAndGet();
                    discontinuityStats.onGap(buffer.ptsUs - lastWrittenPtsUs);
                    this.lastSyncUs.get();
                    flushCounters();
                    flushCounters();
                    this.playbackStats.onResync();
                    long lastUs = lastWrittenPtsUs;
                    long ptsUs = buffer.ptsUs;
                    if (isStale(lastUs, ptsUs) && ptsUs - lastUs > 22000L) {
                        stability.reset();
                        syncDecider.restart(nowMs());
                    }
                }
                // After a drop, a gap, or a skew of more than 2000 µs either way, the buffer fades
                // in from the stored gain samples, or from silence when gain is off.
                if (this.resumedAfterDrop || stale || isClockSkewed(lastWrittenPtsUs, buffer.ptsUs)) {
                    boolean gain = this.gainEnabled;
                    short left = gain ? gainLeft : (short) 0;
                    short right = gain ? gainRight : (short) 0;
                    applyGain(buffer.data, buffer.length, buffer.channels, buffer.sampleRate, left, right);
                    this.resumedAfterDrop = false;
                }
                // The end of this buffer, where the next one in sequence starts.
                lastWrittenPtsUs = buffer.ptsUs + framesToMicros(buffer.sampleRate, buffer.length / (buffer.channels * 2));
                // The first buffer after a reset anchors its pts against the current head, masked
                // to an unsigned 32-bit count.
                if (!positionAnchor.isSet()) {
                    PositionAnchor anchorState = positionAnchor;
                    long ptsUs = buffer.ptsUs;
                    long headPosition = playbackHeadPosition(track, buffer.sampleRate);
                    if (anchorState.ptsUs == Long.MIN_VALUE) {
                        anchorState.ptsUs = Math.max(0L, ptsUs);
                        anchorState.frames = 0xffffffffL & headPosition;
                    }
                }
                TrackTask session = audioSession;
                long sessionId = session == null ? 0L : session.id;
                // Admitting the parser with the session id lets a later resume detect that the
                // track changed underneath it.
                parser.admit(new RawPcmSource(buffer.sampleRate, buffer.channels, buffer.ptsUs), sessionId);
                parserBuffer = buffer;
                // A fully written buffer is released; a partial write waits 5 ms and is finished
                // in the partly-written branch.
                writePending(track, buffer, parser, gapExceeded);
                PooledBuffer pending = parserBuffer;
                if (pending != null && parser.state == pending.length) {
                    parser.clear();
                    parserBuffer = null;
                    AudioBufferQueue.releaseBuffer(buffer);
                    held = null;
                } else {
                    Thread.sleep(5L);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt, such as the one from requestStop, ends the loop with the interrupt
            // flag restored.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Failures after close or cancel are ignored. A final release failure cannot be
            // recovered, and a PlaybackStateException carries its own recoverable flag. The
            // recovery controller decides whether it takes over; if it does not, the failure goes
            // to the player.
            if (!closed.get() && !cancelled.get()) {
                releaseFailed = e instanceof ReleaseFailedException;
                boolean recoverable = !releaseFailed
                        && (!(e instanceof PlaybackStateException) || ((PlaybackStateException) e).recoverable);
                String code;
                if (releaseFailed) {
                    code = "FINAL_RELEASE_FAILED";
                } else if (e instanceof PlaybackStateException) {
                    code = ((PlaybackStateException) e).message;
                } else if (e instanceof CodecStateException) {
                    code = ((CodecStateException) e).detail;
                } else {
                    code = "DEVICE_EXCEPTION";
                }
                ImageDiskCache report = reportState(code, true);
                if (e instanceof PlaybackStateException) {
                    ((PlaybackStateException) e).report = report;
                }
                handled = recovery.onFailure(e, nowMs(), recoverable);
                reportState(code, true);
                trackReleased = true;
                if (!handled) {
                    reportFailure("NATIVE_RTSP_AUDIO_DEVICE_FAILED", e);
                }
            }
        } catch (Throwable e) {
            // An Error skips recovery and goes straight to the player unless the pipeline is
            // closed.
            if (!closed.get()) {
                reportFailure("NATIVE_RTSP_AUDIO_DEVICE_FAILED", e);
            }
        } finally {
            // The held buffer and the track are released on every exit; resetState keeps a release
            // failure instead of throwing.
            AudioBufferQueue.releaseBuffer(held);
            resetState();
        }
        try {
            // A kept release failure is rethrown as ReleaseFailedException and reported. Recovery
            // is told of it unless the loop already ended on a release failure, and the method
            // then returns false.
            Throwable failure = releaseState.failure;
            if (failure != null) {
                throw new ReleaseFailedException(failure);
            }
            return handled;
        } catch (ReleaseFailedException e) {
            reportState("FINAL_RELEASE_FAILED", true);
            if (!closed.get() && !releaseFailed) {
                recovery.onFailure(e, nowMs(), false);
            }
            reportFailure("NATIVE_RTSP_AUDIO_DEVICE_FAILED", e);
            return false;
        }
    }
    public long totalFramesWritten;
    /** The PCM buffer the device loop's write cursor (parser) is admitted for; device thread only. */
    public PooledBuffer parserBuffer;
    public short bitDepth;
    public int outputFrameCount;
    public final BufferPool bufferPool;
    public final RenderGate renderGate;
    public final AtomicBoolean flushed = new AtomicBoolean();
    public final AtomicLong byteCounter = new AtomicLong();
    public final AtomicLong audioLatencyUs = new AtomicLong();
    public final AtomicLong decodedFrames2 = new AtomicLong();
    public final AtomicLong lagTotalNanos = new AtomicLong();
    public final AtomicLong timestampInterpolations = new AtomicLong();
    public final AtomicLong timestampRejections = new AtomicLong();
    public final AtomicLong staleTimestamps = new AtomicLong();
    public final AtomicLong timestampOutOfRange = new AtomicLong();
    public final AtomicLong maxTimestampDriftUs = new AtomicLong();
    public final AtomicLong maxTimestampAheadUs = new AtomicLong();
    public final AtomicLong maxTimestampBehindUs = new AtomicLong();
    public final AtomicLong headResets = new AtomicLong();
    public final PositionDebouncer positionDebouncer;
    public final TimestampBackoff timestampBackoff;
    public final AudioTimestamp audioTimestamp;
    public final TimestampCache timestampCache;
    public final StallListener stallListener;
    public volatile long basePosition;
    public final AudioPlaybackSync playbackSync;

    /** Runs the pending release callback once both threads and the decoder have stopped. */
    public final void tryCompleteRelease() {
        if (closed.get() && codecThreadFailed.get() && deviceThreadFailed.get() && !aacDecoderBusy
                && renderGate.isIdle()) {
            // getAndSet(null) hands the callback to one caller only, so it runs at most once even
            // when several threads get here.
            Runnable onReleased = (Runnable) pendingRelease.getAndSet(null);
            if (onReleased != null) {
                reportState("PHYSICAL_RELEASE_COMPLETE", false);
                onReleased.run();
            }
        }
    }

    /**
     * Estimates the played frame position of {@code track}, combining the wrapped
     * playback head with the (rate-limited) AudioTrack timestamp.
     */
    public final PositionEstimate resolvePlaybackState(AudioTrack track, int sampleRate) {
        // Must run on the device thread while that thread is alive.
        checkThread();
        StallRecoveryStateMachine recovery = stallRecovery;
        long epoch;
        // The stall epoch is read under the state machine's lock before any query, so the stall
        // update below uses the epoch this estimate began in.
        synchronized (recovery) {
            epoch = recovery.epoch;
        }
        long queryNanos = System.nanoTime();
        long queryMs = queryNanos / 1000000L;
        long cachedAt = timestampCache.sampledAtNanos;
        boolean queried;
        boolean gotTimestamp;
        // Query the AudioTrack timestamp at most every 50 ms and only outside the backoff window.
        boolean cacheFresh = cachedAt != Long.MIN_VALUE && queryNanos >= cachedAt && queryNanos - cachedAt < 50000000L;
        if (!cacheFresh && queryMs >= timestampBackoff.nextQueryMs) {
            try {
                long callStart = elapsedNow();
                try {
                    gotTimestamp = track.getTimestamp(audioTimestamp);
                } finally {
                    long callEnd = elapsedNow();
                    clockSamples.recordSlowCall(2, callStart, callEnd);
                }
            } catch (Throwable e) {
                gotTimestamp = false;
            }
            TimestampCache cache = timestampCache;
            long sampledAt = System.nanoTime();
            long framePosition = audioTimestamp.framePosition;
            long timestampNanos = audioTimestamp.nanoTime;
            cache.sampledAtNanos = sampledAt;
            // A failed query caches Long.MIN_VALUE and 0, so stale values in the reused
            // AudioTimestamp are not taken as a result.
            cache.framePosition = !gotTimestamp ? Long.MIN_VALUE : framePosition;
            cache.value = !gotTimestamp ? 0L : timestampNanos;
            queried = true;
        } else {
            gotTimestamp = false;
            queried = false;
        }
        long headFrames = getPlaybackHead(track) & 0xffffffffL;
        long now = System.nanoTime();
        checkThread();
        boolean playing = track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        PositionDebouncer debouncer = positionDebouncer;
        TimestampCache cache = timestampCache;
        long sampledAt = cache.sampledAtNanos;
        long tsFrames;
        // A cached timestamp is used for up to 100 ms after it was sampled.
        if (sampledAt != Long.MIN_VALUE && now >= sampledAt && now - sampledAt <= 100000000L) {
            tsFrames = cache.framePosition;
        } else {
            tsFrames = Long.MIN_VALUE;
        }
        long tsNanos = cache.value;
        long written = totalFramesWritten;
        TimestampCache head = debouncer.headTracker;
        // The head tracker reports a 32-bit wrap; a wrap or a requested reset marks this estimate
        // as reset.
        boolean wrapped = head.update(headFrames, playing);
        debouncer.headPosition = head.value;
        boolean reset = debouncer.resetPending | wrapped;
        debouncer.resetPending = false;
        long maxFrames = Math.max(0L, written);
        // The head cannot count beyond the frames written.
        long clampedHead = Math.min(debouncer.headPosition, maxFrames);
        long estimate;
        // While playing with a known rate, a head at or below the anchor is extrapolated: 20 ms
        // since the anchor at 48000 Hz adds 960 frames. A head beyond the anchor becomes the new
        // anchor.
        if (sampleRate > 0 && playing) {
            long anchor = debouncer.anchorPosition;
            if (anchor != Long.MIN_VALUE && clampedHead <= anchor) {
                // The head has not moved: extrapolate from the anchor for up to 100 ms.
                if (debouncer.anchorValid) {
                    long anchorNanos = debouncer.anchorNanos;
                    if (anchorNanos != Long.MIN_VALUE && now > anchorNanos) {
                        long elapsed = Math.min(100000000L, now - anchorNanos);
                        long rate = sampleRate;
                        long advance;
                        if (elapsed > Long.MAX_VALUE / rate) {
                            advance = Long.MAX_VALUE;
                        } else {
                            advance = elapsed * rate / 1000000000L;
                        }
                        estimate = Math.min(advance > 0L && clampedHead > Long.MAX_VALUE - advance ? Long.MAX_VALUE
                                : advance + clampedHead, maxFrames);
                    } else {
                        estimate = clampedHead;
                    }
                } else {
                    estimate = clampedHead;
                }
            } else {
                debouncer.anchorValid = anchor != Long.MIN_VALUE;
                debouncer.anchorPosition = clampedHead;
                debouncer.anchorNanos = now;
                estimate = clampedHead;
            }
        } else {
            // When the track is not playing, the head is the estimate and the anchor is
            // invalidated.
            debouncer.anchorPosition = clampedHead;
            debouncer.anchorNanos = now;
            debouncer.anchorValid = false;
            estimate = clampedHead;
        }
        boolean rejected;
        boolean stale;
        boolean outOfRange;
        long driftAbs;
        boolean interpolated;
        long driftSigned;
        // A cached timestamp is used only if it is fresh, within 5 s of now, and in range, within
        // 100 ms of frames of the head, which is 4800 frames at 48000 Hz.
        if (tsFrames != Long.MIN_VALUE && sampleRate > 0 && playing) {
            boolean fresh;
            if (tsNanos > 0L && (now >= tsNanos ? now - tsNanos : tsNanos - now) <= 5000000000L) {
                fresh = true;
            } else {
                fresh = false;
            }
            long headPosition = debouncer.headPosition;
            if (tsFrames >= headPosition) {
                driftAbs = tsFrames - headPosition;
            } else {
                driftAbs = headPosition - tsFrames;
            }
            driftSigned = tsFrames >= headPosition ? tsFrames - headPosition : -(headPosition - tsFrames);
            long rate = sampleRate;
            long tolerance = 100000L * rate / 1000000L;
            boolean inRange;
            if (tsFrames >= 0L && driftAbs <= tolerance) {
                inRange = true;
            } else {
                inRange = false;
            }
            if (fresh && inRange) {
                long lastTsFrames = debouncer.lastTimestampFrames;
                // The timestamp counts as advancing when its frame count grew since the last
                // accepted one.
                if (lastTsFrames != Long.MIN_VALUE && tsFrames > lastTsFrames) {
                    debouncer.timestampAdvancing = true;
                    debouncer.timestampAdvanceNanos = now;
                }
                debouncer.lastTimestampFrames = tsFrames;
                long advancedAt;
                // Within 200 ms of the last advance, the timestamp is projected to now. For
                // example, 96_000 frames stamped 10 ms ago at 48000 Hz give 96_480, clamped to
                // between 0 and the frames written.
                if (debouncer.timestampAdvancing && (advancedAt = debouncer.timestampAdvanceNanos) != Long.MIN_VALUE
                        && now - advancedAt <= 200000000L) {
                    long sinceTimestamp = now - tsNanos;
                    long delta;
                    if (sinceTimestamp > 0L && sinceTimestamp > Long.MAX_VALUE / rate) {
                        delta = Long.MAX_VALUE;
                    } else if (sinceTimestamp < 0L && sinceTimestamp < Long.MIN_VALUE / rate) {
                        delta = Long.MIN_VALUE;
                    } else {
                        delta = sinceTimestamp * rate / 1000000000L;
                    }
                    estimate = Math.min(Math.max(0L,
                            delta > 0L && tsFrames > Long.MAX_VALUE - delta ? Long.MAX_VALUE
                            : delta < 0L && tsFrames < Long.MIN_VALUE - delta ? Long.MIN_VALUE : delta + tsFrames), maxFrames);
                    rejected = false;
                    outOfRange = false;
                    interpolated = true;
                } else {
                    rejected = false;
                    outOfRange = false;
                    interpolated = false;
                }
                stale = false;
            } else {
                // A stale or out-of-range timestamp is rejected and ends the advancing state.
                outOfRange = !inRange;
                debouncer.timestampAdvancing = false;
                stale = !fresh;
                rejected = true;
                interpolated = false;
            }
        } else {
            debouncer.timestampAdvancing = false;
            driftSigned = 0L;
            interpolated = false;
            rejected = false;
            stale = false;
            outOfRange = false;
            driftAbs = 0L;
        }
        // Without a usable timestamp, limit growth to 105% of real time since the last update.
        if (!interpolated && debouncer.anchorValid && playing && sampleRate > 0) {
            long lastUpdate = debouncer.lastUpdateNanos;
            if (lastUpdate != Long.MIN_VALUE && now > lastUpdate) {
                long sinceUpdate = now - lastUpdate;
                long rate = sampleRate;
                long advance;
                if (sinceUpdate > Long.MAX_VALUE / rate) {
                    advance = Long.MAX_VALUE;
                } else {
                    advance = sinceUpdate * rate / 1000000000L;
                }
                long limit;
                // Above 87841638446235960, roughly Long.MAX_VALUE * 100 / 105, advance * 105 would
                // overflow. For example, 20 ms since the last update at 48000 Hz is 960 frames, so
                // the estimate may move at most 1008 frames past the last position.
                if (advance > 87841638446235960L) {
                    limit = Long.MAX_VALUE;
                } else {
                    limit = Math.max(1L, advance * 105L / 100L);
                }
                long lastPosition = debouncer.lastPosition;
                estimate = Math.min(estimate, limit > 0L && lastPosition > Long.MAX_VALUE - limit ? Long.MAX_VALUE
                        : lastPosition + limit);
            }
        }
        // The position does not go backwards and does not pass the frames written: first the
        // maximum with the last position, then the minimum with the cap.
        long position = debouncer.lastPosition = Math.min(debouncer.lastPosition = Math.max(debouncer.lastPosition, estimate), maxFrames);
        debouncer.lastUpdateNanos = now;
        PositionEstimate result = new PositionEstimate(position, clampedHead, interpolated, rejected, stale, outOfRange,
                driftSigned, driftAbs, reset);
        result.systemNanos = now;
        // Stall tracking runs only for the current track while the pipeline is open.
        if (track == audioTrack && !closed.get()) {
            StallRecoveryStateMachine stall = stallRecovery;
            long nowMs = now / 1000000L;
            if (stall.update(epoch, clampedHead, nowMs, playing, reset)) {
                stallListener.onStallDetected();
            }
            if (stallRecovery.isRecovering()) {
                stallListener.onStallCleared(nowMs);
            }
        }
        // Only a query made in this call changes the backoff: an accepted timestamp clears it, and
        // enough rejected ones push the next query back by backoffMs.
        if (queried) {
            TimestampBackoff backoff = timestampBackoff;
            long nowMs = now / 1000000L;
            if (gotTimestamp) {
                if (!rejected) {
                    backoff.failures = 0;
                    backoff.nextQueryMs = 0L;
                } else if (++backoff.failures >= backoff.maxFailures) {
                    backoff.failures = 0;
                    long base = Math.max(0L, nowMs);
                    long delay = backoff.backoffMs;
                    backoff.nextQueryMs = base > Long.MAX_VALUE - delay ? Long.MAX_VALUE : base + delay;
                }
            }
        }
        // A rejected timestamp is removed from the cache, so the next call does not reuse it.
        if (rejected) {
            TimestampCache rejectedCache = timestampCache;
            rejectedCache.framePosition = Long.MIN_VALUE;
            rejectedCache.value = 0L;
        }
        if (interpolated) {
            timestampInterpolations.incrementAndGet();
        }
        if (rejected) {
            timestampRejections.incrementAndGet();
        }
        if (stale) {
            staleTimestamps.incrementAndGet();
        }
        if (outOfRange) {
            timestampOutOfRange.incrementAndGet();
        }
        // Drift maxima are kept in microseconds: 480 frames at 48000 Hz are 10_000 µs.
        if (sampleRate > 0 && driftAbs > 0L) {
            long driftUs = driftAbs > 9223372036854L ? Long.MAX_VALUE : driftAbs * 1000000L / sampleRate;
            raiseMax(maxTimestampDriftUs, driftUs);
        }
        if (sampleRate > 0 && driftSigned != 0L) {
            long magnitude;
            if (driftSigned > 0L) {
                magnitude = driftSigned;
            } else {
                magnitude = -driftSigned;
            }
            long magnitudeUs = magnitude <= 9223372036854L ? magnitude * 1000000L / sampleRate : Long.MAX_VALUE;
            raiseMax(driftSigned > 0L ? maxTimestampAheadUs : maxTimestampBehindUs, magnitudeUs);
        }
        if (reset) {
            headResets.incrementAndGet();
        }
        return result;
    }

    public final long computeFramePosition(PooledBuffer f, int other) {
        // Bytes per frame are f.channels times 2 (16-bit). With 2 this is 4, so other = 4000 bytes marks
        // frame 1000.
        int bpc = f.channels * 2;
        // The pts of the frame at that byte offset and the count of frames after it go to
        // frameQueue.estimateDuration; callers compare the result with 60_000 as a lead in
        // microseconds.
        long fwArchived = addFramesToTimestamp(f.ptsUs, other / bpc, f.sampleRate);
        return frameQueue.estimateDuration(f.offsetUs,
                fwArchived,
                (f.length - other) / bpc,
                f.sampleRate,
                f.channels);
    }

    public final long getPlaybackPosition(AudioTrack at, int sr) {
        return resolvePlaybackState(at, sr).framePosition;
    }

    /**
     * Estimates the software render position for {@code offsetUs}.
     *
     * @return estimated position, or {@code Long.MIN_VALUE} outside the sync window
     */
    public final long getPositionAt(long offsetUs) {
       // Inside the sync window the result is lastWriteMs, whatever the argument is.
       if (!isInSyncWindow(basePosition, Math.max(0, offsetUs))) {
           return Long.MIN_VALUE;
       }
        return lastWriteMs;
    }

    // -------------------------------------------------------------------------
    // Opus packet-loss concealment
    // -------------------------------------------------------------------------

    public final void decodeOpusFrame() {
        // Conceals one missing Opus frame once its deadline has passed; lastErrorCode holds the
        // MIME type that configureDecoder set, so other codecs return here. The drop tracker must
        // belong to this generation, with its end at the latest pts. Three or more pending
        // submissions reset it without concealment. The concealed PCM is queued at the end pts,
        // and the tracker records the submission.
        if (!"audio/opus".equals(lastErrorCode)) return;
        NativeOpusDecoder dec = opusDecoder;
        long g = generation.get();
        FrameDropTracker pt = frameDropTracker;
        long now = System.nanoTime();
        long refPts = Long.MIN_VALUE;
        synchronized (pt) {
            if (g == pt.generation && pt.startUs == g) {
                long endUs = pt.endUs;
                if (endUs != Long.MIN_VALUE && endUs == pt.latestUs) {
                    if (pt.pendingCount >= 3) {
                        pt.reset();
                    } else if (now - pt.expiryNs >= 0L) {
                        // The concealment deadline has passed: conceal this frame now.
                        pt.reset();
                        refPts = endUs;
                    }
                }
            }
        }
        if (dec != null && refPts != Long.MIN_VALUE) {
            int n = dec.decodeLoss();
            decodeCount.incrementAndGet();
            decodedFrames2.incrementAndGet();
            RtspEventSink ls = driftState;
            int bs = bufferSizeMs;
            // driftState keeps arrival statistics. This decode counts as an event, and as a loss
            // event when bufferSizeMs is above 1000.
            ls.gapUs = Math.max(0L, System.nanoTime() - ls.lastSeenNanos) / 1000;
            ls.prevArrivalNanos = ls.arrivalNanos; ls.prevIntervalUs = ls.intervalUs;
            ls.prevJitterUs = ls.jitterUs; if (bs > 1000) ls.lossEvents++; ls.decodeEvents++;
            writePcm(refPts, dec.pcmBuffer, n, decoderSampleRate, channelCount);
            playbackSync.setFormat(decoderSampleRate, refPts);
            frameDropTracker.onFrameSubmitted(g, refPts);
        }
    }

    // -------------------------------------------------------------------------
    // Volume
    // -------------------------------------------------------------------------
    public final void setVolume(float v) {
        // Volume is clamped to 0..1 and applied to both channels of the current track; a failing
        // setStereoVolume is ignored.
        volume = Math.max(0f, Math.min(1f, v));
        AudioTrack at = this.audioTrack;
        if (at != null) { try { at.setStereoVolume(volume, volume); } catch (Throwable ignored) { } }
    }

    // -------------------------------------------------------------------------
    // Decode + drain
    // -------------------------------------------------------------------------

    /** Feeds one Opus packet to the native decoder, concealing any preceding gap, and writes the resulting PCM. */
    public final int decodeOpusPacket(CodecConfig buf) {
        NativeOpusDecoder dec = opusDecoder;
        // Returns 2 when no Opus decoder is configured and 1 after a decode.
        if (dec == null) return 2;
        int gap = buf.frameCount;
        if (gap > 0) {
            // frameCount is the gap in samples before this packet. It must be a whole number of
            // 960-sample frames and at most 2880, which is three frames; otherwise the unit is
            // rejected.
            if (gap % 960 != 0 || gap > 2880)
                throw new IllegalStateException(AirPlayStatusCodes.formatError(
                        gap, "invalid_opus_plc_duration_samples:"));
            // Example: a 1920-sample gap at 48000 Hz is 40_000 µs, so the concealed frames are
            // queued at pts - 40_000 and pts - 20_000, ending where the packet starts.
            long gDur = (long) gap * 1_000_000L / decoderSampleRate;
            // Concealed frames end where the real packet starts.
            long plcBase = Math.max(0L, buf.durationUs - gDur);
            for (int gi = 0; gi < gap; gi += 960) {
                int gn = dec.decodeLoss();
                decodeCount.incrementAndGet();
                decodedFrames2.incrementAndGet();
                driftState.plcCount++;
                writePcm(plcBase + (long) gi * 1_000_000L / decoderSampleRate,
                        dec.pcmBuffer, gn, decoderSampleRate, channelCount);
            }
        }
        long t0 = System.nanoTime();
        int n = dec.decode(buf.sps);
        long dt = Math.max(0L, System.nanoTime() - t0);
        byteCounter.incrementAndGet();
        decodeNanos.addAndGet(dt);
        raiseMax(audioLatencyUs, dt);
        decodeCount.incrementAndGet();
        writePcm(buf.durationUs, dec.pcmBuffer, n, decoderSampleRate, channelCount);
        return 1;
    }

    /** Drains up to eight decoded MediaCodec output buffers into the PCM queue. */
    public final void drainOutputBuffers() {
        // Drains up to eight outputs per call. A timeout of 0 means dequeueOutputBuffer does not
        // block.
        final MediaCodec c = codec;
        if (c == null || outputBuffers == null) return;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int i = 0; i < 8; i++) {
            int idx = c.dequeueOutputBuffer(info, 0);
            if (idx >= 0) {
                if (info.size > 0) {
                    decodeCount.incrementAndGet();
                    MediaFormat out = c.getOutputFormat();
                    int sr  = out.containsKey("sample-rate")   ? out.getInteger("sample-rate")   : decoderSampleRate;
                    int chs = out.containsKey("channel-count") ? out.getInteger("channel-count") : channelCount;
                    ByteBuffer outBuf = outputBuffers[idx];
                    outBuf.position(info.offset);
                    outBuf.limit(info.offset + info.size);
                    long outPts = info.presentationTimeUs;

                    // Emit silence for queued lost packets of the current generation that
                    // precede this output buffer.
                    while (!pendingQueue.isEmpty()
                           && pendingQueue.peekFirst().backoffMs   <= outPts) {
                        // Silence is emitted for queued lost AAC frames whose pts is not after
                        // this output's pts; records from another generation are skipped.
                        ReconnectPolicy pr = pendingQueue.removeFirst();
                        if (pr.jitterMs != generation.get()) continue;
                        int synthCh = pr.burstCount > 0 ? pr.burstCount : sr;
                        int encoding = (pr.mode == 1
                                || chs == 1) ? 1 : 2;
                        long lr = Math.max(0, pr.maxRetries);
                        int fb;
                        // The silence length must be a nonzero multiple of 1024 samples up to
                        // 3072, times 1 or 2 channels, times 2 bytes; 1024 stereo samples need
                        // 4096 bytes. Any other length emits nothing.
                        long bytesNeeded = ((lr != 0L) && (lr <= 3072L)
                                && (lr % 1024L == 0L))
                                ? lr * (encoding == 1 ? 1 : 2) * 2L : 0L;
                        fb = (bytesNeeded > 0 && bytesNeeded <= Integer.MAX_VALUE)
                                ? (int) bytesNeeded : 0;
                        if (fb > 0) {
                            // The silence ends at the record's pts: 1024 samples at 48000 Hz start
                            // 21_333 µs earlier.
                            long g = (lr * 1_000_000L) / Math.max(1, synthCh);
                            long plcPts = Math.max(0L, pr.backoffMs - g);
                            enqueueFrame(new PooledBuffer(
                                    new byte[fb],
                                    plcPts,
                                    synthCh, encoding, generation.get()));
                            lagTotalNanos.addAndGet(Math.max(1L, pr.maxRetries / 1024L));
                        }
                    }

                    byte[] pcm = new byte[info.size];
                    outBuf.get(pcm);
                    enqueueFrame(new PooledBuffer(pcm, info.presentationTimeUs, sr, chs, generation.get()));
                }
                // Every dequeued index goes back to the codec, empty ones included.
                c.releaseOutputBuffer(idx, false);
            } else if (idx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The buffer array is refreshed after INFO_OUTPUT_BUFFERS_CHANGED, and a format
                // change just continues. Any other negative index, such as no output yet, ends
                // this round.
                outputBuffers = c.getOutputBuffers();
            } else if (idx != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                break;
            }
        }
    }
    private static final int PLAY_STATE_IDLE = 0;
    public volatile long trackBufferUs;
    public boolean drainSignalled;
    public final AtomicBoolean closing = new AtomicBoolean();
    public final AtomicBoolean running = new AtomicBoolean();
    public final AtomicLong aheadTotalNanos = new AtomicLong();
    public long frameScale;
    public final long jitterBudgetUs;

    /**
     * Drops queued PCM before the cutoff under the queue lock; a nonzero count goes to
     * framesDropped and to the estimator.
     */
    public final void reserveSpace(long cutoffUs) {
        AudioBufferQueue queue = this.frameQueue;
        long cutoff = Math.max(0L, cutoffUs);
        int dropped;
        synchronized (queue) {
            dropped = queue.dropBefore(cutoff);
        }
        if (dropped > 0) {
            framesDropped.addAndGet(dropped);
            ((SyncEstimator) runtimeCommand.value).countDrop();
        }
    }

    /**
     * Target latency is the jitter budget plus the track buffer beyond 60 ms (at most 20 ms), plus
     * another 20 ms unless the output route is low_latency. For example, budget 30_000 with a
     * 100_000 µs buffer gives 50_000, then 70_000.
     */
    public final long computeTargetLatencyUs() {
        long budgetUs = jitterBudgetUs;
        long bufferUs = trackBufferUs;
        "audio/mp4a-latm".equals(lastErrorCode);
        boolean lowLatency = "low_latency".equals(outputRoute);
        long base = Math.max(0L, budgetUs);
        long extra = Math.min(Math.max(0L, bufferUs - 60000L), 20000L);
        // Saturates at Long.MAX_VALUE instead of overflowing.
        long total = Long.MAX_VALUE;
        if (base <= Long.MAX_VALUE - extra) {
            total = base + extra;
        }
        return !lowLatency ? saturatingAdd(total, 20000L) : total;
    }

    /**
     * Splits PCM into chunks, stamps each with its own pts and the decoder generation held in
     * clockOffsetUs, and queues them; a trailing partial frame is dropped. For example, 3840 bytes
     * of 48000 Hz stereo make two 1920-byte chunks, at baseUs and at baseUs + 10_000. When the
     * pool has no free buffer, or a chunk exceeds its size, the rest is dropped and a miss
     * counted.
     */
    public final void writePcm(long baseUs, byte[] pcm, int bytes, int sampleRate, int channels) {
        int bytesPerFrame = Math.max(1, channels * 2);
        int safeBytes = Math.max(0, Math.min(bytes, pcm.length));
        int validBytes = safeBytes - (safeBytes % bytesPerFrame);

        // Chunks of 10 ms of audio.
        int frameCapacity = Math.max(1, sampleRate / 100);
        int chunkSize = Math.max(bytesPerFrame, frameCapacity * bytesPerFrame);

        for (int offset = 0; offset < validBytes; ) {
            int use = Math.min(chunkSize, validBytes - offset);
            BufferPool pool = clockSource;
            PooledBuffer frame;
            synchronized (pool) {
                if (use > 0 && use <= pool.maxSize) {
                    frame = pool.freeList.pollFirst();
                    if (frame == null) {
                        pool.misses += 1L;
                    } else {
                        // A reused buffer's fields are cleared under the pool lock before the
                        // buffer leaves the pool.
                        frame.recycled = false;
                        frame.length = 0;
                        frame.ptsUs = 0L;
                        frame.channels = 1;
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
            long frameUs = baseUs + ((offset / bytesPerFrame) * 1_000_000L / sampleRate);
            frame.reset(use, sampleRate, channels, frameUs, clockOffsetUs);
            enqueueFrame(frame);
            offset += use;
        }
    }

    /**
     * Ensures a track exists for this rate and channel count. A matching track is kept. Otherwise
     * the old track is torn down, a new one is created and attached to the manager, and all
     * per-track clock state restarts. A recorded attachment failure throws AudioFailureException
     * before and after the teardown.
     */
    public final void initAudioTrack(int sampleRate, int channels) {
        Throwable failure = attachment.failure;
        if (failure != null) {
            throw new AudioFailureException(failure);
        }
        if (audioTrack != null) {
            if (inputFrameCount == sampleRate && bufferCount == channels) {
                return;
            }
        }
        resetState();

        Throwable failureAfterReset = attachment.failure;
        if (failureAfterReset != null) {
            throw new AudioFailureException(failureAfterReset);
        }
        if (closed.get() || cancelled.get()) {
            return;
        }

        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // The platform minimum for 16-bit PCM must be positive; an error code stops track creation
        // here.
        int minimumBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        if (minimumBufferSize <= 0) {
            throw new IllegalStateException(AirPlayStatusCodes.format(minimumBufferSize, "AudioTrack minimum buffer unavailable: "));
        }

        int targetBufferMs = "audio/mp4a-latm".equals(this.lastErrorCode) ? audioMode.aacBufferMs : audioMode.defaultBufferMs;
        // Requested bytes are rate × channels × 2 × buffer ms / 1000: 48000 Hz stereo at 40 ms is
        // 7680. The platform minimum is used when it is larger.
        long requestedBufferFrames = Math.max(1, sampleRate) * (long) Math.max(1, channels) * 2L * targetBufferMs / 1_000L;
        int bufferSizeBytes = (int) Math.min(Integer.MAX_VALUE, Math.max(Math.max(1, minimumBufferSize), requestedBufferFrames));
        String routeName = audioMode.profile;
        boolean useLowLatencyTrack = "low_latency".equals(routeName);
        String error = "";
        ConnectionStatus creationResult = null;
        int sdkInt;
        // The low-latency profile tries the factory first. A track that does not initialize, or a
        // creation error, leaves a reason in error and falls back to a standard STREAM_MUSIC
        // stream track.
        if (useLowLatencyTrack && (sdkInt = Build.VERSION.SDK_INT) >= 21) {
            AudioTrack temporaryTrack = null;
            try {
                temporaryTrack = AudioTrackFactory.create(sampleRate, channelMask, bufferSizeBytes);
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
        outputRoute = creationResult.route;
        lastAudioError = creationResult.error;
        AudioTrack nextAudioTrack = creationResult.track;
        AudioTrackHolder nextHolder = new AudioTrackHolder(this, nextAudioTrack);

        AudioTrackManager manager = attachment;
        TrackTask nextSession;
        synchronized (manager) {
            // A shut-down manager takes the holder through submitTrack, and no track is adopted
            // here.
            if (manager.shutDown) {
                nextSession = null;
            } else {
                Throwable attachFailure = manager.failure;
                if (attachFailure != null) {
                    nextAudioTrack.release();
                    throw new AudioFailureException(attachFailure);
                }
                // Only one track can be attached at a time; a second attach releases the new track
                // and fails.
                if (manager.attached != null) {
                    nextAudioTrack.release();
                    throw new IllegalStateException("audio device still attached");
                }
                long nextId = manager.lastSessionId += 1L;
                nextSession = new TrackTask(nextId, nextHolder);
                manager.attached = nextSession;
                manager.attachCount++;
            }
        }
        if (nextSession == null) {
            attachment.submitTrack(nextHolder);
            return;
        }

        audioSession = nextSession;

        // This check comes after attaching, so a track that failed to initialize stays in the
        // session that resetState later releases.
        if (nextAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            throw new IllegalStateException("AudioTrack initialization failed");
        }

        nextAudioTrack.setStereoVolume(volume, volume);

        syncQueue.flush(0);
        // drainSignalled skips the stall machine, policy and drift reset exactly once.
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

        framesWritten = 0;
        devicePrimed = false;
        resetDecodeState();

        inputFrameCount = sampleRate;
        bufferCount = channels;
        this.bufferSizeBytes = bufferSizeBytes;
        // Duration of the track buffer in microseconds.
        long bytesPerFrame = channels * 2L;
        // Example: 7680 bytes of stereo at 48000 Hz are 1920 frames, or 40_000 µs.
        trackBufferUs = bytesPerFrame > 0L
                ? bufferSizeBytes * 1_000_000L / bytesPerFrame / sampleRate
                : 0L;

        gainController.reset();

        audioOutput.updateTrack(nextAudioTrack);
        audioTrack = nextAudioTrack;
        // The holder kept here is a new object for the same track, while the session keeps
        // nextHolder; updatePlayback compares holder identity to restart head tracking.
        holder = new AudioTrackHolder(this, nextAudioTrack);
    }

    /**
     * True only when the buffer is fully written and the stretch stream, if any, has no pending
     * samples.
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

    /**
     * Sets up the decoder: 48000 Hz unless width gives a rate, mono only for height 1, Opus or
     * else AAC. An unchanged setup returns early. Otherwise the old decoder is released, queued
     * PCM is flushed and a new generation is taken for later chunks. The AAC path leases the
     * process-wide codec slot and checks closed after create, configure and start; on failure the
     * codec and lease are released.
     */
    public final void configureDecoder(CodecConfig config) throws Exception {
        if (aacDecoderBusy) {
            throw new IllegalStateException("previous AAC decoder did not retire");
        }
        int sampleRate = config.width > 0
                ? config.width
                : 48000;

        int channels = config.height == 1
                ? 1
                : 2;

        String codecType = "audio/opus".equals(config.profile)
                ? "audio/opus"
                : "audio/mp4a-latm";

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

        long generation = nextSequence();
        // clockOffsetUs carries the generation that the array-taking writePcm stamps on each
        // chunk.
        clockOffsetUs = generation;
        frameDropTracker.setGeneration(generation);
        CodecGateway.raiseMax((AtomicLong) clockRegistry.timeline, generation);

        if ("audio/opus".equals(codecType)) {
            opusDecoder = new NativeOpusDecoder(sampleRate, channels);
            decoderSampleRate = sampleRate;
            channelCount = channels;
            lastErrorCode = codecType;
            decoderName = "bundled_libopus";
            audioCodecName = "";
            return;
        }

        MediaFormat format = MediaFormat.createAudioFormat(
                "audio/mp4a-latm",
                sampleRate,
                channels
        );

        // Codec-specific data from the config goes in as csd-0.
        if (config.pps.length > 0) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(config.pps));
        }

        if (aacDecoderBusy) {
            throw new IllegalStateException("AAC decoder is still physically owned");
        }
        CodecGateway aacGateway = CodecGateway.COUNTERS;
        // The gateway lets one pipeline own the AAC codec at a time; another owner makes this
        // configuration fail.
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
            // closed is checked after each platform step, so a stop during setup abandons the new
            // codec through the catch below.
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
                // If the release fails too, aacDecoderBusy blocks later configuration, and the
                // cleanup error is attached to the original one as suppressed.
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
        inputBuffers = newCodec.getInputBuffers();
        outputBuffers = newCodec.getOutputBuffers();

        decoderSampleRate = sampleRate;
        channelCount = channels;
        lastErrorCode = "audio/mp4a-latm";
        decoderName = "platform_mediacodec";
        audioCodecName = "";
    }

    /**
     * Decides whether a restart or handoff may go ahead. It returns 2 for invalid input, 3 for a
     * latency of 180_000 µs or more, 4 for backpressure events or a non-empty sync queue, 6 for a
     * projected lead under 60_000 µs, 7 for too early, 8 for too late and 1 to proceed.
     * tryWriteDirect passes the chunk pts, lead, latency, deadline and slack in that order.
     */
    public final int evaluateTransition(PooledBuffer frame,
                                   int position,
                                   int previousCount,
                                   long frameNs,
                                   long nowNs,
                                   long queueDelayNs,
                                   long calibratedRtp,
                                   long cachedPushTimeNs) {
        int result = 2;
        if (frameNs != Long.MIN_VALUE && previousCount >= 1 && queueDelayNs != Long.MIN_VALUE) {
            if (queueDelayNs >= 180000L) {
                return 3;
            }
            if (backpressureEvents.get() <= 0L
                    && syncQueue.entries.isEmpty()) {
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

    /**
     * Ends stretch playback state: playState becomes 0, the tracker goes inactive and the
     * controller is reset. The result is counted by ordinal, and the registry's timeline maximum
     * is raised to the given generation.
     */
    public final void recordDecodeResult(int result, long cachedPeek) {
        playState = PLAY_STATE_IDLE;
        bufferTracker.active = false;
        rateController.reset();
        PipelineCounters counters = this.stats;
        switch (AirPlayStatusCodes.ordinalOf(result)) {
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
            default:
                break;
        }
        CodecGateway.raiseMax((AtomicLong) clockRegistry.timeline, cachedPeek);
    }

    /**
     * Flushes the track while keeping it. Head tracking and the per-track counters restart, the
     * track is paused and flushed, and its playback rate goes back to the stored sample rate,
     * undoing any adjustPlaybackRate change. updatePlayback starts it again once new frames prime
     * the device.
     */
    public final void resetPlayback() {
        frameDropTracker.reset();
        PlaybackStateTracker state = clockState;
        state.owner = null;
        state.lastPlayTime = -1L;
        state.anchorTime = 0L;
        state.clearTimers();
        gainController.reset();
        AudioTrack track = audioTrack;
        syncQueue.flush(0);
        lastDelayUs.set(0);
        bufferDuration.set(0);
        bufferSizeMs = 1000;
        driftMonitor.reset();
        resetCounters();

        framesWritten = 0;
        devicePrimed = false;
        resetDecodeState();
        if (track == null) {
            return;
        }
        pauseTrack(track);
        track.flush();
        int sampleRate = inputFrameCount;
        if (sampleRate > 0) {
            try {
                track.setPlaybackRate(sampleRate);
            } catch (RuntimeException ignored) {
            }
        }
    }

}
