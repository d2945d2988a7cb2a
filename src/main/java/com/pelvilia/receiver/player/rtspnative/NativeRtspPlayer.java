package com.pelvilia.receiver.player.rtspnative;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import app.cache.net.InviteTask;
import app.cache.net.MatchCondition;
import app.cache.net.RtspEventHandler;
import app.cache.net.SessionHandle;
import app.capability.BufferPolicy;
import app.capability.CapabilityConfig;
import app.capability.ErrorCategory;
import app.capability.ErrorInfo2;
import app.capability.LiveTransportPlan;
import app.capability.MediaSource2;
import app.capability.PlaybackOptions;
import app.capability.PlaybackPosition;
import app.capability.PlaybackStats;
import app.capability.PlaybackRequest;
import app.capability.PlaybackTiming;
import app.capability.PlaybackWindow;
import app.capability.PlayerAdapter;
import app.capability.ReleaseCallback2;
import app.capability.SessionConfig2;
import app.capability.StaleCheck;
import app.capability.TimeWindow;
import app.capability.TrackRenderer;
import app.capability.VideoFormat;
import app.playback.CodecConfig;
import app.playback.RtspVideoPipeline;
import app.playback.SampleData;
import app.playback.SequenceCounter;
import app.playback.StageClock;
import app.playback.StreamProfile;
import app.runtime.control.RuntimeCommand;
import app.task2.PositionTracker;
import cast.extension.CastHelpers;
import cast.route.JsonParser;
import com.jalrobex.labi.cast.receiver.analytics.ConnectionState;
import com.pelvilia.receiver.player.rtspnative.codec.RtspAudioPipeline;
import errors.PlaybackError;
import exec.ActionTask;
import exec.Attempt;
import exec.DeferredCallTask;
import exec.EventLog;
import exec.OpenSessionTask;
import exec.PayloadPacket;
import exec.SampleQueue;
import exec.SyncEstimator;
import exec.TaskQueue;
import net.belvelio.DispatchTask;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Player adapter of route type 2: a live RTSP session run by the native runtime behind
 * {@link Attempt}, with video decoded by {@link RtspVideoPipeline} and audio by
 * {@link RtspAudioPipeline}.
 *
 * <p>Threads: adapter calls arrive on the main thread; session creation and teardown run on the
 * single lifecycle thread of {@link #lifecycleQueue}; one {@link NativeRtspEventLoop} thread per
 * session pulls native events; renderer callbacks are posted back to the main thread.
 *
 * <p>Locks are taken in the order lifecycleLock, then stateLock; bridgeLock serialises every
 * bridge call and is never taken while stateLock is held. pipelineLock guards the surface hand-off
 * to the video pipeline. lock guards the A/V sync estimator callbacks (RuntimeCommand).
 *
 * <p>Native event types (PayloadPacket.formatTag): 1 session started (first block: description),
 * 2 video config (crop size, first block: codec config), 3 audio config (sample rate, channels,
 * first block: MIME type, second block: codec data; both reach the decoder with the next frame), 6 video access unit (duration field: pts,
 * block align non-zero: sync sample), 7 audio frame (duration field: pts, block align: samples),
 * 8 diagnostic text, 9 feedback (key-frame request, first block: reason), 10 session error
 * (first block: code, second block: message), 11 end of stream. Other types are ignored.
 * Commands sent with {@link Attempt#command}: {@link #CMD_PLAY}, {@link #CMD_PAUSE},
 * {@link #CMD_STOP}, the recovery opcodes 3 (key frame required) and 6 (key-frame probe), and the
 * A/V start opcodes 4 (start now) and 5 (keep waiting).
 */
public final class NativeRtspPlayer implements PlayerAdapter {
    public static final int CMD_PLAY = 1;
    public static final int CMD_PAUSE = 2;
    public static final int CMD_STOP = 7;

    public static final int EVENT_STARTED = 1;
    public static final int EVENT_VIDEO_CONFIG = 2;
    public static final int EVENT_AUDIO_CONFIG = 3;
    public static final int EVENT_VIDEO_SAMPLE = 6;
    public static final int EVENT_AUDIO_SAMPLE = 7;
    public static final int EVENT_DIAGNOSTIC = 8;
    public static final int EVENT_FEEDBACK = 9;
    public static final int EVENT_ERROR = 10;
    public static final int EVENT_ENDED = 11;

    /** Teardown results of {@link #enqueueTeardown}. */
    public static final int TEARDOWN_QUEUED = 1;
    public static final int TEARDOWN_RUN_INLINE = 3;

    /** Events held back while the matching pipeline does not exist yet. */
    public static final int MAX_PENDING_EVENTS = 64;

    public final Context context;
    public final Attempt bridge;
    public final Handler mainHandler;
    public final TaskQueue lifecycleQueue;
    public volatile PlaybackListener playbackListener = PlaybackListener.DEFAULT;

    public final AtomicBoolean released = new AtomicBoolean();
    public final AtomicInteger drainHolders = new AtomicInteger();
    public final ReentrantLock bridgeLock = new ReentrantLock();
    public final Object lock = new Object();
    public final Object stateLock = new Object();
    public final Object lifecycleLock = new Object();
    public final Object pipelineLock = new Object();

    public final LatencyTarget sampleQueue = new LatencyTarget();
    public final SampleQueue deliveryQueue = new SampleQueue();
    public final EventLog eventHistory = new EventLog();
    public final StageClock startupGate = new StageClock();
    public final PositionLog sampleLog = new PositionLog();
    public final StageLog statsTracker = new StageLog();
    /** Opcodes waiting for the event loop, which sends them between two takeEvent calls. */
    public final ArrayDeque<Integer> pendingCommands = new ArrayDeque<>();

    // Session state, guarded by stateLock.
    public long sessionId;
    public long generation;
    public long requestCounter;
    public long requestId;
    public int avState;
    public long startedAtMs;
    public long stagedSince;
    public boolean stalled;
    public boolean playRequested;
    public int lastCommand;
    public ConnectionState connectionState;
    public MatchCondition matchCondition;
    public SyncEstimator estimator;
    public volatile RtspVideoPipeline videoPipeline;
    public volatile RtspAudioPipeline audioPipeline;
    public volatile long presentationPositionUs;
    public volatile long bufferedDurationUs;
    public volatile long lastDeliveredMs;
    public String audioMime = "";
    public int audioSampleRate;
    public int audioChannels;
    /** Codec data of the last audio config, handed to the decoder with the next frame. */
    public byte[] pendingAudioConfig;

    // Adapter state, main thread.
    public volatile SessionHandle errorListener;
    public volatile Surface surface;
    public long surfaceGeneration;
    public BufferPolicy bufferPolicy = BufferPolicy.REGULAR_LIVE;
    public LiveTransportPlan transportPlan;
    public ReleaseCallback2 releaseCallback;
    public float volume = 1.0f;
    public volatile boolean releaseFinished;

    public NativeRtspPlayer(Context context, Attempt bridge) {
        this.context = context;
        this.bridge = bridge;
        Looper main = Looper.getMainLooper();
        this.mainHandler = main == null ? null : new Handler(main);
        this.lifecycleQueue = new TaskQueue();
    }

    // ---------------------------------------------------------------------------------------
    // Errors

    public static PlaybackError playerError(ErrorCategory category, String code, String message, Throwable cause) {
        return new PlaybackError(category, code, message, cause, 2);
    }

    /** Errors of a session's lifecycle (decoder or teardown): fatal for that session only. */
    public static PlaybackError createLifecycleError(ErrorCategory category, String code, String message, Throwable cause) {
        return new PlaybackError(category, code == null || code.isEmpty() ? "NATIVE_RTSP_LIFECYCLE" : code, message, cause, 1);
    }

    public static String describeTeardown(int result) {
        switch (result) {
            case TEARDOWN_QUEUED:
                return "queued";
            case TEARDOWN_RUN_INLINE:
                return "lifecycle_queue_full";
            default:
                return "unknown_" + result;
        }
    }

    /** Reports an error of the session of this generation to its renderer, on the main thread. */
    public void reportFailure(long generation, PlaybackError error) {
        SampleData token;
        synchronized (stateLock) {
            token = this.generation == generation ? sampleDataFor(sessionId) : null;
        }
        if (token != null) {
            runOnMain(new DispatchTask(3, this, token, error));
        }
    }

    public void reportSessionError(long sessionId, PlaybackError error) {
        SampleData token;
        synchronized (stateLock) {
            token = sampleDataFor(sessionId);
        }
        if (token != null) {
            runOnMain(new DispatchTask(3, this, token, error));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Session identity

    public boolean isActiveSession(long id) {
        synchronized (stateLock) {
            return !released.get() && id != 0L && sessionId == id && avState != 10;
        }
    }

    public boolean isCurrentSession(long id) {
        synchronized (stateLock) {
            return !released.get() && id != 0L && sessionId == id;
        }
    }

    public static boolean isCurrent(NativeRtspPlayer player, long generation, ConnectionState state) {
        synchronized (player.stateLock) {
            return !player.released.get() && player.sessionId == generation
                && player.connectionState == state;
        }
    }

    /** Token naming the current request of this session; null when the session is not current. */
    public SampleData sampleDataFor(long id) {
        if (id == 0L || id != sessionId) {
            return null;
        }
        return new SampleData(id, requestId, requestCounter, matchCondition);
    }

    public boolean isTokenCurrent(SampleData token) {
        return token != null && token.timestampUs == sessionId && token.flags == requestCounter
            && token.payload == matchCondition;
    }

    public TrackRenderer rendererForToken(SampleData token) {
        synchronized (stateLock) {
            if (released.get() || !isTokenCurrent(token)) {
                return null;
            }
        }
        return errorListener;
    }

    public static TrackRenderer rendererFor(NativeRtspPlayer player, long epoch) {
        synchronized (player.stateLock) {
            if (player.released.get() || epoch == 0L || epoch != player.sessionId) {
                return null;
            }
        }
        return player.errorListener;
    }

    public static RtspVideoPipeline videoPipelineFor(NativeRtspPlayer host, long id) {
        synchronized (host.stateLock) {
            return host.sessionId == id ? host.videoPipeline : null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Main-thread posting

    public void runOnMain(Runnable task) {
        if (mainHandler == null || Looper.myLooper() == mainHandler.getLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public void postStatus(long id, String detail) {
        playbackListener.onStatus(id, detail);
        SampleData token;
        synchronized (stateLock) {
            token = sampleDataFor(id);
        }
        if (token != null) {
            runOnMain(new DispatchTask(this, token, detail));
        }
    }

    /** Posts a playback state code (3 ready, 4 buffering, 8 ended) to the session's renderer. */
    public void postStateUpdate(int state, long id) {
        playbackListener.onStateChanged(id, state);
        final long request;
        synchronized (stateLock) {
            if (id != sessionId || released.get()) {
                return;
            }
            request = requestId;
        }
        runOnMain(() -> {
            SessionHandle handle = errorListener;
            if (handle != null && isCurrentSession(id)) {
                handle.reportCode(state, request);
            }
        });
    }

    public void flushDeliveryQueue() {
        runOnMain(new ActionTask(this, 0));
    }

    // ---------------------------------------------------------------------------------------
    // Startup and statistics

    public void armStartupGate(long id) {
        synchronized (stateLock) {
            if (id != sessionId) {
                return;
            }
            startupGate.reset();
            stagedSince = 0L;
            stalled = false;
        }
    }

    /** Reports the session ready once: the startup clock runs and a frame has been staged. */
    public static void checkStartup(NativeRtspPlayer host, long id) {
        boolean report;
        long sinceMs;
        synchronized (host.stateLock) {
            StageClock clock = host.startupGate;
            report = id == host.sessionId && clock.running && host.stagedSince > 0L && !clock.reported;
            if (report) {
                clock.reported = true;
            }
            sinceMs = host.stagedSince;
        }
        if (report) {
            host.postStatus(id, "native startup firstFrameMs=" + sinceMs);
            host.postStateUpdate(3, id);
        }
    }

    public void markDelivered(long id) {
        if (isCurrentSession(id)) {
            lastDeliveredMs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Publishes a status line with positions and, when full, the native queue statistics. The
     * statistics are skipped when the bridge is busy rather than waiting for the event loop.
     */
    public void publishStats(long id, long sequence, long nowMs, boolean full) {
        if (!isCurrentSession(id)) {
            return;
        }
        lastDeliveredMs = nowMs;
        StringBuilder text = new StringBuilder("native stats positionUs=")
            .append(presentationPositionUs)
            .append(" bufferedUs=").append(bufferedDurationUs)
            .append(" stalled=").append(stalled);
        if (sequence >= 0L) {
            text.append(" sequence=").append(sequence);
        }
        if (full && bridgeLock.tryLock()) {
            byte[] stats;
            try {
                stats = bridge.queueStats(id);
            } finally {
                bridgeLock.unlock();
            }
            text.append(" queueStatsBytes=").append(stats == null ? -1 : stats.length);
        }
        postStatus(id, text.toString());
    }

    // ---------------------------------------------------------------------------------------
    // Commands to the native session

    /** Queues an opcode for the event loop when the session and render gate are still current. */
    public static void dispatchCommand(NativeRtspPlayer host, long id, SequenceCounter gate, long releaseGeneration, int command) {
        synchronized (host.stateLock) {
            if (id != host.sessionId || host.released.get()) {
                return;
            }
            // The A/V start decision is sent only when it changes.
            if ((command == 4 || command == 5) && host.lastCommand == command) {
                return;
            }
            host.lastCommand = command;
            host.pendingCommands.addLast(command);
        }
    }

    /**
     * A video frame of this session reached the surface: timed samples waiting in the delivery
     * queue are now due, so their delivery is posted.
     */
    public static void requestVideoFlush(NativeRtspPlayer host, long id, RtspVideoPipeline pipeline, long releaseGeneration) {
        if (!host.isCurrentSession(id) || !pipeline.isCurrentGeneration(releaseGeneration)) {
            return;
        }
        if (host.deliveryQueue.consumePending()) {
            host.flushDeliveryQueue();
        }
    }

    /** Posts the release detail of a rendered frame to the session's renderer as an info line. */
    public static void postStatusCallback(NativeRtspPlayer host, long id, String detail, SequenceCounter gate, long releaseGeneration) {
        if (detail == null || detail.isEmpty()) {
            return;
        }
        SampleData token;
        synchronized (host.stateLock) {
            token = host.sampleDataFor(id);
        }
        if (token != null) {
            host.runOnMain(new DispatchTask(host, token, detail));
        }
    }

    public static void requestRecovery(NativeRtspPlayer host, long id, int opcode) {
        synchronized (host.stateLock) {
            if (id != host.sessionId || host.released.get()) {
                return;
            }
            host.pendingCommands.addLast(opcode);
        }
    }

    /** Sends the queued opcodes; called by the event loop between two takes. */
    public void flushPendingCommands() {
        while (true) {
            int opcode;
            long id;
            synchronized (stateLock) {
                Integer next = pendingCommands.pollFirst();
                if (next == null) {
                    return;
                }
                opcode = next;
                id = sessionId;
            }
            if (id == 0L) {
                continue;
            }
            int result;
            bridgeLock.lock();
            try {
                result = bridge.command(opcode, id);
            } finally {
                bridgeLock.unlock();
            }
            if (result < 0) {
                postStatus(id, "native command failed opcode=" + opcode + " result=" + result);
            }
        }
    }

    private void sendCommand(int opcode) {
        synchronized (stateLock) {
            if (sessionId == 0L || released.get()) {
                return;
            }
            pendingCommands.addLast(opcode);
        }
    }

    public void applyPendingTarget(long generation, long targetMs, long nowMs, boolean force) {
        if (!sampleQueue.markApplied(generation, targetMs, nowMs)) {
            return;
        }
        long id;
        synchronized (stateLock) {
            if (this.generation != generation) {
                return;
            }
            id = sessionId;
        }
        postStatus(id, "native latency-target ms=" + targetMs + (force ? " forced" : ""));
    }

    // ---------------------------------------------------------------------------------------
    // A/V clock

    public static void applySync(SyncEstimator estimator, RtspAudioPipeline pipeline) {
        if (pipeline == null) {
            return;
        }
        long offsetMs;
        boolean valid;
        synchronized (estimator) {
            valid = estimator.valid;
            offsetMs = estimator.getOffsetMs();
        }
        pipeline.applySyncOffset(offsetMs, valid);
    }

    public static void deliverClock(SyncEstimator estimator, RtspAudioPipeline pipeline) {
        applySync(estimator, pipeline);
    }

    /** Idle tick of the event loop: re-evaluates startup and the presentation stall. */
    public void handleIdle(int syncState, long generation) {
        long id;
        RtspVideoPipeline video;
        synchronized (stateLock) {
            if (this.generation != generation) {
                return;
            }
            id = sessionId;
            video = videoPipeline;
        }
        if (video != null) {
            video.checkPresentationStall();
        }
        if (syncState == 4 && playRequested) {
            dispatchCommand(this, id, null, 0L, 4);
        }
        checkStartup(this, id);
    }

    // ---------------------------------------------------------------------------------------
    // Native events

    /**
     * Handles one native event; false ends the event loop. Samples that arrive before their
     * pipeline exists wait in pendingEvents (at most {@link #MAX_PENDING_EVENTS}, oldest dropped).
     */
    public boolean handleEvent(long id, long generation, PayloadPacket event, SyncEstimator pacer, ArrayDeque pendingEvents) {
        RtspVideoPipeline video;
        RtspAudioPipeline audio;
        synchronized (stateLock) {
            if (id != sessionId || this.generation != generation) {
                return false;
            }
            video = videoPipeline;
            audio = audioPipeline;
        }
        switch (event.formatTag) {
            case EVENT_STARTED:
                postStatus(id, "native session-started " + event.firstBlockString());
                postStateUpdate(4, id);
                return true;
            case EVENT_VIDEO_CONFIG:
                if (video == null) {
                    return hold(pendingEvents, event);
                }
                video.queueConfig(event.firstBlock);
                if (event.cropWidth > 0 && event.cropHeight > 0) {
                    SampleData token;
                    synchronized (stateLock) {
                        token = sampleDataFor(id);
                    }
                    if (token != null) {
                        runOnMain(new DispatchTask(2, this, token,
                            new VideoFormat(event.cropWidth, event.cropHeight, 1.0f, 0, 1)));
                    }
                }
                replay(id, generation, pacer, pendingEvents);
                return true;
            case EVENT_AUDIO_CONFIG:
                // The decoder is configured by the audio pipeline's codec thread from the next
                // frame, which carries the codec data once.
                synchronized (stateLock) {
                    audioMime = event.firstBlockString();
                    audioSampleRate = event.sampleRate;
                    audioChannels = event.channels;
                    pendingAudioConfig = event.secondBlock;
                }
                replay(id, generation, pacer, pendingEvents);
                return true;
            case EVENT_VIDEO_SAMPLE:
                if (video == null) {
                    return hold(pendingEvents, event);
                }
                video.queueInput(event.firstBlock, event.durationUs, event.blockAlign != 0);
                return true;
            case EVENT_AUDIO_SAMPLE:
                if (audio == null || audioMime.isEmpty()) {
                    return hold(pendingEvents, event);
                }
                byte[] codecData;
                synchronized (stateLock) {
                    codecData = pendingAudioConfig;
                    pendingAudioConfig = null;
                }
                CodecConfig frame = new CodecConfig(event.firstBlock, codecData, event.durationUs, true);
                frame.profile = audioMime;
                frame.frameCount = event.blockAlign;
                frame.width = audioSampleRate;
                frame.height = audioChannels;
                frame.channelCount = audioChannels;
                frame.active = codecData != null;
                sampleLog.record(event.durationUs, event.durationUs, System.nanoTime());
                audio.deviceController.queueSample(frame);
                return true;
            case EVENT_DIAGNOSTIC:
                postStatus(id, "native " + event.firstBlockString());
                return true;
            case EVENT_FEEDBACK:
                if (video != null) {
                    video.requestRecovery(event.firstBlockString());
                }
                return true;
            case EVENT_ERROR:
                reportFailure(generation, playerError(ErrorCategory.NETWORK, event.firstBlockString(),
                    new String(event.secondBlock, java.nio.charset.StandardCharsets.UTF_8), null));
                return false;
            case EVENT_ENDED:
                postStatus(id, "native end-of-stream");
                postStateUpdate(8, id);
                return false;
            default:
                return true;
        }
    }

    private static boolean hold(ArrayDeque pendingEvents, PayloadPacket event) {
        while (pendingEvents.size() >= MAX_PENDING_EVENTS) {
            pendingEvents.pollFirst();
        }
        pendingEvents.addLast(event);
        return true;
    }

    private void replay(long id, long generation, SyncEstimator pacer, ArrayDeque pendingEvents) {
        int count = pendingEvents.size();
        for (int i = 0; i < count; i++) {
            PayloadPacket held = (PayloadPacket) pendingEvents.pollFirst();
            if (held == null) {
                return;
            }
            // Events whose pipeline is still missing go back to the end of the queue.
            handleEvent(id, generation, held, pacer, pendingEvents);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Lifecycle

    public void beginDrain() {
        drainHolders.incrementAndGet();
    }

    /** Ends one drain hold; the last one after release() completes the release. */
    public void releaseDrainGate() {
        if (drainHolders.decrementAndGet() <= 0 && released.get()) {
            finishRelease();
        }
    }

    private void finishRelease() {
        ReleaseCallback2 callback;
        synchronized (lifecycleLock) {
            if (releaseFinished || drainHolders.get() > 0) {
                return;
            }
            releaseFinished = true;
            callback = releaseCallback;
            releaseCallback = null;
        }
        lifecycleQueue.close();
        if (callback != null) {
            runOnMain(callback::onReleased);
        }
    }

    /**
     * Opens a native session for source; runs on the lifecycle thread between beginDrain and
     * releaseDrainGate. Any previous session is torn down first.
     */
    public void createSession(MediaSource2 source, long positionUs, BufferPolicy options, int flags, boolean restart, LiveTransportPlan plan) {
        if (released.get()) {
            return;
        }
        RuntimeCommand previous = detachSession();
        if (previous != null) {
            releasePipelines(previous, true);
        }
        String config = buildConfig(source, positionUs, options, plan);
        long id;
        bridgeLock.lock();
        try {
            id = bridge.create(plan == null ? 0 : plan.topology, -1, config);
        } finally {
            bridgeLock.unlock();
        }
        long gen;
        synchronized (stateLock) {
            gen = ++generation;
        }
        if (id == 0L) {
            synchronized (stateLock) {
                requestCounter++;
            }
            runOnMain(() -> {
                SessionHandle handle = errorListener;
                if (handle != null) {
                    handle.updateState(requestId, playerError(ErrorCategory.PLAYER_INTERNAL,
                        "NATIVE_RTSP_CREATE_FAILED",
                        "Native RTSP session could not be created: " + JniNativeRtspBridge.unavailableReason, null));
                }
            });
            return;
        }
        SyncEstimator sync = new SyncEstimator(plan);
        ConnectionState state = new ConnectionState(true);
        RtspEventHandler handler = new RtspEventHandler(id, this, sync);
        int profileId = plan == null ? 0 : plan.contentProfile;
        long latencyUs = plan == null ? 200_000L : Math.max(20L, plan.latencyBudgetMs) * 1000L;
        Surface target = surface;
        RtspVideoPipeline video = new RtspVideoPipeline(target, surfaceGeneration, 64,
            Math.max(250L, options == null ? 1000L : options.maxBufferMs), 8L << 20, 500L,
            latencyUs, StreamProfile.createStandard(profileId), latencyUs, handler);
        RtspAudioPipeline audio = new RtspAudioPipeline(48, 1L << 20, 20_000L, 3L, 60_000L,
            40_000L, Math.max(80_000L, latencyUs), 20_000L, sync.lowLatency, false,
            new RuntimeCommand(this, id, state, sync));
        audio.setVolume(volume);
        Surface latest;
        long latestGen;
        synchronized (stateLock) {
            sessionId = id;
            connectionState = state;
            estimator = sync;
            avState = 1;
            startedAtMs = SystemClock.elapsedRealtime();
            stagedSince = 0L;
            stalled = false;
            lastCommand = 0;
            pendingCommands.clear();
            startupGate.reset();
            playRequested = restart;
            synchronized (pipelineLock) {
                videoPipeline = video;
                audioPipeline = audio;
                latest = surface;
                latestGen = surfaceGeneration;
            }
        }
        if (released.get()) {
            RuntimeCommand orphan = detachSession();
            if (orphan != null) {
                releasePipelines(orphan, true);
            }
            return;
        }
        if (latest != target) {
            new InviteTask(1, latestGen, this, video, latest).run();
        }
        sampleQueue.reset(gen);
        sampleLog.clear();
        deliveryQueue.resetEpoch(id);
        if (restart) {
            sendCommand(CMD_PLAY);
        }
        Thread loop = new Thread(new NativeRtspEventLoop(this, id, gen, sync), "CastNativeRtspEvents");
        loop.setDaemon(true);
        loop.start();
        postStatus(id, "native session-created flags=" + flags + " positionUs=" + positionUs);
    }

    private static String buildConfig(MediaSource2 source, long positionUs, BufferPolicy options, LiveTransportPlan plan) {
        if (plan != null && plan.cachedJson != null && !plan.cachedJson.isEmpty()) {
            return plan.cachedJson;
        }
        StringBuilder json = new StringBuilder("{\"url\":\"");
        String uri = source == null || source.uri == null ? "" : source.uri;
        for (int i = 0; i < uri.length(); i++) {
            char c = uri.charAt(i);
            if (c == '"' || c == '\\') {
                json.append('\\');
            }
            json.append(c);
        }
        json.append("\",\"positionUs\":").append(positionUs);
        if (options != null) {
            json.append(",\"prefillMs\":").append(options.prefillMs)
                .append(",\"maxBufferMs\":").append(options.maxBufferMs);
        }
        return json.append('}').toString();
    }

    /**
     * Detaches the session whose id is sessionId: its pipelines and estimator move into the
     * returned command (timestampMs: native id, data: video, value: audio, text: estimator).
     * Null when that session is no longer attached.
     */
    public RuntimeCommand detachSessionIfCurrent(long id) {
        synchronized (stateLock) {
            if (id == 0L || id != sessionId || (videoPipeline == null && audioPipeline == null && avState == 0)) {
                return null;
            }
            return detachSession();
        }
    }

    private RuntimeCommand detachSession() {
        synchronized (stateLock) {
            if (sessionId == 0L || avState == 0 && videoPipeline == null && audioPipeline == null) {
                return null;
            }
            RuntimeCommand command;
            synchronized (pipelineLock) {
                command = new RuntimeCommand(sessionId, videoPipeline, audioPipeline, estimator);
                videoPipeline = null;
                audioPipeline = null;
            }
            avState = 0;
            connectionState = null;
            estimator = null;
            pendingCommands.clear();
            generation++;
            return command;
        }
    }

    /**
     * Queues the release of a detached session on the lifecycle thread, holding the drain gate
     * until it ran. {@link #TEARDOWN_RUN_INLINE}: the queue refused it and the caller must run
     * releasePipelines itself and then releaseDrainGate.
     */
    public int enqueueTeardown(RuntimeCommand command, boolean includeOwned) {
        beginDrain();
        if (lifecycleQueue.post("teardown-" + command.timestampMs, new DeferredCallTask(this, command, includeOwned))) {
            return TEARDOWN_QUEUED;
        }
        // The queue is closed or full: the caller releases inline and then ends the drain hold.
        return TEARDOWN_RUN_INLINE;
    }

    /** Stops and destroys a detached native session and releases its pipelines. */
    public void releasePipelines(RuntimeCommand command, boolean includeOwned) {
        long id = command.timestampMs;
        bridgeLock.lock();
        try {
            bridge.command(CMD_STOP, id);
            bridge.destroy(id);
        } finally {
            bridgeLock.unlock();
        }
        RtspVideoPipeline video = (RtspVideoPipeline) command.data;
        if (video != null) {
            beginDrain();
            video.release(new ActionTask(this, 1));
        }
        RtspAudioPipeline audio = (RtspAudioPipeline) command.value;
        if (audio != null) {
            beginDrain();
            audio.releaseAudio(new ActionTask(this, 1));
        }
        if (includeOwned && command.text != null) {
            ((SyncEstimator) command.text).reset();
        }
        deliveryQueue.flush();
    }

    private void openSession(MediaSource2 source, long positionUs, long generation, boolean playWhenReady) {
        if (released.get()) {
            return;
        }
        synchronized (stateLock) {
            requestCounter++;
            requestId = generation;
        }
        // OpenSessionTask holds the drain gate itself while it runs; a newer open replaces one
        // still queued.
        OpenSessionTask task = new OpenSessionTask(this, source, positionUs, bufferPolicy, 0, playWhenReady, transportPlan);
        if (!lifecycleQueue.post("open", task)) {
            postStatus(sessionId, "native open refused: lifecycle queue closed");
        }
    }

    // ---------------------------------------------------------------------------------------
    // PlayerAdapter

    @Override
    public void setMediaSource(MediaSource2 mediaSource, Surface surface, long startPositionMs, long playbackId) {
        if (surface != null) {
            setSurface(surface);
        }
        // The session's media generation comes as the window end (PlaybackRequest.withWindow), as
        // LegacyExoPlayer takes it; the renderer reports carry it as their request id.
        openSession(mediaSource, startPositionMs * 1000L, playbackId, true);
    }

    @Override
    public void loadMedia(PlaybackRequest playbackRequest, Surface surface, long timeUs, long playWhenReady, PlaybackPosition listener, PlaybackOptions options) {
        CastHelpers.dispatchPlaybackRequest(this, playbackRequest, surface, timeUs, playWhenReady, (MatchCondition) listener, options);
    }

    @Override
    public void loadMediaWithAnalytics(PlaybackRequest playbackRequest, Surface surface, long timeUs, long playWhenReady, MatchCondition condition) {
        setAnalyticsListener(condition);
        if (condition != null && !condition.isReady()) {
            return;
        }
        CastHelpers.startPlayback(this, playbackRequest, surface, timeUs, playWhenReady);
    }

    @Override
    public void setAnalyticsListener(MatchCondition condition) {
        synchronized (stateLock) {
            matchCondition = condition;
        }
    }

    @Override
    public void setErrorListener(SessionHandle listener) {
        errorListener = listener;
    }

    @Override
    public void setPlaybackListener(BufferPolicy policy) {
        if (policy != null) {
            bufferPolicy = policy;
        }
    }

    @Override
    public void setRenderListener(LiveTransportPlan plan) {
        transportPlan = plan;
    }

    @Override
    public void setReleaseCallback(ReleaseCallback2 callback) {
        boolean done;
        synchronized (lifecycleLock) {
            done = releaseFinished;
            if (!done) {
                releaseCallback = callback;
            }
        }
        if (done && callback != null) {
            callback.onReleased();
        }
        // The session hands the adapter back with its callback (a route switch): release it, and
        // finishRelease reports to the callback.
        release();
    }

    @Override
    public void play() {
        synchronized (stateLock) {
            playRequested = true;
        }
        sendCommand(CMD_PLAY);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady) {
            play();
        } else {
            synchronized (stateLock) {
                playRequested = false;
            }
            sendCommand(CMD_PAUSE);
        }
    }

    @Override
    public void stop() {
        synchronized (stateLock) {
            playRequested = false;
        }
        RuntimeCommand command = detachSession();
        if (command == null) {
            return;
        }
        int result = enqueueTeardown(command, true);
        if (result == TEARDOWN_RUN_INLINE) {
            try {
                releasePipelines(command, true);
            } finally {
                releaseDrainGate();
            }
        }
    }

    @Override
    public void release() {
        if (!released.compareAndSet(false, true)) {
            return;
        }
        RuntimeCommand command = detachSession();
        if (command != null) {
            beginDrain();
            try {
                releasePipelines(command, true);
            } finally {
                releaseDrainGate();
            }
        }
        beginDrain();
        releaseDrainGate();
    }

    @Override
    public void setSurface(Surface next) {
        RtspVideoPipeline video;
        long surfaceGen;
        synchronized (pipelineLock) {
            if (next == surface) {
                return;
            }
            surface = next;
            surfaceGen = ++surfaceGeneration;
            video = videoPipeline;
        }
        if (video != null) {
            new InviteTask(1, surfaceGen, this, video, next).run();
        }
    }

    @Override
    public void setSurfaceSize(Surface surface, int width, int height) {
        setSurface(surface);
    }

    @Override
    public void setViewportSize(int width, int height) {
    }

    @Override
    public void setVolume(float volume) {
        if (Float.isNaN(volume)) {
            return;
        }
        this.volume = Math.max(0f, Math.min(1f, volume));
        RtspAudioPipeline audio = audioPipeline;
        if (audio != null) {
            audio.setVolume(this.volume);
        }
    }

    /**
     * The live tuning (CastReceiver.updateTelemetry: target, min and max delay in ms, enabled):
     * live sessions have no seekable range, so the target is taken as the latency target; a
     * disabled tuning leaves the current target alone.
     */
    @Override
    public void setBufferedRange(long endMs, long playWhenReady, long flushPending, boolean flush) {
        if (!flush) {
            return;
        }
        long gen;
        synchronized (stateLock) {
            gen = generation;
        }
        sampleQueue.request(gen, endMs);
    }

    @Override
    public long getCurrentPosition() {
        return presentationPositionUs / 1000L;
    }

    @Override
    public long getBufferedPosition() {
        return (presentationPositionUs + bufferedDurationUs) / 1000L;
    }

    @Override
    public long getDuration() {
        return 0L;
    }

    /** The adapter's route kind (PlaybackSession keeps it as adapterKind): 2, RTSP_NATIVE. */
    @Override
    public int getPlaybackState() {
        return 2;
    }

    /** The session state: 1 idle, 2 loading, 3 staged and ready. */
    public int sessionState() {
        synchronized (stateLock) {
            if (released.get() || sessionId == 0L || avState == 0 || avState == 10) {
                return 1;
            }
            return stagedSince > 0L ? 3 : 2;
        }
    }

    @Override
    public boolean isPlaying() {
        synchronized (stateLock) {
            return playRequested && stagedSince > 0L && !stalled && avState == 1;
        }
    }

    @Override
    public boolean isReady() {
        return sessionState() == 3;
    }

    @Override
    public boolean isLoading() {
        return sessionState() == 2;
    }

    @Override
    public PlaybackWindow getSeekRange() {
        return PlaybackWindow.DEFAULT;
    }

    @Override
    public PlaybackTiming getMediaStatus() {
        return CastHelpers.createPlaybackSnapshot(this);
    }

    @Override
    public CapabilityConfig getPlaybackInfo() {
        // The route's stats as the debug page reads them (DebugHttpHandler.nativeStatsJson): the
        // native module and its health, the A/V state, the surface generation and the lifecycle
        // queue; what the native queue stats would add stays 0 until they are decoded.
        PlaybackStats stats = new PlaybackStats();
        stats.audioOnly = JniNativeRtspBridge.available;
        stats.videoOnly = JniNativeRtspBridge.available && !released.get();
        stats.host = JniNativeRtspBridge.unavailableReason == null ? "" : JniNativeRtspBridge.unavailableReason;
        synchronized (stateLock) {
            stats.label = Integer.toString(avState);
            stats.maxTokens = surfaceGeneration;
        }
        TaskQueue queue = lifecycleQueue;
        synchronized (queue.lock) {
            stats.maxInflight = queue.queue.size() + queue.pending.size();
            stats.minInflight = queue.queue.size() + queue.queue.remainingCapacity();
            stats.queueDepth = queue.droppedCount;
            stats.backlog = queue.cancelledCount;
        }
        return new CapabilityConfig(stats);
    }

    @Override
    public TimeWindow getErrorState() {
        return TimeWindow.EMPTY;
    }

    @Override
    public SessionConfig2 getTrackSelection() {
        return SessionConfig2.DEFAULT;
    }

    @Override
    public int getTrackIndex(int trackIndex) {
        return 4;
    }

    @Override
    public ErrorInfo2 getErrorInfo(PlaybackRequest playbackRequest) {
        return CastHelpers.validateUriRequest(playbackRequest);
    }

    @Override
    public void addPositionListener(PlaybackPosition position) {
        if (position != null) {
            position.isReady();
        }
    }

    @Override
    public void removeListener(PlaybackPosition position) {
        CastHelpers.playIfAllowed(this, position);
    }

    @Override
    public void renderFrame(PlaybackRequest playbackRequest, Surface surface, long positionUs, PlaybackPosition position) {
        CastHelpers.renderToSurface(this, playbackRequest, surface, positionUs, position);
    }

    @Override
    public void startRender(PlaybackRequest playbackRequest, Surface surface, long positionUs) {
        if (surface != null) {
            setSurface(surface);
        }
    }

    @Override
    public void seekTo(long startPositionMs, long endPositionMs, long seekMode) {
    }

    @Override
    public void seekWithCallback(long playWhenReady, long timeUs, PlaybackPosition position) {
        CastHelpers.seekIfAllowed(this, playWhenReady, timeUs, position);
    }

    @Override
    public JsonParser scheduleSeek(long startPositionMs, long endPositionMs, int repeatCount) {
        return JsonParser.ofLong(endPositionMs, "LIVE_STREAM_NOT_SEEKABLE");
    }

    @Override
    public void sendMetadata(long playWhenReady, StaleCheck sessionRef) {
    }

    @Override
    public void setAudioSessionId(int audioSessionId) {
    }

    @Override
    public void setHardwareRendering(boolean enabled) {
    }

    @Override
    public void setLooping(boolean looping) {
    }

    @Override
    public void setRepeatMode(int repeatCount) {
    }

    @Override
    public void setPlaybackSpeed(float speed) {
    }

    @Override
    public void setSpeedWithListener(float limit, PlaybackPosition position) {
        CastHelpers.setSpeedIfAllowed(this, limit, position);
    }

    @Override
    public void setPosition(long playWhenReady, long timeUs) {
    }

    // ---------------------------------------------------------------------------------------
    // Small per-player records

    /** Codec startup stages per codec generation, as reported by the video pipeline. */
    public static final class StageLog {
        public long generation = -1L;
        public long lastAtMs;
        public String lastStage = "";
        public final StringBuilder stages = new StringBuilder();

        public synchronized void recordStage(long codecGeneration, long atMs, String stage) {
            if (codecGeneration != generation) {
                generation = codecGeneration;
                stages.setLength(0);
            }
            if (stages.length() > 0) {
                stages.append(',');
            }
            stages.append(stage).append('@').append(atMs);
            lastAtMs = atMs;
            lastStage = stage;
        }

        public synchronized String describe() {
            return "generation=" + generation + " stages=" + stages;
        }
    }

    /**
     * Recent audio frames by pts: minimum is the frame pts, maximum its arrival time in ns. The
     * frame pacing the presented video position aligns the audio clock; holds the last 32 entries.
     */
    public static final class PositionLog {
        public static final int CAPACITY = 32;
        public final long[] positionsUs = new long[CAPACITY];
        public final PositionTracker[] ranges = new PositionTracker[CAPACITY];
        public int next;
        public int count;

        public synchronized void record(long positionUs, long minimumUs, long maximumUs) {
            PositionTracker range = new PositionTracker(minimumUs, maximumUs, (byte) 0);
            positionsUs[next] = positionUs;
            ranges[next] = range;
            next = (next + 1) % CAPACITY;
            count = Math.min(CAPACITY, count + 1);
        }

        /** The newest entry at or before positionUs, or null. */
        public synchronized PositionTracker lookup(long positionUs) {
            PositionTracker best = null;
            long bestUs = Long.MIN_VALUE;
            for (int i = 0; i < count; i++) {
                long at = positionsUs[i];
                if (at <= positionUs && at >= bestUs) {
                    bestUs = at;
                    best = ranges[i];
                }
            }
            return best;
        }

        public synchronized void clear() {
            next = 0;
            count = 0;
        }
    }
}
