package com.pelvilia.receiver.player.exolegacy;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import app.cache.media.CodecFactory;
import app.cache.net.MatchCondition;
import app.cache.net.SessionHandle;
import app.capability.BufferPolicy;
import app.capability.CapabilityConfig;
import app.capability.ErrorInfo2;
import app.capability.LiveTransportPlan;
import app.capability.MediaSource2;
import app.capability.MediaType;
import app.capability.PlaybackOptions;
import app.capability.PlaybackPosition;
import app.capability.LatencyStats;
import app.capability.PlaybackRequest;
import app.capability.TuningProfile;
import app.capability.PlaybackTiming;
import app.capability.PlaybackWindow;
import app.capability.PlayerAdapter;
import app.capability.ReleaseCallback2;
import app.capability.SessionConfig2;
import app.capability.StaleCheck;
import app.capability.TimeWindow;
import app.capability.VideoFormat;
import app.task.PlayerTaskRunnable;
import app.task2.DeferredAction;
import app.task2.DispatchTask;
import cast.extension.CastHelpers;
import cast.route.JsonParser;
import errors.PlaybackError;
import player.legacy.LegacyPlayerUtils;

/**
 * The ExoPlayer-based PlayerAdapter (route 3). Its state lives in the public fields below, which the
 * helpers of this package (ClockSync, Coordinator, PrepareTask, PlayerCommandTask, ...) read and
 * write on the player's own handler thread; several names stand for one helper (the ClockSync and
 * the SlotSequencer are each shared under the names their callers use).
 */
public final class LegacyExoPlayer implements PlayerAdapter {
  public long[] accessUnitAssembledTimes = new long[64];
  public int accessUnitReadyCount;
  public int accessUnitRingIndex;
  public long[] accessUnitRtpTimestamps = new long[64];
  public long activeCatchupToken;
  public long activeRebuildGateCheckGeneration;
  public SessionHandle activeSession;
  public long activeSessionId;
  public int actualSequence;
  public FrameAnalyticsListener analyticsListener;
  public Object anchorSink;
  public float appliedAudioSpeed;
  public long appliedOutputGeneration;
  public float appliedPlaybackSpeed;
  public long assemblyLatencyMs;
  public Object attachedOutput;
  public LoadSlot attachedSlot;
  public boolean audioReady;
  public boolean audioRendered;
  public long audioUnderrunCount;
  public boolean audioUnderrunTracking;
  public boolean autoStickyTcp;
  public boolean awaitingVideoFrame;
  public RateLimitedLogger backgroundExecutor;
  public boolean backlogCheckPosted;
  public long backlogMs;
  public long backlogSinceMs;
  public float baseAudioSpeed;
  public Runnable bufferCheckTask;
  public BufferPolicy bufferPolicy = BufferPolicy.RELAXED;
  public int bufferProfile;
  public Runnable bufferRunnable;
  public boolean buffering;
  public long bufferingDurationMs;
  public boolean bufferingReported;
  public boolean bufferingStarted;
  public int bytesReceived;
  public int bytesReceivedBase;
  public boolean catchupActive;
  public long catchupChangedMs;
  public HealthCheckTask healthCheckTask;
  public boolean catchupDisabled;
  public boolean catchupEnabled;
  public Runnable catchupRunnable;
  public long catchupSequence;
  public float catchupSpeed;
  public boolean cleanupDone;
  public ClockSync clock;
  public ClockSync clockSync;
  public boolean closing;
  public int codecErrorCount;
  public boolean codecFallbackEnabled;
  public boolean codecLowLatency;
  public String codecName;
  public boolean codecProfileConfigured;
  public int codecProfileMode;
  public AtomicLong commandCounter = new AtomicLong();
  public long commandPositionMs;
  public CompletionCheckTask completionCheckTask;
  public long completionGeneration;
  public boolean completionPending;
  public long configuredOutputGeneration;
  public boolean continuityReuseAllowed;
  public long currentGeneration;
  public Object currentKey;
  public String currentLabel;
  public MediaSource2 currentMedia;
  public MediaType currentMediaType;
  public long currentSessionId;
  public LoadSlot currentSlot;
  public Object currentSource;
  public String currentUri;
  public String decodableAccessUnitType;
  public boolean decodableHasPps;
  public boolean decodableHasSps;
  public int decodableNalUnitType;
  public int decodableRtpSequence;
  public long decodableRtpTimestamp;
  public int decodableTrackId;
  public int decoderFallbackAttempts;
  public boolean decoderFallbackConfigured;
  public String decoderFallbackReason;
  public int decoderInputCount;
  public String decoderInputMappingStatus;
  public int decoderInputRingIndex;
  public long[] decoderInputRtpTimestamps = new long[64];
  public long[] decoderInputTimes = new long[64];
  public ConcurrentHashMap<Long, AudioStatsCollector> decoderStats = new ConcurrentHashMap<>();
  public AtomicLong dispatchGeneration = new AtomicLong();
  public boolean drmReady;
  public int droppedPacketBase;
  public int droppedPacketCount;
  public int duplicatePacketBase;
  public int duplicatePacketCount;
  public boolean ended;
  public boolean endedReported;
  public ExoPlayer exoPlayer;
  public long expectedPacketBase;
  public long expectedPacketCount;
  public int expectedSequence;
  public boolean expectsVideo;
  public int externalIdrRequestCount;
  public long extractorStallMs;
  public boolean failed;
  public long failureAtMs;
  public String failureDetail;
  public String failureReason;
  public boolean failureReported;
  public long failureSinceMs;
  public String fallbackFrom;
  public long fallbackMs;
  public String fallbackReason;
  public String fallbackTo;
  public boolean fastPathPending;
  public boolean fastPathStarted;
  public long fastPollUntilMs;
  public String feedbackDetail;
  public int feedbackFailedCount;
  public String feedbackReason;
  public int feedbackRequestedCount;
  public int feedbackSentCount;
  public int feedbackThrottledCount;
  public int feedbackTrackId;
  public String feedbackTransport;
  public String feedbackType;
  public long firSentCount;
  public int firstDecodableCount;
  public long firstDecodableLatencyMs;
  public long firstDecodableMarker;
  public long firstDecodableMs;
  public boolean firstDecodableSeen;
  public int firstDecodableTrackId;
  public boolean firstFrameNotified;
  public long firstFrameRealtimeMs;
  public boolean firstFrameRendered;
  public long firstFrameRenderedMs;
  public boolean firstFrameReported;
  public boolean firstFrameSignaled;
  public Runnable firstFrameTimeout;
  public long firstPacketArrivalMs;
  public int firstPacketRebuildCount;
  public boolean firstPacketRebuilt;
  public boolean firstPacketSeen;
  public Runnable firstPacketTimeout;
  public boolean firstPlaying;
  public long firstRenderMs;
  public boolean forceRebuild;
  public boolean forceTcp;
  public ArrayDeque<Object> frameBuffer = new ArrayDeque<>();
  public int frameDelayIndex;
  public int frameDelaySum;
  public long[] frameDelays = new long[32];
  public int frameMetadataConfig;
  public boolean frameMetadataEnabled;
  public Object frameMetadataListener;
  public boolean frameRendered;
  public int framesDropped;
  public long gapEventBase;
  public long gapEventCount;
  public AtomicLong generationCounter = new AtomicLong();
  public Handler handler;
  public boolean hls;
  public boolean httpMpegTs;
  public long idrRecoveredCount;
  public int idrRequestCount;
  public int idrRetryCount;
  public int idrRetrySinceMs;
  public boolean inTerminalState;
  public boolean inputFlowing;
  public long interArrivalMaxMs;
  public boolean isPlaying;
  public boolean isRtsp;
  public SlotSequencer itemTracker;
  public boolean keyFrameRequested;
  public long lastAccessUnitAssembledMs;
  public long lastAccessUnitRtpTimestamp;
  public long lastAccessUnitSampleTimeUs;
  public long lastAudioDataMs;
  public long lastDecoderInputMs;
  public long lastDecoderInputRtpTimestamp;
  public int lastDequeuedSequence;
  public String lastErrorCode;
  public long lastFirstDecodableMs;
  public int lastGapActualSequence;
  public int lastGapExpectedSequence;
  public long lastGeneration;
  public boolean lastIsPlaying;
  public long lastMediaDataMs;
  public int lastNackPid;
  public int lastNackRecoveredPacketCount;
  public long lastNackRecoveryMs;
  public long lastPacketMs;
  public boolean lastPlayWhenReady;
  public int lastPlaybackState;
  public long lastPositionMs;
  public Object lastQueueStats;
  public int lastQueuedSequence;
  public long lastRecoveryActionMs;
  public long lastRecoveryEventMs;
  public long lastRenderMs;
  public PlaybackRequest lastRequest;
  public int lastRtpSequence;
  public long lastRtpTimestamp;
  public long lastSlowStartupItemId;
  public long lastStableCheck;
  public long lastStateSampleMs;
  public String lastUri;
  public boolean lastUriRetried;
  public long lastVideoDataMs;
  public long latePacketBase;
  public long latePacketCount;
  public boolean latePacketGraceEnabled;
  public boolean latePacketGraceUsed;
  public int latencyMode;
  public long latestPacketArrivalMs;
  public long listenerGeneration;
  public LoadSlot listenerSlot;
  public ClockSync liveCatchup;
  public int liveControlIdrCount;
  public boolean liveMode;
  public int livePlaybackMode;
  public boolean liveSource;
  public boolean liveStream;
  public boolean liveSystemAudioEnabled;
  public LiveTransportPlan liveTransportPlan;
  public int liveTransportStrategy;
  public SlotSequencer loadQueue;
  public SlotSequencer loadSlots;
  public LoadTracker loadTracker;
  public boolean loading;
  public Object lock = new Object();
  public boolean lowLatencyApplied;
  public String lowLatencyCodec;
  public boolean lowLatencyFallbackDone;
  public boolean lowLatencyProfile;
  public int maxDroppedUntilIdr;
  public int maxGapSize;
  public int maxQueueDepth;
  public long maxUnderrunGapMs;
  public long mediaClockBaseUs;
  public MediaClockLagTracker mediaClockLag;
  public long mediaClockLagPeakMs;
  public long mediaClockLagUpdatedMs;
  public long mediaClockLastUpdateMs;
  public boolean mediaClockPaused;
  public long mediaClockPositionUs;
  public float mediaClockRate;
  public boolean mediaClockReady;
  public boolean mediaClockRebased;
  public long mediaClockSamples;
  public int mediaClockStallCount;
  public ClockSync mediaClockSync;
  public long mediaClockTargetUs;
  public boolean mediaClockTracking;
  public PlayerFactory mediaItemFactory;
  public long mediaPeriodAheadMs;
  public boolean mediaPeriodGateEnabled;
  public long mediaPeriodRecoveryGeneration;
  public boolean mediaPeriodRecoveryPending;
  public Object mediaSource;
  public long mediaSourceGeneration;
  public MediaType mediaType;
  public boolean metadataReady;
  public long missingPacketBase;
  public long missingPacketCount;
  public ClockSync monitor;
  public AtomicBoolean monitoring = new AtomicBoolean();
  public long nackExpiredBase;
  public long nackExpiredCount;
  public long nackPacketBase;
  public long nackPacketCount;
  public long nackRecoveredBase;
  public long nackRecoveredCount;
  public long nackRequestBase;
  public long nackRequestCount;
  public long nackRetryBase;
  public long nackRetryCount;
  public long nackTooLargeBase;
  public long nackTooLargeCount;
  public boolean noPacketRebuildActive;
  public PlaybackPosition operationGuard;
  public Surface optionsSurface;
  public long outputGeneration;
  public long packetCount;
  public long packetDropCount;
  public long packetsReceived;
  public long packetsReceivedBase;
  public boolean paused;
  public Runnable pendingCatchupTask;
  public Object pendingKey;
  public PlaybackRequest pendingRequest;
  public long pendingSeekMs = -1L;
  public boolean pendingStart;
  public final java.util.Set pendingTasks = java.util.Collections.synchronizedSet(new java.util.HashSet());
  public long playStartMs;
  public boolean playWhenReady;
  public boolean playbackFailed;
  public PlaybackOptions playbackOptions;
  public PlaybackPosition playbackPosition;
  public float playbackSpeed = 1f;
  public int playbackState = 1;
  public HandlerThread playbackThread;
  public ExoPlayer player;
  public long playerGeneration;
  public Object playerListener;
  public boolean playing;
  public long pliSentCount;
  public int pollBudget;
  public boolean pollFirstPlayingSuppressed;
  public Runnable pollRunnable;
  public Runnable positionTask;
  public AtomicLong prepareCounter = new AtomicLong();
  public BufferPolicy preparedBufferPolicy;
  public LoadSlot preparedItem;
  public PlaybackRequest preparedRequest;
  public Object preparedSource;
  public Runnable progressRunnable;
  public boolean promoted;
  public int protocol;
  public int queueDepth;
  public long queueResetCount;
  public boolean ready;
  public boolean readyReported;
  public boolean rebuildAllowed;
  public int rebuildCount;
  public int rebuildFailureCount;
  public DeferredAction rebuildGateCheck;
  public long rebuildGateCheckGeneration;
  public boolean rebuildGateCheckScheduled;
  public boolean rebuildGateClosed;
  public boolean rebuildGateReleased;
  public long rebuildGateSequence;
  public long rebuildGateSourceGeneration;
  public long rebuildGateToken;
  public boolean rebuildPending;
  public long receivedPacketBase;
  public long receivedPacketCount;
  public int recoveredCount;
  public int recoveredFrameCount;
  public long recoveredSinceMs;
  public boolean recovering;
  public boolean recoveryArmed;
  public boolean recoveryAttempted;
  public ClockSync recoveryClock;
  public String recoveryDetail;
  public long recoveryGeneration;
  public ClockSync recoveryHandler;
  public boolean recoveryInProgress;
  public String recoveryKind;
  public boolean recoveryPending;
  public ClockSync recoveryPolicy;
  public long recoveryPositionMs;
  public String recoveryReason = "";
  public Runnable recoveryRunnable;
  public long recoveryStartedAtMs;
  public String recoveryState = "";
  public Runnable recoveryTask;
  public AtomicBoolean refreshPending = new AtomicBoolean();
  public boolean released;
  public boolean renderConfirmed;
  public long renderDelayMs;
  public boolean renderFlag;
  public int renderGapMaxMs;
  public int renderIntervalIndex;
  public int renderIntervalSum;
  public long[] renderIntervals = new long[32];
  public long[] renderLatencies = new long[32];
  public int renderLatencyIndex;
  public int renderLatencyMaxMs;
  public int renderLatencyMs;
  public int renderLatencySum;
  public long renderMarkMs;
  public long renderSourceGeneration;
  public boolean renderStable;
  public Surface renderSurface;
  public boolean renderedFirstFrame;
  public int renderedRtpTimestamp;
  public boolean replayPending;
  /** Builds the request a rebuild prepares (app/task2/DispatchTask): see {@link #rebuildRequest}. */
  public final RequestFactory requestFactory = new RequestFactory() {
    @Override
    public PlaybackRequest create(long positionMs, Object options) {
      return rebuildRequest(positionMs);
    }
  };
  public Object requestOptions;
  public boolean resumeRequested;
  public SessionConfig2 retainedStats;
  public int retries;
  public int retryCount;
  public long[] rtpTimestampRing = new long[64];
  public boolean rtsp;
  public boolean rtspActive;
  public Object rtspSource;
  public long rtspStartMs;
  public boolean rtspStatsActive;
  public String rtspUri;
  public AtomicBoolean running = new AtomicBoolean();
  public String sampleMappingStatus;
  public long sampleQueueAheadMs;
  public int sampleReadCount;
  public int sampleRingIndex;
  public long[] sampleTimeRing = new long[64];
  public boolean seekInProgress;
  public long seekPositionMs;
  public long seekToken;
  public RtcpSenderReportStats senderReportStats;
  public int sequenceGap;
  public SessionConfig2 sessionConfig;
  public int sessionDescribeMs;
  public String sessionDetail;
  public long sessionDetailDelayMs;
  public long sessionGeneration;
  public long sessionId;
  public int sessionRebuildCount;
  public StageTracker sessionReporter;
  public int sessionSetupMs;
  public int sessionStartMs;
  public String sessionState;
  public int setupDelayMs;
  public SlotSequencer slotRegistry;
  public SlotSequencer slotSequencer;
  public SlotSequencer slots;
  public ClockSync sourceClockSync;
  public int sourceKind;
  public int sourceMode;
  public Object sourceOptions;
  public boolean sourcePrepared;
  public boolean sourceReady;
  public boolean splitAudio;
  public boolean splitAudioActive;
  public SplitAudioPlayer splitAudioPlayer;
  public long splitAudioStartMs;
  public Runnable splitAudioSupervisor;
  public int stableCheckCount;
  public long stableSourceGeneration;
  public long stableStart;
  public boolean stableWatch;
  public StageTracker stageTimeline;
  public StageTracker stageTracker;
  public Runnable stallCheckTask;
  public boolean stallRecovering;
  public boolean stallReported;
  public boolean stallRetried;
  public boolean stalled;
  public long startPositionMs;
  public boolean started;
  public BufferPolicy startupBufferPolicy;
  public boolean startupComplete;
  public long startupStartedAt;
  public boolean startupTimedOut;
  public Object stateLock = new Object();
  public Coordinator statePoller;
  public ClockSync statsHandler;
  public boolean statsPrimed;
  public boolean statsRetained;
  public StageTracker statsTracker;
  public boolean stopPending;
  public boolean stopRequested;
  public long suppressedRecoveryCount;
  public Surface surface;
  public boolean suspended;
  public long syncBaselineDriftMs;
  public ClockSync syncClock;
  public int syncTickCount;
  public boolean tcpTransport;
  public boolean textReady;
  public PlaybackTiming timing = PlaybackTiming.EMPTY;
  public int transportFallbackCount;
  public int transportKind;
  public String transportMode;
  public CastReceiverSupport transportMonitor;
  public boolean transportReady;
  public Runnable transportReadyTimeout;
  public boolean transportResetPending;
  public int transportState;
  public boolean trustedSelfLowLatencySession;
  public int udpStallCount;
  public long udpStallWindowStartMs;
  public String uri = "";
  public String videoCodecName;
  public VideoFormat videoFormat;
  public boolean videoFrameReady;
  public boolean videoPresenting;
  public boolean videoReady;
  public boolean videoRendered;
  public VideoFormat videoSize;
  public boolean videoSizeChangePending;
  public String videoSizeChangeReason;
  public boolean videoSizeReported;
  public float volume = 1f;
  public int waitIdrStartedCount;
  public int waitIdrTimeoutCount;
  public long waitingForIdrMs;
  public boolean wantsPlay;
  public boolean wasPlaying;

  /** Builds the player's handler thread, its command mailbox and the helpers that act on it. */
  public LegacyExoPlayer(Context context) {
    this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    this.playbackThread = new HandlerThread("LegacyExoPlayer");
    this.playbackThread.start();
    this.handler = new Handler(this.playbackThread.getLooper());
    this.host = new PlayerHolder(this);
    this.mailbox = new LegacyCommandMailbox(this.host);
    this.clockSync = new ClockSync(this);
    this.clock = this.clockSync;
    this.mediaClockSync = this.clockSync;
    this.recoveryHandler = this.clockSync;
    this.statsHandler = this.clockSync;
    this.syncClock = this.clockSync;
    this.recoveryClock = this.clockSync;
    this.sourceClockSync = this.clockSync;
    this.liveCatchup = this.clockSync;
    this.monitor = this.clockSync;
    this.recoveryPolicy = this.clockSync;
    this.slotSequencer = new SlotSequencer();
    this.slots = this.slotSequencer;
    this.loadSlots = this.slotSequencer;
    this.loadQueue = this.slotSequencer;
    this.slotRegistry = this.slotSequencer;
    this.itemTracker = this.slotSequencer;
    this.mediaItemFactory = new PlayerFactory(this.appContext, this.clockSync);
    this.splitAudioPlayer = new SplitAudioPlayer(this.appContext, this.clockSync);
    this.statePoller = new Coordinator(this, 0);
    this.pollRunnable = this.statePoller;
    this.positionTask = this.statePoller;
    this.progressRunnable = this.statePoller;
    this.bufferCheckTask = new Coordinator(this, 1);
    this.stallCheckTask = this.bufferCheckTask;
    this.bufferRunnable = this.bufferCheckTask;
    this.recoveryRunnable = new Coordinator(this, 2);
    this.recoveryTask = this.recoveryRunnable;
    this.catchupRunnable = this.recoveryRunnable;
    this.splitAudioSupervisor = new Coordinator(this, 3);
    this.videoSizeTask = new Coordinator(this, 4);
    this.firstPacketTimeout = new Coordinator(this, 5);
    this.transportReadyTimeout = new Coordinator(this, 6);
    this.firstFrameTimeout = new Coordinator(this, 7);
    this.pollTask = this.statePoller;
    this.catchupClock = this.clockSync;
    this.stageTracker = new StageTracker(this);
    this.stageTimeline = this.stageTracker;
    this.statsTracker = this.stageTracker;
    this.startupTracker = this.stageTracker;
    this.sessionReporter = this.stageTracker;
    this.transportMonitor = new CastReceiverSupport((Object) this.host);
    this.loadTracker = new LoadTracker();
    this.mediaClockLag = new MediaClockLagTracker();
    this.senderReportStats = new RtcpSenderReportStats();
  }

  // ---- logging -------------------------------------------------------------------------------

  public void log(String message) {
    Log.i(TAG, message);
  }

  public void logMessage(String message) {
    log(message);
  }

  public void logMessage(LoadSlot slot, String message) {
    logSlot(slot, message);
  }

  public void logDebug(String message) {
    Log.d(TAG, message);
  }

  public void logEvent(String message) {
    log(message);
  }

  public void logSlot(LoadSlot slot, String message) {
    log("[slot " + (slot == null ? 0L : slot.id) + "] " + message);
  }

  public void logForSlot(LoadSlot slot, String message) {
    logSlot(slot, message);
  }

  public void logLoad(LoadSlot slot, String message) {
    logSlot(slot, message);
  }

  /** One line per kind of RTSP event every two seconds at most. */
  public boolean shouldLogFeedback(long nowMs) {
    return passLogWindow(0, nowMs);
  }

  public boolean shouldLogIdrRequest(long nowMs) {
    return passLogWindow(1, nowMs);
  }

  public boolean shouldLogPacketEvent(long nowMs) {
    return passLogWindow(2, nowMs);
  }

  public boolean shouldLogRecovery(long nowMs) {
    return passLogWindow(3, nowMs);
  }

  private synchronized boolean passLogWindow(int kind, long nowMs) {
    if (lastLogMs[kind] != 0L && nowMs - lastLogMs[kind] < LOG_WINDOW_MS) {
      return false;
    }
    lastLogMs[kind] = nowMs;
    return true;
  }

  /** Player.STATE_* names (1 idle, 2 buffering, 3 ready, 4 ended). */
  public static String playbackStateName(int state) {
    switch (state) {
      case 1: return "IDLE";
      case 2: return "BUFFERING";
      case 3: return "READY";
      case 4: return "ENDED";
      default: return "UNKNOWN(" + state + ")";
    }
  }

  public static String stateName(int state) {
    return playbackStateName(state);
  }

  // ---- PlayerAdapter ---------------------------------------------------------------------------

  @Override
  public void loadMedia(PlaybackRequest playbackRequest, Surface surface, long timeUs, long generation,
      PlaybackPosition listener, PlaybackOptions options) {
    prepare(playbackRequest, surface, timeUs, false, listener, options);
  }

  @Override
  public void loadMediaWithAnalytics(PlaybackRequest playbackRequest, Surface surface, long timeUs,
      long generation, MatchCondition matchCondition) {
    this.analyticsCondition = matchCondition;
    prepare(playbackRequest, surface, timeUs, false, this.playbackPosition, this.playbackOptions);
  }

  @Override
  public void startRender(PlaybackRequest playbackRequest, Surface surface, long positionUs) {
    prepare(playbackRequest, surface, positionUs, true, this.playbackPosition, this.playbackOptions);
  }

  @Override
  public void renderFrame(PlaybackRequest playbackRequest, Surface surface, long positionUs, PlaybackPosition position) {
    prepare(playbackRequest, surface, positionUs, false, position, this.playbackOptions);
  }

  @Override
  public void setMediaSource(MediaSource2 mediaSource, Surface surface, long startPositionMs, long playbackId) {
    PlaybackRequest request = PlaybackRequest.fromSource(mediaSource).withWindow(startPositionMs, playbackId);
    prepare(request, surface, startPositionMs, this.wantsPlay, this.playbackPosition, this.playbackOptions);
  }

  /** Opens a new load slot and posts its prepare on the player thread. */
  public LoadSlot prepare(PlaybackRequest request, Surface surface, long positionMs, boolean playWhenReady,
      PlaybackPosition position, PlaybackOptions options) {
    LoadSlot slot = slotSequencer.createSlot(request == null ? 0L : request.windowEndMs);
    if (slot == null) {
      return null;
    }
    slotSequencer.tryStart(slot);
    this.pendingRequest = request;
    this.wantsPlay = playWhenReady;
    MediaSource2 media = request == null || request.source == null ? null : request.source.source;
    this.currentMedia = media;
    this.currentSlot = slot;
    this.uri = media == null ? "" : media.uri;
    this.rtsp = this.uri != null && this.uri.toLowerCase(Locale.ROOT).startsWith("rtsp://");
    this.isRtsp = this.rtsp;
    this.mediaType = media == null ? MediaType.UNKNOWN : media.type;
    CodecFactory readyGate = CodecFactory.create(slotSequencer, position);
    PrepareTask task = new PrepareTask(this, readyGate, slot, position, options, media, surface, positionMs,
        request == null ? 0L : request.windowStartMs, request, playWhenReady);
    handler.post(task);
    return slot;
  }

  @Override
  public void play() {
    setPlayWhenReady(true);
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    this.wantsPlay = playWhenReady;
    sendCommand(playWhenReady ? "play" : "pause", playWhenReady ? 5 : 6, null);
  }

  @Override
  public void stop() {
    this.wantsPlay = false;
    sendCommand("stop", 8, null);
  }

  @Override
  public void release() {
    if (released) {
      return;
    }
    this.wantsPlay = false;
    this.released = true;
    handler.post(new Runnable() {
      @Override
      public void run() {
        releasePlayerInstance();
        playbackThread.quitSafely();
        ReleaseCallback2 callback;
        synchronized (lock) {
          releaseFinished = true;
          callback = releaseCallback;
        }
        if (callback != null) {
          callback.onReleased();
        }
      }
    });
  }

  @Override
  public void seekTo(long startPositionMs, long endPositionMs, long seekMode) {
    seekWithCallback(startPositionMs, 0L, this.playbackPosition);
  }

  @Override
  public void seekWithCallback(long seekPositionMs, long seekId, PlaybackPosition position) {
    final long positionMs = Math.max(0L, seekPositionMs);
    synchronized (lock) {
      this.pendingSeekMs = positionMs;
      this.playbackPosition = position;
    }
    handler.post(new Runnable() {
      @Override
      public void run() {
        dispatchSeek();
      }
    });
  }

  @Override
  public JsonParser scheduleSeek(long startPositionMs, long endPositionMs, int repeatCount) {
    seekTo(startPositionMs, endPositionMs, repeatCount);
    return null;
  }

  @Override
  public void setPosition(long playWhenReady, long timeUs) {
    seekWithCallback(playWhenReady, timeUs, this.playbackPosition);
  }

  @Override
  public void setPlaybackSpeed(float speed) {
    handler.post(new PlayerParamCommand(this, speed, 0));
  }

  @Override
  public void setSpeedWithListener(float limit, PlaybackPosition position) {
    this.playbackPosition = position;
    setPlaybackSpeed(limit);
  }

  @Override
  public void setVolume(float volume) {
    handler.post(new PlayerParamCommand(this, volume, 1));
  }

  @Override
  public void setSurface(Surface surface) {
    handler.post(new DispatchTask(this, surface, 17));
  }

  @Override
  public void setSurfaceSize(Surface surface, int width, int height) {
    this.viewportWidth = width;
    this.viewportHeight = height;
    if (surface != this.surface) {
      setSurface(surface);
    }
  }

  @Override
  public void setViewportSize(int width, int height) {
    this.viewportWidth = width;
    this.viewportHeight = height;
  }

  @Override
  public void setLooping(boolean looping) {
    setRepeatMode(looping ? 2 : 0);
  }

  @Override
  public void setRepeatMode(int repeatCount) {
    this.repeatMode = repeatCount;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (exoPlayer != null) {
          exoPlayer.setRepeatMode(repeatCount);
        }
      }
    });
  }

  @Override
  public void setAudioSessionId(int audioSessionId) {
    this.audioSessionId = audioSessionId;
  }

  @Override
  public void setHardwareRendering(boolean enabled) {
    this.codecFallbackEnabled = !enabled;
  }

  @Override
  /**
   * The live tuning the receiver hands on (CastReceiver.updateTelemetry: target, min and max delay
   * in ms, enabled). The legacy player keeps its own catch-up, so the target is only recorded
   * (-1 while disabled) and playback is left alone.
   */
  public void setBufferedRange(long targetDelayMs, long minDelayMs, long maxDelayMs, boolean enabled) {
    this.liveTuningTargetMs = enabled ? targetDelayMs : -1L;
  }

  @Override
  public void sendMetadata(long playWhenReady, StaleCheck sessionRef) {
    this.metadataRef = sessionRef;
  }

  @Override
  public void setAnalyticsListener(MatchCondition matchCondition) {
    if (matchCondition != null && matchCondition.isReady()) {
      stop();
    }
  }

  @Override
  public void setErrorListener(SessionHandle errorListener) {
    this.activeSession = errorListener;
  }

  @Override
  public void setPlaybackListener(BufferPolicy playbackListener) {
    if (playbackListener != null) {
      this.bufferPolicy = playbackListener;
    }
  }

  @Override
  public void setRenderListener(LiveTransportPlan playbackListener) {
    this.liveTransportPlan = playbackListener;
  }

  @Override
  public void setReleaseCallback(ReleaseCallback2 releaseCallback) {
    // As SystemPlayer's: releases the player; the release reports to the callback once it ran.
    boolean finished;
    synchronized (lock) {
      this.releaseCallback = releaseCallback;
      finished = releaseFinished;
    }
    if (!released) {
      release();
    } else if (finished && releaseCallback != null) {
      releaseCallback.onReleased();
    }
  }

  @Override
  public void addPositionListener(PlaybackPosition playbackPosition) {
    if (playbackPosition != null && playbackPosition.isReady()) {
      setPlayWhenReady(false);
    }
  }

  @Override
  public void removeListener(PlaybackPosition playbackPosition) {
    CastHelpers.playIfAllowed(this, playbackPosition);
  }

  @Override
  public ErrorInfo2 getErrorInfo(PlaybackRequest playbackRequest) {
    return this.lastErrorInfo;
  }

  @Override
  public TimeWindow getErrorState() {
    return this.errorWindow;
  }

  @Override
  public long getBufferedPosition() {
    return exoPlayer == null ? 0L : exoPlayer.getBufferedPosition();
  }

  @Override
  public long getCurrentPosition() {
    if (exoPlayer == null) {
      return Math.max(0L, lastPositionMs);
    }
    return lastPositionMs = exoPlayer.getCurrentPosition();
  }

  @Override
  public long getDuration() {
    return exoPlayer == null ? 0L : Math.max(0L, exoPlayer.getDuration());
  }

  @Override
  public PlaybackTiming getMediaStatus() {
    return CastHelpers.createPlaybackSnapshot(this);
  }

  @Override
  public CapabilityConfig getPlaybackInfo() {
    return this.playbackInfo;
  }

  /**
   * The adapter's route kind (PlaybackSession keeps it as adapterKind): 3, LEGACY_EXO. The
   * ExoPlayer state is the playbackState field.
   */
  @Override
  public int getPlaybackState() {
    return 3;
  }

  @Override
  public PlaybackWindow getSeekRange() {
    return this.seekRange;
  }

  @Override
  public SessionConfig2 getTrackSelection() {
    // After a stop the last session's stats stay readable (PlayerCommandTask retains them).
    synchronized (statsLock) {
      if (!rtsp && statsRetained && retainedStats != null) {
        return retainedStats;
      }
    }
    return buildSessionConfig();
  }

  @Override
  public int getTrackIndex(int trackIndex) {
    return trackIndex;
  }

  @Override
  public boolean isLoading() {
    return this.loading;
  }

  @Override
  public boolean isPlaying() {
    return this.playing;
  }

  @Override
  public boolean isReady() {
    return this.playbackState == 3;
  }

  // ---- commands on the player thread ---------------------------------------------------------

  /** Queues a named player command for the player thread. */
  public void sendCommand(String method, int state, Object unused) {
    // With nothing prepared or preparing (before the first load, after a stop) a command has no
    // source to act on: the session's options and its second stop at the grace end are dropped.
    if (mediaSource == null && pendingRequest == null) {
      log("exo command dropped method=" + method + " reason=no-media");
      return;
    }
    dispatchGeneration.incrementAndGet();
    handler.post(new PlayerCommandTask(this, method, state));
  }

  public void dispatchCommand(String method, int state, Object unused) {
    sendCommand(method, state, unused);
  }

  public void runCommand(String method, int state, PlaybackPosition position) {
    if (position != null) {
      this.playbackPosition = position;
    }
    sendCommand(method, state, null);
  }

  public void applySpeed(float speed, PlaybackPosition position) {
    setSpeedWithListener(speed, position);
  }

  public void dispatchSeek() {
    long positionMs;
    synchronized (lock) {
      positionMs = pendingSeekMs;
      pendingSeekMs = -1L;
    }
    if (positionMs < 0L || exoPlayer == null) {
      return;
    }
    seekInProgress = true;
    exoPlayer.seekTo(positionMs);
    lastPositionMs = positionMs;
    seekInProgress = false;
  }

  public boolean isActive() {
    return !released && exoPlayer != null;
  }

  public boolean hasRtspSource() {
    return rtsp && rtspSource != null;
  }

  public boolean isTracking(LoadSlot slot) {
    return slotSequencer.isCurrent(slot);
  }

  public AudioStatsCollector statsFor(LoadSlot slot) {
    if (slot == null) {
      return null;
    }
    AudioStatsCollector stats = decoderStats.get(slot.id);
    if (stats == null) {
      stats = new AudioStatsCollector(slot.id);
      decoderStats.put(slot.id, stats);
    }
    return stats;
  }

  /** Volume as heard: zero while muted for a live session with its own system audio. */
  public float effectiveVolume() {
    return liveSystemAudioEnabled ? 0f : Math.max(0f, Math.min(1f, volume));
  }

  /** Applies the effective volume to the player; false when there is none to apply it to. */
  public boolean applyVolume() {
    ExoPlayer target = exoPlayer;
    if (target == null) {
      return false;
    }
    target.setVolume(effectiveVolume());
    return true;
  }

  public void applyPlayState(int state) {
    changeState(currentSlot, state);
    publishState();
  }

  public void notifyState(int state) {
    applyPlayState(state);
  }

  public void reportState(int state) {
    applyPlayState(state);
  }

  /** Reports the playback state to the session's listener for the current load. */
  public void publishState() {
    SessionHandle listener = this.activeSession;
    LoadSlot slot = this.currentSlot;
    if (listener != null && slot != null) {
      handler.post(new CallbackTask(this, listener, slot, playbackStateName(this.playbackState), 1));
    }
  }

  public void notifyStateUpdated() {
    publishState();
  }

  /** Reports a receiver play state (4 buffering, 5 playing, 6 paused, 9 ended ...) for a ready load. */
  public void changeState(LoadSlot slot, int state) {
    if (slot == null || !slotSequencer.isCurrent(slot)) {
      return;
    }
    this.reportedState = state;
    SessionHandle listener = this.activeSession;
    if (listener != null) {
      listener.reportCode(state, slot.timeUs);
    }
  }

  /** A state equal to the one reported last for this load is not reported again. */
  public boolean isStateIgnored(LoadSlot slot, int playbackState) {
    return slot == null || !slotSequencer.isReady(slot) || failed || playbackState == lastHandledState && slot.id == lastHandledSlotId;
  }

  /** Takes the player's flags after a listener callback; the state itself is stored by the caller. */
  public void refreshState() {
    if (exoPlayer != null) {
      this.playWhenReady = exoPlayer.getPlayWhenReady();
      this.isPlaying = exoPlayer.isPlaying();
    }
    this.playing = this.isPlaying;
  }

  /** The state poll's sample: true when a listener callback already handled this state. */
  public boolean handlePlaybackState(LoadSlot slot, int state) {
    if (slot == null || state == 0) {
      return false;
    }
    boolean handled = state == lastHandledState && slot.id == lastHandledSlotId;
    if (!handled && state == 4 && !ended) {
      ended = true;
      changeState(slot, 9);
      return true;
    }
    return handled;
  }

  public void clearStallTimer() {
    handler.removeCallbacks(stallCheckTask);
    this.stalled = false;
  }

  public void markSlotEvent(LoadSlot slot, String event) {
    logSlot(slot, event);
    this.lastSlotEvent = event;
  }

  public void logForItem(LoadSlot slot, String message) {
    logSlot(slot, message);
  }

  /**
   * First rendered frame of a ready load, with the time kept for the health checks; the session hears of it once per
   * surface (a surface change, DispatchTask 17, clears firstFrameNotified).
   */
  public void onFirstFrame(LoadSlot slot, String source) {
    long now = SystemClock.elapsedRealtime();
    synchronized (lock) {
      this.lastRenderMs = now;
    }
    if (slot == null) {
      return;
    }
    if (!firstFrameRendered) {
      this.firstFrameRendered = true;
      this.firstFrameRenderedMs = now;
      this.renderedFirstFrame = true;
      this.firstFrameRealtimeMs = now;
      setLoadState(slot, 9);
      logSlot(slot, "exo first-frame source=" + source);
      handler.removeCallbacks(firstFrameTimeout);
    }
    SessionHandle listener = this.activeSession;
    if (listener != null && !firstFrameNotified) {
      this.firstFrameNotified = true;
      this.firstFrameReported = true;
      handler.post(new CallbackTask(this, listener, slot, source, 0));
    }
  }

  public void onVideoSize(LoadSlot slot, VideoFormat format, String reason) {
    updateVideoSize(slot, format, reason, false);
  }

  /**
   * A known size replaces the stored one; an unknown size with force re-reads the player's size.
   * Changes are reported to the listener through the state update.
   */
  public void updateVideoSize(LoadSlot slot, VideoFormat format, String reason, boolean force) {
    VideoFormat next = format;
    if ((next == null || !next.hasVideoSize()) && force && exoPlayer != null) {
      next = LegacyPlayerUtils.readVideoFormat(LegacyPlayerUtils.invokeNoArgMethod(exoPlayer, "getVideoSize"));
    }
    if (next == null || !next.hasVideoSize()) {
      return;
    }
    VideoFormat previous = this.videoSize;
    this.videoSize = next;
    this.videoFormat = next;
    if (previous == null || previous.width != next.width || previous.height != next.height || force) {
      this.videoSizeReported = true;
      logSlot(slot, "exo video-size " + next.width + "x" + next.height + " reason=" + reason);
      if (slot != null) {
        setLoadState(slot, 7);
      }
      notifyStateUpdated();
    }
  }

  public void reportLoad(LoadSlot slot, String event, Object loadEventInfo, Object mediaLoadData, Throwable error,
      boolean cancelled) {
    if (slot == null || !slotSequencer.isCurrent(slot)) {
      return;
    }
    long now = SystemClock.elapsedRealtime();
    this.lastMediaDataMs = now;
    int trackType = LegacyPlayerUtils.readIntField(-1, mediaLoadData, "trackType");
    if (trackType == 2) {
      this.lastVideoDataMs = now;
    } else if (trackType == 1) {
      this.lastAudioDataMs = now;
    }
    if (error != null) {
      logSlot(slot, "exo load " + event + " cancelled=" + cancelled + " error=" + LegacyPlayerUtils.describeError(error));
    }
  }

  /** Network and RTSP source errors while an RTSP rebuild is still possible are recovered, not reported. */
  public boolean isRecoverableError(Throwable error) {
    return rtsp && !recoveryAttempted && error != null && !(error instanceof IllegalStateException);
  }

  public void onError(LoadSlot slot, PlaybackError error) {
    logSlot(slot, "exo error " + error);
    failPlayback(error);
  }

  /** Ends playback with an error: supervision stops and the listener hears of it once per load. */
  public void failPlayback(PlaybackError error) {
    if (failed) {
      return;
    }
    this.failed = true;
    this.playbackFailed = true;
    cancelPending();
    reportError(error);
  }

  public void reportError(PlaybackError error) {
    SessionHandle listener = this.activeSession;
    LoadSlot slot = this.currentSlot;
    this.lastError = error;
    if (listener != null) {
      listener.updateState(slot == null ? 0L : slot.timeUs, error);
    }
  }

  public void finishCompletion() {
    this.completionPending = false;
    this.completionGeneration = 0L;
    LoadSlot slot = slotSequencer.currentReady();
    if (slot != null) {
      this.ended = true;
      changeState(slot, 9);
    }
  }

  /** Records the item the player is about to prepare (the codec fallback rebuild). */
  public void setMediaItem(MediaSource2 media, long positionMs, LoadSlot slot) {
    this.currentMedia = media;
    this.uri = media == null || media.uri == null ? "" : media.uri;
    this.startPositionMs = Math.max(0L, positionMs);
    this.currentSlot = slot;
  }

  /** Prepares the request again on the given surface, keeping the current listener. */
  public void prepareWithSurface(PlaybackRequest request, Surface surface, boolean playWhenReady,
      PlaybackPosition position, boolean renderFlag, boolean force) {
    this.renderFlag = renderFlag;
    this.forceRebuild = force;
    prepare(request, surface, request == null ? 0L : request.windowStartMs, playWhenReady, position, playbackOptions);
  }

  /** The prepared item again (the pending one before preparation ends), from positionMs on. */
  public PlaybackRequest rebuildRequest(long positionMs) {
    PlaybackRequest current = preparedRequest != null ? preparedRequest : pendingRequest;
    return current == null ? null : current.withWindow(Math.max(0L, positionMs), current.windowEndMs);
  }

  /** Drops the player and prepares the request on a new one. */
  public void rebuildPlayer(PlaybackRequest request, Surface surface, boolean playWhenReady, PlaybackPosition position,
      Object sourceOptions, boolean force) {
    this.sourceOptions = sourceOptions;
    this.forceRebuild = true;
    prepareWithSurface(request, surface, playWhenReady, position, renderFlag, force);
  }

  /** Records a startup milestone of the load (ReceiverConstants.milestoneName numbers them). */
  public void setLoadState(LoadSlot slot, int stage) {
    if (slot != null && slotSequencer.isCurrent(slot)) {
      stageTracker.recordStage(slot.id, SystemClock.elapsedRealtime(), stage);
    }
  }

  public void onLoadSlotStage(LoadSlot slot, int stage) {
    setLoadState(slot, stage);
  }

  // ---- player instance -----------------------------------------------------------------------

  /** Builds the ExoPlayer on the player thread when there is none; true when one was made. */
  public boolean createPlayer() {
    if (exoPlayer != null) {
      return false;
    }
    BufferPolicy policy = bufferPolicy != null ? bufferPolicy : BufferPolicy.RELAXED;
    Object loadControl = mediaItemFactory.buildLoadControl(Math.max(policy.prefillMs, policy.lowWatermarkMs),
        Math.max(policy.maxBufferMs, policy.prefillMs), policy.prefillMs, Math.max(policy.prefillMs, policy.targetMs),
        policy.reserveMs);
    ExoPlayer built = new ExoPlayer.Builder(appContext).setLooper(handler.getLooper())
        .setLoadControl((LoadControl) loadControl).build();
    this.exoPlayer = built;
    this.player = built;
    this.playerGeneration++;
    this.configuredOutputGeneration = -1L;
    return true;
  }

  public void ensurePlayer(int transportMode, MediaType type, boolean legacyMp4Workaround) {
    configurePlayer(transportMode, type, legacyMp4Workaround);
  }

  public void configurePlayer(int transportMode, MediaType type, boolean legacyMp4Workaround) {
    if (exoPlayer != null && !isCompatibleConfig(this, type, transportMode, legacyMp4Workaround)) {
      releasePlayer();
    }
    createPlayer();
    this.liveTransportStrategy = transportMode;
    this.currentMediaType = type;
    this.legacyMp4Workaround = legacyMp4Workaround;
    this.codecProfileConfigured = true;
    attachListeners();
  }

  public static boolean isCompatibleConfig(LegacyExoPlayer player, MediaType type, int transportMode,
      boolean legacyMp4Workaround) {
    return player.exoPlayer != null && player.liveTransportStrategy == transportMode
        && player.legacyMp4Workaround == legacyMp4Workaround
        && (player.currentMediaType == null || player.currentMediaType == type);
  }

  public void attachListeners() {
    LoadSlot slot = slotSequencer.currentReady();
    if (slot != null) {
      clockSync.attachListeners(slot, mediaType);
    }
  }

  public void attachSurface(Surface surface) {
    attachSurface(surface, "surface");
  }

  public void attachSurface(Surface surface, String reason) {
    this.surface = surface;
    if (exoPlayer != null) {
      exoPlayer.setVideoSurface(surface);
      this.configuredOutputGeneration = this.outputGeneration;
      log("exo surface attached reason=" + reason);
    }
  }

  public void applySurface(final Surface surface, final String reason) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (LegacyExoPlayer.this.surface != surface) {
          outputGeneration++;
        }
        attachSurface(surface, reason);
      }
    });
  }

  public void detachSurface() {
    attachSurface(null, "detach");
  }

  public static void onSurfaceReplaced(LegacyExoPlayer player, String reason) {
    player.outputGeneration++;
    player.attachSurface(player.surface, reason);
  }

  public void releaseSurface() {
    detachSurface();
    this.surface = null;
  }

  /**
   * RTSP goes through CastReceiverSupport.configureRtspSource (transport strategy, feedback and
   * recovery policies of the player build); HLS and progressive HTTP use a data source that reports
   * its transfers to the transport monitor, and HTTP MPEG-TS reads with the TS extractor factory.
   */
  public Object buildMediaSource(Object mediaItem, boolean rtspTcp) {
    MediaItem item = (MediaItem) mediaItem;
    if (rtsp) {
      ByteBufferVideoRenderer built = new CastReceiverSupport((Object) clockSync).configureRtspSource(item,
          latencyMode, liveTransportStrategy, bufferPolicy, rtspTcp || forceTcp, true);
      this.transportKind = built.transportMode;
      this.tcpTransport = built.forceTcp;
      this.rtspSource = built.mediaSource;
      return built.mediaSource;
    }
    DefaultDataSource.Factory dataSource = new DefaultDataSource.Factory(appContext);
    Object transferListener = transportMonitor.transferListener;
    if (transferListener != null) {
      dataSource.setTransferListener((TransferListener) transferListener);
    }
    if (hls) {
      return new HlsMediaSource.Factory(dataSource).createMediaSource(item);
    }
    if (httpMpegTs) {
      ExtractorsFactory tsOnly = (ExtractorsFactory) Proxy.newProxyInstance(ExtractorsFactory.class.getClassLoader(),
          new Class[] {ExtractorsFactory.class}, new ExtractorsProxyHandler(2, null));
      return new ProgressiveMediaSource.Factory(dataSource, tsOnly).createMediaSource(item);
    }
    return new ProgressiveMediaSource.Factory(dataSource).createMediaSource(item);
  }

  /**
   * Builds the media source for the URI of the prepared request and hands it to the player at
   * positionMs: RTSP, HLS (.m3u8), HTTP MPEG-TS or progressive, with the latency mode of the
   * buffer policy as the session's protocol.
   */
  public void configureMediaSource(String mediaUri, long positionMs, LoadSlot slot) {
    String target = mediaUri == null ? "" : mediaUri;
    String lower = target.toLowerCase(Locale.ROOT);
    this.uri = target;
    this.currentUri = target;
    this.rtsp = lower.startsWith("rtsp://");
    this.isRtsp = this.rtsp;
    this.rtspActive = this.rtsp;
    this.hls = !this.rtsp && lower.contains(".m3u8");
    this.httpMpegTs = !this.rtsp && !this.hls && LegacyMediaUtils.classifyContentType(currentMedia) == 3;
    this.protocol = latencyMode;
    this.sourceKind = liveTransportStrategy;
    this.startupBufferPolicy = bufferPolicy;
    if (this.rtsp) {
      this.rtspStartMs = SystemClock.elapsedRealtime();
    }
    Object mediaItem = mediaItemFactory.buildMediaItem(Uri.parse(target));
    Object source = buildMediaSource(mediaItem, forceTcp);
    setSourceAt(positionMs, source);
    this.currentSlot = slot;
    this.preparedItem = slot;
    this.preparedSource = source;
    clockSync.onMediaSourceStarted(this.mediaSourceGeneration);
  }

  public void setMediaSource(long positionMs, Object source) {
    setSourceAt(positionMs, source);
  }

  public void setSourceAt(long positionMs, Object source) {
    this.currentSource = source;
    this.mediaSourceGeneration++;
    if (rtsp) {
      this.rtspSource = source;
    }
    if (exoPlayer != null && source != null) {
      // A reused player keeps its play-when-ready: a source that is not to play yet starts paused.
      if (!wantsPlay) {
        exoPlayer.pause();
      }
      exoPlayer.setMediaSource((MediaSource) source, positionMs);
    }
    // Player commands (PlayerCommandTask invokes play/pause/stop on mediaSource) go to the player
    // that now holds the source.
    this.mediaSource = source != null ? exoPlayer : null;
  }

  public void releasePlayer() {
    ExoPlayer target = exoPlayer;
    clockSync.detachListeners();
    this.exoPlayer = null;
    this.player = null;
    this.mediaSource = null;
    if (target != null) {
      target.release();
    }
    this.configuredOutputGeneration = -1L;
  }

  public void releasePlayerInstance() {
    stopSplitAudio();
    releasePlayer();
    this.mediaSource = null;
    this.rtspSource = null;
  }

  public void releaseMedia() {
    this.mediaSource = null;
    this.rtspSource = null;
    this.currentSource = null;
  }

  public void stopOutput() {
    this.playing = false;
    this.wantsPlay = false;
    handler.removeCallbacks(pollRunnable);
    handler.removeCallbacks(bufferRunnable);
    handler.removeCallbacks(catchupRunnable);
  }

  public void startPlayback() {
    this.playing = true;
    this.playStartMs = SystemClock.elapsedRealtime();
    startPolling();
  }

  public void playSlot(LoadSlot slot, int state) {
    slotSequencer.trySetState(slot, 0);
    this.currentSlot = slot;
    applyPlayState(state);
  }

  public void completeStop(LoadSlot slot, int state) {
    if (slot != null) {
      slotSequencer.trySetState(slot, state == 0 ? 1 : state);
    }
    applyPlayState(state);
  }

  public void finishPlayStart() {
    this.pendingStart = false;
    this.started = true;
  }

  public void resetForPlay() {
    this.ended = false;
    this.failed = false;
    this.pendingStart = true;
  }

  public static void resetForReplay(LegacyExoPlayer player, String reason) {
    player.log("exo replay reason=" + reason);
    player.resetForPlay();
    player.pendingSeekMs = 0L;
    player.dispatchSeek();
  }

  public void resetPendingState() {
    this.pendingSeekMs = -1L;
    this.pendingRequest = null;
  }

  public static void resetOutputState(LegacyExoPlayer player) {
    player.firstFrameRendered = false;
    player.firstFrameNotified = false;
    player.firstFrameSignaled = false;
    player.videoRendered = false;
    player.audioRendered = false;
    player.frameRendered = false;
    player.videoFrameReady = false;
    player.awaitingVideoFrame = false;
  }

  public void resetPlayback(long positionMs, long windowMs, Object unused) {
    resetForPlay();
    this.pendingSeekMs = positionMs;
    this.lastPositionMs = positionMs;
  }

  public void resetPlaybackStats() {
    decoderStats.clear();
    this.renderedFrameCount = 0;
    this.framesDropped = 0;
  }

  public void resetRecovery() {
    this.recoveryInProgress = false;
    this.recoveryState = "";
    this.recoveryReason = "";
  }

  public void resetStallDetection() {
    this.stalled = false;
    this.stallReported = false;
    this.stallRetried = false;
  }

  public void resetStableWatch() {
    this.stableCheckCount = 0;
    this.stableStart = 0L;
    this.lastStableCheck = 0L;
  }

  public void clearPendingErrors() {
    this.lastErrorInfo = null;
    this.playbackFailed = false;
    this.failed = false;
  }

  public void refreshPlaybackState() {
    if (exoPlayer != null) {
      this.playbackState = exoPlayer.getPlaybackState();
      this.isPlaying = exoPlayer.isPlaying();
    }
  }

  public void applyPendingRefresh() {
    if (refreshPending.getAndSet(false)) {
      refreshPlaybackState();
      publishState();
    }
  }

  /** The state poll runs every second (every 100 ms for the first 3 s) for at most an hour. */
  public void startPolling() {
    this.pollBudget = 3600;
    this.fastPollUntilMs = SystemClock.elapsedRealtime() + 3000L;
    handler.removeCallbacks(pollRunnable);
    handler.post(pollRunnable);
  }

  public void startSupervisors() {
    handler.removeCallbacks(bufferCheckTask);
    handler.post(bufferCheckTask);
    if (rtsp) {
      clockSync.scheduleTransportTimeouts();
    }
  }

  public void startMonitoring() {
    monitoring.set(true);
    startSupervisors();
  }

  public void startDiagnostics() {
    this.rtspStatsActive = rtsp;
  }

  public void startPositionUpdates() {
    schedulePositionUpdates();
  }

  public void schedulePositionUpdates() {
    handler.removeCallbacks(positionTask);
    handler.postDelayed(positionTask, 500L);
  }

  public void scheduleProgressUpdates() {
    schedulePositionUpdates();
  }

  public void stopPositionUpdates() {
    handler.removeCallbacks(positionTask);
  }

  public void scheduleStallWatchdog() {
    handler.removeCallbacks(stallCheckTask);
    handler.postDelayed(stallCheckTask, 1000L);
  }

  public void cancelPending() {
    handler.removeCallbacks(pollRunnable);
    handler.removeCallbacks(bufferCheckTask);
    handler.removeCallbacks(recoveryRunnable);
    handler.removeCallbacks(firstPacketTimeout);
    handler.removeCallbacks(transportReadyTimeout);
    handler.removeCallbacks(firstFrameTimeout);
  }

  public void requestCatchup(int reason) {
    this.catchupActive = true;
    clockSync.scheduleCatchupCheck();
  }

  /** Asks the RTSP source of the player build to rebuild its media period. */
  public void requestMediaPeriodRebuild() {
    Object source = this.rtspSource;
    if (source == null) {
      return;
    }
    try {
      LegacyPlayerUtils.invokeNoArgMethod(source, "requestMediaPeriodRebuild");
      log("rtsp media-period-rebuild requested");
    } catch (Throwable error) {
      log("rtsp media-period-rebuild unsupported reason=" + LegacyPlayerUtils.describeError(error));
    }
  }

  /** Stable rendering since the gate closed: the gate reopens. */
  public void rebuildMediaPeriod() {
    openRebuildGate();
  }

  public void openRebuildGate() {
    this.rebuildGateClosed = false;
    this.rebuildGateReleased = true;
    this.stableWatch = false;
    this.renderStable = false;
    resetStableWatch();
  }

  /** While the gate is closed, stable rendering of the current source is watched so it can reopen. */
  public void onRebuildGateClosed() {
    this.stableWatch = true;
    this.renderStable = true;
    this.stableSourceGeneration = Math.max(1L, this.mediaSourceGeneration);
    this.renderSourceGeneration = this.stableSourceGeneration;
    resetStableWatch();
  }

  /**
   * A task posted for the player (PlayerTaskRunnable kind 12) threw: it is logged, and playback ends
   * with a player error while the task's decoder gate is still current.
   */
  public void reportFailure(CodecFactory decoderFactory, String source, RuntimeException error) {
    logMessage(currentSlot, "exo " + source + " task failed: " + LegacyPlayerUtils.describeError(error));
    if (decoderFactory == null || decoderFactory.isAvailable()) {
      failPlayback(new PlaybackError(app.capability.ErrorCategory.PLAYER_INTERNAL, "LEGACY_EXO_TASK_FAILED",
          "ExoPlayer " + source + " task failed: " + LegacyPlayerUtils.describeError(error), error, 1));
    }
  }

  public void postWithDecoder(PlayerTaskRunnable task, CodecFactory decoderFactory) {
    if (decoderFactory == null || decoderFactory.isAvailable()) {
      mailbox.enqueue(task);
    }
  }

  public boolean handleRecoverableError(Throwable error) {
    if (!rtsp || recoveryAttempted) {
      return false;
    }
    recoveryAttempted = true;
    clockSync.rebuildSessionForBacklog(0L, "player-error");
    return true;
  }

  public void applyLowLatencyProfile() {
    this.lowLatencyApplied = true;
  }

  public void applyVideoSize() {
    handler.removeCallbacks(videoSizeTask);
    handler.post(videoSizeTask);
  }

  /**
   * The RTSP diagnostics snapshot from the counters ClockSync keeps (SessionConfig2's positional
   * order, as DebugHttpHandler reads it); values this player does not track are 0 or "".
   */
  public SessionConfig2 buildSessionConfig() {
    long now = SystemClock.elapsedRealtime();
    synchronized (lock) {
      long lastPacket = latestPacketArrivalMs;
      long firstFrame = firstFrameRendered ? firstFrameRenderedMs : 0L;
      long firstDecodable = firstDecodableSeen ? firstDecodableMs : 0L;
      return new SessionConfig2(rtspStatsActive, transportMode,
          firstPacketArrivalMs, lastPacket, lastPacket > 0L ? now - lastPacket : 0L,
          packetsReceived, 0L, dequeuedCount, 0L, Math.max(packetDropCount, droppedPacketCount), queueResetCount,
          queueDepth, maxQueueDepth, sequenceGap, 0, duplicatePacketCount,
          feedbackRequestedCount, feedbackSentCount, feedbackThrottledCount, feedbackFailedCount, pliSentCount, firSentCount,
          now, 0L,
          firstFrame > 0L ? 1L : 0L, firstFrame, firstFrame > 0L ? now - firstFrame : 0L,
          0L, 0L, 0L, 0L,
          "", "",
          0L, 0L, firstFrame > 0L && firstPacketArrivalMs > 0L ? firstFrame - firstPacketArrivalMs : 0L,
          feedbackTrackId, feedbackType, feedbackReason, feedbackTransport, "",
          rtspStatsActive,
          firstDecodable > 0L ? 1L : 0L, firstDecodable, firstDecodable > 0L ? now - firstDecodable : 0L,
          firstDecodableTrackId, 0, 0L, false, false, 0, "",
          firstDecodable > 0L && firstPacketArrivalMs > 0L ? firstDecodable - firstPacketArrivalMs : 0L,
          LatencyStats.DEFAULT, TuningProfile.NORMAL);
    }
  }

  public static void startSplitAudio(LegacyExoPlayer player) {
    player.splitAudioActive = true;
    player.splitAudioStartMs = SystemClock.elapsedRealtime();
    player.handler.postDelayed(player.splitAudioSupervisor, 1000L);
  }

  public void stopSplitAudio() {
    this.splitAudioActive = false;
    handler.removeCallbacks(splitAudioSupervisor);
  }

  public static void failPrepare(LegacyExoPlayer player, LoadSlot slot, PlaybackError error) {
    player.logSlot(slot, "exo prepare failed " + error);
    if (player.slotSequencer.isCurrent(slot)) {
      player.failPlayback(error);
    }
  }

  private static final String TAG = "LegacyExoPlayer";
  public int reportedState;
  public int lastHandledState;
  public long lastHandledSlotId;
  public String lastSlotEvent = "";
  public PlaybackError lastError;
  public long audioClockLastAdvancedRealtimeMs;
  public long audioClockPositionUs;
  public long audioClockStalledForMs;
  public boolean audioOutputStarted;
  public boolean audioRendererEnded;
  public boolean audioRendererPresent;
  public boolean audioRendererReady;
  public int catchupAttempts;
  public long catchupBacklogMs;
  public ClockSync catchupClock;
  public long catchupStartedAtMs;
  public final DriftTracker clockDriftEstimator = new DriftTracker();
  public final Object clockLock = new Object();
  public float clockPlaybackSpeed = 1f;
  public long clockSnapshotCount;
  public long clockSnapshotRealtimeMs;
  public int clockSource;
  public boolean clockSyncEnabled;
  public boolean clockSyncSupported;
  public long dequeuedCount;
  public long fallbackAt;
  public long lastArrivalMs;
  public Runnable pollTask;
  public long prepareStartedAt;
  public long queueBacklogMs;
  public long receivedPackets;
  public long recoveryBacklogFloorMs;
  public int recoveryCount;
  public boolean recoveryPosted;
  public long renderBacklogMs;
  public long renderedFrameCount;
  public boolean rtpActive;
  public long rtpPacketCount;
  public int rtpTrackId = -1;
  public long sourceBacklogMs;
  public boolean speedResetPending;
  public StageTracker startupTracker;
  public final Object statsLock = new Object();
  public boolean trackSeen;
  public long trackSeenAtMs;
  public String transportName = "";
  public boolean urlResolving;
  private static final long LOG_WINDOW_MS = 2000L;
  private final long[] lastLogMs = new long[4];
  public final Context appContext;
  public final PlayerHolder host;
  public final LegacyCommandMailbox mailbox;
  public Coordinator videoSizeTask;
  public int viewportWidth;
  public int viewportHeight;
  public int repeatMode;
  public int audioSessionId;
  public long liveTuningTargetMs = -1L;
  public boolean legacyMp4Workaround;
  public StaleCheck metadataRef;
  public MatchCondition analyticsCondition;
  public ReleaseCallback2 releaseCallback;
  public boolean releaseFinished;
  public ErrorInfo2 lastErrorInfo;
  public TimeWindow errorWindow;
  public CapabilityConfig playbackInfo;
  public PlaybackWindow seekRange;
}
