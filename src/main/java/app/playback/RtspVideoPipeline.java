/*
 * Runs an H.264 decode pipeline for an RTSP video stream on Android, from received samples to
 * frames rendered on a Surface. Samples enter through queueInput into a SampleQueue; decoded
 * output is pulled by drainOutput and passes acceptOutput, decideRender (freshness drop) and
 * releaseOutputFrame (pacing) before release to the Surface, while markRendered records
 * presentations reported by render callbacks or by timeout fallbacks. renderGate's generation,
 * codecGeneration and the stopped flag are shared by every thread: any step that sees a stale
 * generation or stopped drops its buffer or result. Stalls lead to a flush, a decoder recreate, a
 * wait for a fresh IDR, or a terminal report through StateTracker, and each guarded platform call
 * pauses the watchdog with retire/resume and stamps externalCallStartNs.
 */
package app.playback;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.pelvilia.receiver.airplay.StringConcat;
import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import app.log.LogText;

import app.cache.net.RtspEventHandler;
import mediaclock.FreshnessState;
import exec.ActionTask;
import timing.IntervalMath;
import app.capability.VideoFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class RtspVideoPipeline {
	/**
	 * Each startup stage is its own bit, so markStage can report every stage once into renderFlags
	 * until stopCodec clears the mask for the next decoder.
	 */
	private static final int CODEC_STAGE_CONFIG = 1;
	private static final int CODEC_STAGE_CREATE = 1 << 1;
	private static final int CODEC_STAGE_CONFIGURED = 1 << 2;
	private static final int CODEC_STAGE_STARTED = 1 << 3;
	private static final int CODEC_STAGE_FIRST_INPUT = 1 << 4;
	private static final int CODEC_STAGE_FIRST_OUTPUT = 1 << 5;
	private static final int CODEC_STAGE_FIRST_RENDERED = 1 << 6;
	private static final int CODEC_STAGE_FIRST_AUDIO = 1 << 7;

	public volatile CodecConfig pendingFrame;
	/**
	 * Start time used by checkInputStall for a stall record's age; resetCodecTracking sets it back
	 * to 0, which records that age as -1.
	 */
	public long stallEpoch;
	public volatile StallRecord lastStall;
	/**
	 * Set by applyConfig after its first call, even when parsing fails; only resetCodecTracking
	 * clears it, so a new config is read only after a reset.
	 */
	public boolean configSent;
	// Set by the output thread on its first pass, once it has raised its priority.
	public boolean frameSeen;
	/**
	 * Non-null only for a decoder that has been configured and started; createCodec assigns it
	 * last, and stopCodec nulls it before stopping and releasing.
	 */
	public volatile MediaCodec codec;
	/**
	 * A dequeued output buffer not yet given back to the codec; releaseHeldOutput returns it
	 * without rendering.
	 */
	public volatile CodecHandle heldOutput;
	/**
	 * True while ownerLock.state holds this pipeline's ownerToken, so the decoder slot is held
	 * against other pipelines sharing the same gate.
	 */
	public volatile boolean codecOwnerHeld;
	/**
	 * Set when MediaCodec.release threw; from then on createCodec refuses to run, and neither
	 * releaseCodecOwner nor runPendingRelease gives anything up.
	 */
	public volatile boolean retirementFailed;
	public ByteBuffer[] inputBuffers;
	public PlaybackAdapter codecConfig;
	/**
	 * Last keyframe committed during recovery, stored with the recovery transition count so
	 * clearStaleRecoveryIdr can drop it once recovery moves on.
	 */
	public SampleData recoveryIdr;
	/**
	 * Bitmask of CODEC_STAGE bits already reported; read and written only under renderFlagsLock.
	 */
	public int renderFlags;
	public long sessionStartMs;
	public volatile CodecConfig replayFrame;
	public final DummyPlayerComponents inputQueue = new DummyPlayerComponents(1);
	public final RenderStats stats = new RenderStats();
	public String configState = "unconfigured";
	public final AtomicLong errorCount = new AtomicLong();
	public final DummyPlayerComponents outputQueue = new DummyPlayerComponents(0);
	public final CodecGateway pendingPresentation =
		new CodecGateway(CodecGateway.OPERATION_NAMES);
	public final TimedItem codecTracker = new TimedItem();
	public final AtomicBoolean released = new AtomicBoolean();
	public final AtomicBoolean flushPending = new AtomicBoolean();
	public final AtomicBoolean awaitingInput = new AtomicBoolean();
	public final AtomicBoolean recoveryPending = new AtomicBoolean();
	/**
	 * Bumped by every attachRenderListener and every render invalidation; markRendered accepts a
	 * positive deadlineNs argument only when it equals this value.
	 */
	public final AtomicLong renderGeneration = new AtomicLong();
	public final AtomicLong inputSubmitted = new AtomicLong();
	// Writes refused because the codec had no free input buffer.
	public final AtomicLong inputPending = new AtomicLong();
	public final AtomicLong committedIdrCount = new AtomicLong();
	public final AtomicLong presentedStallCount = new AtomicLong();
	public final AtomicLong stallRecoveries = new AtomicLong();
	public final AtomicLong releasedCount = new AtomicLong();
	public final AtomicLong rebuildCount = new AtomicLong();
	public final AtomicLong flushCount = new AtomicLong();
	/**
	 * Start time on the nowMs() clock, consumed and zeroed by accumulateRenderWait; 0 means
	 * nothing pending.
	 */
	public final AtomicLong renderWaitNs = new AtomicLong();
	/**
	 * Largest wait seen by accumulateRenderWait; it only grows.
	 */
	public final AtomicLong maxLatency = new AtomicLong();
	public final AtomicLong lastReceiveMs = new AtomicLong();
	public final AtomicLong lastAdmitMs = new AtomicLong();
	/**
	 * -1 until the first sample arrives, so consumers can tell "none yet" from a PTS of 0.
	 */
	public final AtomicLong lastInputPtsUs = new AtomicLong(-1L);
	public final AtomicLong lastAdmittedPtsUs = new AtomicLong(-1L);
	public final AtomicLong lastCommitMs = new AtomicLong();
	public final AtomicLong lastStartMs = new AtomicLong();
	public final AtomicLong lastOutputMs = new AtomicLong();
	public final AtomicLong lastPresentMs = new AtomicLong();
	public final AtomicLong lastRenderMs = new AtomicLong();
	public final AtomicLong lastRenderPtsUs = new AtomicLong(-1L);
	/**
	 * Time of the first output submission since the render listener was attached; the
	 * callback-timeout checks measure from it until a real callback arrives.
	 */
	public final AtomicLong callbackMs = new AtomicLong();
	/**
	 * True once a platform render callback arrived for the current listener; from then on only
	 * callbacks mark recovery in markRendered.
	 */
	public final AtomicBoolean renderedCallback = new AtomicBoolean();
	public final AtomicBoolean callbackTimeout = new AtomicBoolean();
	public final AtomicLong flushDurationMs = new AtomicLong();
	public volatile String lastFlushReason = "";
	public final AtomicLong stopDurationMs = new AtomicLong();
	public final AtomicLong releaseDurationMs = new AtomicLong();
	public final AtomicLong releaseTimeouts = new AtomicLong();
	public final AtomicBoolean noProgressReported = new AtomicBoolean();
	/**
	 * Recovery requests filled by requestRecovery and updateSyncEstimate; while either holds a
	 * value, updateSyncEstimate does nothing.
	 */
	public final AtomicReference<String> pendingStallReason = new AtomicReference<>();
	public final AtomicReference<String> pendingBackpressureReason = new AtomicReference<>();
	/**
	 * Guards the handoff of pendingSurface together with the watchdog's blocked flag.
	 */
	public final Object surfaceLock = new Object();
	public final SequenceCounter renderGate = new SequenceCounter();
	/**
	 * PTS of the first frame released since the last invalidation, or Long.MAX_VALUE when none;
	 * callback reports with a lower PTS are ignored.
	 */
	public final AtomicLong deadlineNs = new AtomicLong(Long.MAX_VALUE);
	public final AtomicReference<PendingSurface> pendingSurface =
		new AtomicReference<>();
	/**
	 * The shared DEFAULT gate, whose state names the pipeline that owns a decoder; createCodec
	 * waits while another token is stored there.
	 */
	public final OutputFreshnessGate ownerLock = OutputFreshnessGate.DEFAULT;
	public final Object ownerToken = new Object();
	public final AtomicLong lastReceivedPts = new AtomicLong(-1L);
	public final AtomicLong lastOutputPts = new AtomicLong(-1L);
	public final AtomicLong lastDecodedPts = new AtomicLong(-1L);
	public final AtomicLong lastRenderedPts = new AtomicLong(-1L);
	/**
	 * Set by resetRenderState and cleared only when onInputFrame sees a sync frame, so output is
	 * dropped from a reset until decoding restarts at a keyframe.
	 */
	public final AtomicBoolean stopped = new AtomicBoolean();
	public final Object renderFlagsLock = new Object();
	public final AtomicBoolean failureReported = new AtomicBoolean();
	/**
	 * Nonzero while a guarded platform call runs; checkPlatformCallTimeout throws once it is older
	 * than its limit.
	 */
	public final AtomicLong externalCallStartNs = new AtomicLong();
	public volatile String state = "STARTING";
	public volatile String operation = "idle";
	public final AtomicBoolean releaseRequested = new AtomicBoolean();
	/**
	 * Holds the single completion callback of release; a second caller finds it occupied and
	 * fails.
	 */
	public final AtomicReference<Object> pendingRelease = new AtomicReference<>();
	/**
	 * Annex B parameter sets from applyConfig, queued again by restartCodec so a new decoder
	 * starts with them.
	 */
	public byte[] cachedConfig = new byte[0];
	/**
	 * Bumped by each stopCodec; samples and callbacks tagged with an older value are treated as
	 * stale.
	 */
	public volatile long codecGeneration = 1L;
	public volatile Surface surface;
	public volatile long surfaceGeneration;
	public final RtspEventHandler listener;
	public final StreamProfile streamProfile;
	/**
	 * Taken from networkPolicy.autoplay; decides whether the watchdog thread starts, whether
	 * output can be held for a replay frame, and whether surface requests block the watchdog.
	 */
	public final boolean allowReplay;
	public final TimeoutTracker timeline;
	public final RateWindow frameTimer;
	public final boolean catchUpAllowed;
	public final long maxWaitUs;
	public final OutputFreshnessGate dropPolicy;
	public final TimestampGate renderSynchronizer;
	public final long stallTimeoutMs;
	public final long fallbackTimeoutMs;
	public final long stallThresholdMs;
	public final long startTimeMs;
	public final StateTracker recovery;
	public final SampleQueue sampleQueue;
	public final HandlerThread renderThread;
	public final Handler renderHandler;
	public final Thread decodeThread;
	public final VideoOutputThread watchdog;

	public RtspVideoPipeline(
		Surface surface,
		long surfaceGeneration,
		int maxQueuedSamples,
		long maxInputAgeMs,
		long maxQueuedBytes,
		long maxBackpressureMs,
		long rateWindowUs,
		StreamProfile streamProfile,
		long maxSyncUs,
		RtspEventHandler listener) {
		this.surface = surface;
		this.surfaceGeneration = surfaceGeneration;
		this.listener = listener;
		this.streamProfile = streamProfile;
		// The same flag is kept in a local so the constructor's try block can start the watchdog
		// from it.
		boolean replayEnabled = this.allowReplay = streamProfile.networkPolicy.autoplay;
		this.timeline = new TimeoutTracker(streamProfile.isBufferedMode());
		this.frameTimer = new RateWindow(
			rateWindowUs,
			streamProfile.networkPolicy.timeout,
			streamProfile.networkPolicy.autoplay);
		// Catch-up holding needs autoplay, or repeat with a positive rate window.
		this.catchUpAllowed =
			streamProfile.networkPolicy.autoplay ||
				streamProfile.networkPolicy.repeat && rateWindowUs > 0L;
		int sdkInt = Build.VERSION.SDK_INT;
		long syncWindowUs;
		// With channels equal to 3 the sync window takes the larger of maxSyncUs and the buffer
		// policy's minBuffer before Android R or maxBuffer from R on; otherwise it is maxSyncUs
		// with a floor of 1. Example: channels 3 on R, maxBuffer 200000 and maxSyncUs 100000 give
		// 200000.
		if (streamProfile.bufferPolicy.channels != 3) {
			syncWindowUs = Math.max(1L, maxSyncUs);
		} else if (sdkInt < Build.VERSION_CODES.R) {
			syncWindowUs = Math.max(streamProfile.bufferPolicy.minBuffer, maxSyncUs);
		} else {
			syncWindowUs = Math.max(streamProfile.bufferPolicy.maxBuffer, maxSyncUs);
		}
		// For channels 3 the maximum wait is widened further by bufferPolicy.window; other
		// profiles keep at least 1.
		this.maxWaitUs = streamProfile.bufferPolicy.channels == 3
			? Math.max(streamProfile.bufferPolicy.window, syncWindowUs)
			: Math.max(1L, syncWindowUs);
		this.dropPolicy = new OutputFreshnessGate(
			streamProfile.bufferPolicy.channels,
			syncWindowUs,
			maxWaitUs,
			streamProfile.bufferPolicy.enabled);
		// The TimestampGate flag is set only from Android M on, with channels 3 and profileId 2 or
		// 4.
		boolean tunneled =
			sdkInt >= Build.VERSION_CODES.M &&
			streamProfile.bufferPolicy.channels == 3 &&
			(streamProfile.profileId == 2 ||
			 streamProfile.profileId == 4);
		renderSynchronizer = new TimestampGate(
			maxWaitUs,
			syncWindowUs,
			tunneled);

		// Before Android M the stall timeout is at least sessionOptions.duration; from M on it is
		// maxInputAgeMs with a floor of 1 ms.
		this.stallTimeoutMs = sdkInt < Build.VERSION_CODES.M
			? Math.max(streamProfile.sessionOptions.duration, maxInputAgeMs)
			: Math.max(1L, maxInputAgeMs);
		PlaybackPolicy playbackOptions = streamProfile.playbackPolicy;
		// Before M with subtitles enabled, the first-input fallback timeout is at least 1500 ms.
		this.fallbackTimeoutMs = sdkInt < Build.VERSION_CODES.M &&
			playbackOptions.subtitlesEnabled
			? Math.max(stallTimeoutMs, 1500L)
			: Math.max(1L, stallTimeoutMs);
		// Before M a positive playbackPolicy.stallThreshold raises the backpressure threshold that
		// becomes stallThresholdMs.
		if (sdkInt < Build.VERSION_CODES.M &&
			playbackOptions.stallThreshold > 0L) {
			maxBackpressureMs = Math.max(
				playbackOptions.stallThreshold,
				maxBackpressureMs);
		}
		this.stallThresholdMs = maxBackpressureMs;
		this.startTimeMs = nowMs();
		// The three selectTimeout calls take the same arguments and so give the same value; only
		// the first-frame deadline is raised afterwards, before M, to the stall threshold.
		long initialDeadlineMs = selectTimeout(
			playbackOptions,
			sdkInt,
			stallThresholdMs);
		long firstFrameDeadlineMs = selectTimeout(
			playbackOptions,
			sdkInt,
			stallThresholdMs);
		if (sdkInt < Build.VERSION_CODES.M &&
			playbackOptions.stallThreshold > 0L) {
			firstFrameDeadlineMs = Math.max(
				firstFrameDeadlineMs,
				playbackOptions.stallThreshold);
		}
		long videoWatchdogTimeoutMs = selectTimeout(
			playbackOptions,
			sdkInt,
			stallThresholdMs);
		// Without a bufferLimit the retry timeout is eight stall thresholds (each at least 250
		// ms), capped at 4000 ms, and never below the watchdog timeout. Example: stallThresholdMs
		// 100 gives 2000, selectTimeout gives max(1000, 500) = 1000, so the retry timeout is 2000.
		long retryTimeoutMs = playbackOptions.bufferLimit > 0L
			? Math.max(videoWatchdogTimeoutMs, playbackOptions.bufferLimit)
			: Math.max(
				videoWatchdogTimeoutMs,
				Math.min(4_000L, Math.max(250L, stallThresholdMs) * 8L));
		this.recovery = new StateTracker(
			stallThresholdMs,
			initialDeadlineMs,
			firstFrameDeadlineMs,
			retryTimeoutMs);
		// Before M the queue holds at least sessionOptions.count samples; from M on at least two.
		int queueLimit = sdkInt < Build.VERSION_CODES.M
			? Math.max(streamProfile.sessionOptions.count, maxQueuedSamples)
			: Math.max(2, maxQueuedSamples);
		long queueAgeMs = sdkInt < Build.VERSION_CODES.M
			? Math.max(streamProfile.sessionOptions.duration, maxInputAgeMs)
			: Math.max(1L, maxInputAgeMs);
		this.sampleQueue = new SampleQueue(
			queueLimit,
			queueAgeMs,
			maxQueuedBytes,
			true);
		// Render callbacks are delivered on this looper through renderHandler, set in
		// attachRenderListener.
		this.renderThread = new HandlerThread("CastNativeRtspVideoRendered");
		this.renderThread.start();
		Looper looper = renderThread.getLooper();
		this.renderHandler = new Handler(looper);
		this.decodeThread = new Thread(new WorkerTask(0, this), "CastNativeRtspVideo");
		this.decodeThread.setDaemon(true);
		// The watchdog is built around this pipeline but its thread starts only when replay is
		// allowed.
		this.watchdog = new VideoOutputThread(new OutputFreshnessGate(this));
		// If starting a thread throws, the watchdog is told to stop and the render looper quits
		// before the error is rethrown, so no started thread is left behind.
		try {
			if (replayEnabled) {
				watchdog.thread.start();
			}
			decodeThread.start();
		} catch (Throwable error) {
			watchdog.stopped = true;
			watchdog.wake();
			renderThread.quitSafely();
			throw error;
		}
	}

	/**
	 * Returns the fallback when the key is absent or when getInteger throws, for example when the
	 * value is stored with another type.
	 */
	public static int getIntOrDefault(
		MediaFormat format,
		String key,
		int fallback) {
		try {
			return format.containsKey(key) ? format.getInteger(key) : fallback;
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * Unset timestamps (0 or below) give 0, and the result is never negative.
	 */
	public static long elapsedSinceMs(long sinceMs) {
		return sinceMs > 0L ? Math.max(0L, nowMs() - sinceMs) : 0L;
	}

	/**
	 * Unknown names give 0. Both audio-gate names map to one bit, so whichever comes first is the
	 * only one reported.
	 */
	public static int stageBit(String name) {
		if ("config_received".equals(name)) return CODEC_STAGE_CONFIG;
		if ("create_started".equals(name)) return CODEC_STAGE_CREATE;
		if ("configured".equals(name)) return CODEC_STAGE_CONFIGURED;
		if ("started".equals(name)) return CODEC_STAGE_STARTED;
		if ("first_input".equals(name)) return CODEC_STAGE_FIRST_INPUT;
		if ("first_output".equals(name)) return CODEC_STAGE_FIRST_OUTPUT;
		if ("first_rendered".equals(name)) return CODEC_STAGE_FIRST_RENDERED;
		if ("first_frame_audio_gate_ready".equals(name)) return CODEC_STAGE_FIRST_AUDIO;
		if ("first_frame_audio_gate_timeout".equals(name)) return CODEC_STAGE_FIRST_AUDIO;
		return 0;
	}

	/**
	 * Compares the SDK level against options.height; callers use the result to decide whether to
	 * register a frame-rendered listener.
	 */
	public static boolean meetsMinSdk(
		DisplayOptions options,
		int sdkInt) {
		return sdkInt >= options.height;
	}

	/**
	 * When neither delay is positive the timeout is twice the fallback (floor 250) with a 1000 ms
	 * floor: fallback 800 gives 1600, fallback 100 gives 1000. Otherwise videoDelay is used from M
	 * on and audioDelay before, even if the chosen one is not positive.
	 */
	public static long selectTimeout(
		PlaybackPolicy options,
		int sdk,
		long fallback) {
		if (options.audioDelay <= 0L && options.videoDelay <= 0L) {
			return Math.max(1_000L, Math.max(250L, fallback) * 2L);
		}
		return sdk >= Build.VERSION_CODES.M
			? options.videoDelay
			: options.audioDelay;
	}

	/**
	 * Monotonic milliseconds from System.nanoTime, not wall time, and not on the same clock as the
	 * SystemClock.elapsedRealtime value sent by markStage.
	 */
	public static long nowMs() {
		return System.nanoTime() / 1_000_000L;
	}

	/**
	 * Reads the freshness state under its own monitor, where OutputFreshnessGate updates it.
	 */
	public final long getDropStat() {
		FreshnessState freshness = (FreshnessState) dropPolicy.state;
		synchronized (freshness) {
			return freshness.maxLateUs;
		}
	}

	/**
	 * The guard order repeated by the other guarded calls: pause the watchdog, stamp the call
	 * start for checkPlatformCallTimeout, skip the work when released or the watchdog has failed,
	 * and always clear the stamp and resume in finally.
	 */
	public final void flushGuarded(String reason, boolean recreateCodec) {
		watchdog.retire();
		externalCallStartNs.set(System.nanoTime());
		try {
			if (released.get() || watchdog.failure != null) {
				return;
			}
			flushCodec(reason, recreateCodec);
		} finally {
			externalCallStartNs.set(0L);
			watchdog.resume();
		}
	}

	public final void flushCodec(String reason, boolean recreateCodec) {
		// The snapshot is taken before anything is reset, so it shows the state that caused the
		// flush.
		snapshotDiagnostics(reason, false);
		recoveryPending.set(false);
		clearStaleRecoveryIdr();
		// Only a presented-frame stall flush keeps a cached recovery IDR that
		// clearStaleRecoveryIdr left in place, so replayCachedIdr can feed it again.
		if (!"presented_frame_stall_flush".equals(reason)) {
			recoveryIdr = null;
		}
		int previousState = recovery.getState();
		state = "RECOVERING";
		operation = recreateCodec ? "recreate" : "flush";
		// A backlog or backpressure flush can skip MediaCodec.flush when the tracker shows the
		// live decoder's last state as a keyframe with equal PTS and DTS; then it only waits for a
		// fresh IDR.
		boolean replayKnownLiveIdr = false;
		if (!recreateCodec &&
			("backlog".equals(reason) || "output_backpressure".equals(reason))) {
			MediaCodec current = codec;
			replayKnownLiveIdr = current != null &&
				current == codecTracker.payload &&
				codecTracker.keyFrame &&
				codecTracker.ptsUs == codecTracker.dtsUs;
		}
		resetCodecTracking();
		sampleQueue.reset();
		releaseHeldOutput();
		// In this branch the state moves straight to WAIT_FRESH_IDR under the tracker's lock:
		// transitionCount grows only when leaving state 0, the state never goes down, and
		// pendingSinceUs is set once with a floor of 1 because 0 means unset.
		// listener.onCodecRecovery is not called here.
		if (replayKnownLiveIdr) {
			StateTracker tracker = recovery;
			long requestMs = nowMs();
			synchronized (tracker) {
				int currentState = tracker.state;
				if (currentState == 0) {
					tracker.transitionCount += 1L;
				}
				tracker.state = Math.max(currentState, 2);
				tracker.stateName = "WAIT_FRESH_IDR";
				if (!tracker.actionPending) {
					tracker.actionPending = true;
					tracker.pendingSinceUs = Math.max(1L, requestMs);
				}
			}
			frameTimer.resetWindow();
			resetRenderState();
			awaitingInput.set(true);
			flushPending.set(false);
			operation = "wait_idr";
			snapshotDiagnostics(reason, false);
			replayCachedIdr(reason);
			return;
		}
		// The listener gets the state from before this flush, read before the reset steps above.
		listener.onCodecRecovery(previousState, reason);
		if (recreateCodec) {
			recovery.requestRecreate(nowMs());
		} else {
			recovery.requestFlush(nowMs());
		}
		frameTimer.resetWindow();
		resetRenderState();
		awaitingInput.set(true);
		flushPending.set(false);
		if (recreateCodec) {
			// The restart does not ask the listener for a keyframe; replayCachedIdr does that if
			// no cached IDR can be fed.
			restartCodec(reason, false);
			replayCachedIdr(reason);
		} else {
			MediaCodec current = codec;
			if (current != null) {
				long flushStartMs = nowMs();
				flushCount.incrementAndGet();
				lastFlushReason = reason;
				try {
					current.flush();
					// Re-registering the listener after flush starts a new renderGeneration and
					// clears the callback timing, so callbacks issued before the flush fail
					// markRendered's check.
					if (meetsMinSdk(streamProfile.displayOptions,
						Build.VERSION.SDK_INT)) {
						attachRenderListener(current);
					}
					// After a flush the tracker records a keyframe with equal PTS and DTS, which
					// lets a later backlog flush take the short WAIT_FRESH_IDR path.
					if (current == codecTracker.payload) {
						codecTracker.dtsUs = codecTracker.ptsUs;
						codecTracker.keyFrame = true;
					}
				} catch (Throwable error) {
					flushDurationMs.set(Math.max(0L, nowMs() - flushStartMs));
					reportNoOutputProgress(
						reason.concat("_flush_failed"), error);
					return;
				}
				flushDurationMs.set(Math.max(0L, nowMs() - flushStartMs));
			}
			snapshotDiagnostics(reason, false);
			replayCachedIdr(reason);
		}
	}

	public final void reconnectGuarded() {
		watchdog.retire();
		externalCallStartNs.set(System.nanoTime());
		try {
			if (released.get() || watchdog.failure != null) {
				return;
			}
			reconnectFlushCodec();
		} finally {
			externalCallStartNs.set(0L);
			watchdog.resume();
		}
	}

	/**
	 * Unlike flushCodec, this keeps the sample queue and codec tracking, leaves awaitingInput
	 * alone, replays no IDR, and turns a failed flush into an IllegalStateException for the
	 * caller. With no decoder it stops after the state resets.
	 */
	public final void reconnectFlushCodec() {
		String flushReason = "transport_reconnect_pts_epoch";
		recoveryIdr = null;
		int previousState = recovery.getState();
		state = "RECOVERING";
		operation = "flush";
		listener.onCodecRecovery(previousState, flushReason);
		releaseHeldOutput();
		frameTimer.resetWindow();
		resetRenderState();
		recovery.requestFlush(nowMs());
		flushPending.set(false);
		MediaCodec current = codec;
		if (current == null) {
			return;
		}
		long flushStartMs = nowMs();
		flushCount.incrementAndGet();
		lastFlushReason = flushReason;
		try {
			current.flush();
			if (meetsMinSdk(streamProfile.displayOptions,
				Build.VERSION.SDK_INT)) {
				attachRenderListener(current);
			}
			if (current == codecTracker.payload) {
				codecTracker.dtsUs = codecTracker.ptsUs;
				codecTracker.keyFrame = true;
			}
		} catch (Throwable error) {
			flushDurationMs.set(Math.max(0L, nowMs() - flushStartMs));
			throw new IllegalStateException(
				"transport reconnect MediaCodec flush failed", error);
		}
		flushDurationMs.set(Math.max(0L, nowMs() - flushStartMs));
	}

	/**
	 * A PPS-only frame caches its bytes as they are; an Annex B frame is parsed, and its two
	 * parameter sets are rebuilt with start codes. If a frame is both, the Annex B result is the
	 * one kept.
	 */
	public final void applyConfig(CodecConfig frame) {
		if (configSent) {
			return;
		}
		if (frame.isPpsOnly()) {
			byte[] config = frame.pps;
			PlaybackAdapter avc = LegacyMediaUtils.parseAvcConfig(config);
			if (avc != null) {
				codecConfig = avc;
				cachedConfig = config.clone();
				markStage(stageBit("config_received"), "config_received");
			}
		}
		if (frame.annexB) {
			byte[] config = frame.sps;
			PlaybackAdapter avc = LegacyMediaUtils.parseAvcConfig(config);
			if (avc != null) {
				codecConfig = avc;
				byte[] primary = (byte[]) avc.primary;
				byte[] secondary = (byte[]) avc.secondary;
				// Both parameter sets, each behind a 00 00 00 01 start code.
				byte[] build = new byte[primary.length +
					secondary.length + 8];
				// Example: primary 10 bytes and secondary 4 bytes give 22 bytes, with 0x01 at
				// index 3 and 17, primary at 4..13 and secondary at 18..21; the other start-code
				// bytes stay 0 from allocation.
				build[3] = 0x01;
				System.arraycopy(primary, 0, build, 4, primary.length);
				build[primary.length + 7] = 0x01;
				System.arraycopy(secondary, 0, build,
					primary.length + 8, secondary.length);
				cachedConfig = build;
				markStage(stageBit("config_received"), "config_received");
			}
		}
		configSent = true;
	}

	/**
	 * Reports WARMING until one threshold has passed since construction, then tests the receive,
	 * commit, output and present timestamps in pipeline order, so a stall upstream is named before
	 * the symptoms it causes downstream; if none has passed, HEALTHY.
	 */
	public final String describeStallKind() {
		long nowMs = nowMs();
		long receiveMs = lastReceiveMs.get();
		long commitMs = lastCommitMs.get();
		long outputMs = lastOutputMs.get();
		long presentMs = lastPresentMs.get();
		long clampedNowMs = Math.max(0L, nowMs);
		long clampedStartMs = Math.max(0L, startTimeMs);
		long thresholdMs = Math.max(1L, stallThresholdMs);
		return clampedNowMs - clampedStartMs < thresholdMs
			? "WARMING"
			: IntervalMath.isIntervalElapsed(clampedNowMs, clampedStartMs, receiveMs, thresholdMs)
				? "NETWORK_STARVATION"
				: IntervalMath.isIntervalElapsed(clampedNowMs, clampedStartMs, commitMs, thresholdMs)
					? "INPUT_BACKPRESSURE"
					: IntervalMath.isIntervalElapsed(clampedNowMs, clampedStartMs, outputMs, thresholdMs)
						? "DECODER_OUTPUT_STALL"
						: IntervalMath.isIntervalElapsed(
							clampedNowMs, clampedStartMs, presentMs, thresholdMs)
							? "PRESENTATION_STALL"
							: "HEALTHY";
	}

	/**
	 * errorCount grows on every call, whether the snapshot succeeds or throws. A failure returns
	 * null, which reportNoOutputProgress passes into its CodecException. A held buffer's
	 * renderedCount appears as -1 when nothing is held.
	 */
	public final ImageDiskCache snapshotDiagnostics(String reason,
		boolean failed) {
		try {
			CodecHandle held = heldOutput;
			ImageDiskCache snapshot = stats.snapshot(
				reason,
				configState,
				failed,
				sessionStartMs,
				codecGeneration,
				surfaceGeneration,
				renderGeneration.get(),
				recovery.getTransitionCount(),
				stopped.get(),
				held == null ? -1L : held.renderedCount,
				lastReceivedPts.get(),
				lastRenderedPts.get(),
				recovery.getState(),
				elapsedSinceMs(lastOutputMs.get()),
				elapsedSinceMs(lastPresentMs.get()));
			errorCount.incrementAndGet();
			return snapshot;
		} catch (Throwable ignored) {
			errorCount.incrementAndGet();
			return null;
		}
	}

	/**
	 * Records receipt first, with negative PTS clamped to 0, so stall diagnosis sees network
	 * activity even when the queue refuses the sample.
	 */
	public final void queueInput(byte[] sample, long pts, boolean sync) {
		long receiveMs = nowMs();
		lastReceiveMs.set(receiveMs);
		lastInputPtsUs.set(Math.max(0L, pts));
		long generation = codecGeneration;
		// eventStart keeps the highest input PTS for the current codec generation;
		// updateSyncEstimate compares rendered PTS against it to measure lag.
		synchronized (renderSynchronizer) {
			if (renderSynchronizer.enabled && pts >= 0L &&
				renderSynchronizer.advanceTo(generation) &&
				pts > renderSynchronizer.eventStart) {
				renderSynchronizer.eventStart = pts;
			}
		}
		recovery.recordReceive(receiveMs);
		boolean queued = sampleQueue.queueSample(
			new CodecConfig(sample, null, pts, sync));
		if (queued) {
			lastAdmitMs.set(receiveMs);
			lastAdmittedPtsUs.set(Math.max(0L, pts));
		}
		listener.onPresentationState();
		// A refusal in drain mode triggers one keyframe request; the CAS on awaitingInput holds
		// back further requests until onInputFrame clears it on the next sync frame.
		if (!queued && sampleQueue.isDrainMode() &&
			awaitingInput.compareAndSet(false, true)) {
			if (streamProfile.sessionOptions.paused) {
				resetRenderState();
			}
			SessionOptions streamSession = streamProfile.sessionOptions;
			if (streamSession.active) {
				if (streamSession.reset) {
					requestOutputBackpressureIdr("codec_input_backpressure");
				} else {
					listener.onKeyFrameRequired("codec_input_backpressure");
				}
			}
		}
	}

	/**
	 * lastUpdateNs holds a nowMs() value set by drainOutput. The generation is checked again after
	 * each listener call, because the listener may reset rendering meanwhile.
	 */
	public final boolean acceptOutput(CodecHandle handle) {
		synchronized (renderGate) {
			if (!isCurrentGeneration(handle.generation) ||
				stopped.get()) {
				return false;
			}
			lastOutputMs.set(handle.lastUpdateNs);
			recovery.recordKeyframe(handle.timeUs,
				handle.lastUpdateNs);
			lastOutputPts.set(handle.timeUs);
		}
		listener.onPresentationState();
		if (!isCurrentGeneration(handle.generation)) {
			return false;
		}
		markStage(stageBit("first_output"), "first_output");
		return isCurrentGeneration(handle.generation);
	}

	/**
	 * Example: a wait started at 1000 and now 1300 gives 300; if maxLatency is 200 the CAS raises
	 * it to 300, and a failed CAS rereads and tries again until the stored value is at least 300.
	 */
	public final void accumulateRenderWait(long nowMs) {
		long startMs = renderWaitNs.getAndSet(0L);
		if (startMs <= 0L) {
			return;
		}
		long delayMs = Math.max(0L, nowMs - startMs);
		while (true) {
			long max = maxLatency.get();
			if (delayMs <= max || maxLatency.compareAndSet(max, delayMs)) {
				return;
			}
		}
	}

	/**
	 * Called with callback true from platform render callbacks and false from the timeout
	 * fallbacks; everything that decides acceptance happens under renderGate.
	 */
	public final void markRendered(
		long pts,
		long nowMs,
		long systemNs,
		long generation,
		long deadlineNs,
		String reason,
		boolean callback) {
		boolean firstSinceRecovery;
		synchronized (renderGate) {
			if (!isCurrentGeneration(generation) || stopped.get()) {
				return;
			}
			// A positive deadlineNs argument must match the current renderGeneration, the PTS must
			// not be below the first released PTS, and it must be newer than the last callback
			// PTS.
			if (deadlineNs > 0L && (deadlineNs != renderGeneration.get() ||
				pts < this.deadlineNs.get() || pts <= lastRenderPtsUs.get())) {
				return;
			}
			// The fallback path needs a strictly newer PTS; a callback may repeat one the fallback
			// already counted.
			if (!callback && pts <= lastRenderedPts.get()) {
				return;
			}
			if (callback) {
				lastRenderPtsUs.set(pts);
				lastRenderMs.set(nowMs);
				renderedCallback.set(true);
				callbackTimeout.set(false);
				long currentGen = codecGeneration;
				long nowNs = System.nanoTime();
				// A callback counts as fresh when its system time is not in the future and at most
				// 500 ms old; older reports clear the sync markers in updateSyncEstimate.
				boolean fresh = nowNs >= systemNs &&
					(nowNs - systemNs) >= 0L &&
					(nowNs - systemNs) <= 500_000_000L;
				updateSyncEstimate(currentGen, pts, nowMs, fresh);
			}
			lastRenderedPts.set(pts);
			lastPresentMs.set(nowMs);
			// flushPending works as a "first frame since reset" flag: resetRenderState clears it,
			// and the first presentation afterwards sets it and tells the listener once.
			firstSinceRecovery = flushPending.compareAndSet(false, true);
			// Once a real callback has arrived, only callbacks mark recovery; until then the
			// fallback may.
			if (callback || !renderedCallback.get()) {
				recovery.markRecovered(pts, nowMs);
				state = "RUNNING";
				noProgressReported.set(false);
			}
		}
		if (!isCurrentGeneration(generation)) {
			return;
		}
		markStage(stageBit("first_rendered"),
			"first_rendered");
		if (!isCurrentGeneration(generation)) return;
		if (firstSinceRecovery) {
			listener.onFrameReleased(generation, reason);
		}
		if (!isCurrentGeneration(generation)) return;
		listener.onFrameTiming(pts, systemNs, generation, callback);
		if (isCurrentGeneration(generation)) {
			listener.onPresentationState();
		}
	}

	/**
	 * Below the listener SDK level with displayOptions.enabled, submitting to the surface counts
	 * as rendering. Otherwise a frame is marked rendered only after 1000 ms without a callback,
	 * measured from the last callback or, if none, from the first submission. Example: reference
	 * 5000 and now 6100 give 1100, so the fallback fires.
	 */
	public final void onOutputSubmitted(long pts, long generation) {
		long nowMs = nowMs();
		synchronized (renderGate) {
			if (!isCurrentGeneration(generation) || stopped.get()) {
				return;
			}
			lastDecodedPts.set(pts);
			callbackMs.compareAndSet(0L, nowMs);
		}
		listener.onPresentationState();
		if (!isCurrentGeneration(generation)) return;
		if (!meetsMinSdk(streamProfile.displayOptions,
			Build.VERSION.SDK_INT) && streamProfile.displayOptions.enabled) {
			markRendered(pts, nowMs, System.nanoTime(), generation,
				0L, "decoder_output_submitted_to_surface", false);
		} else {
			long outputMs = callbackMs.get();
			long callbackRenderedMs = lastRenderMs.get();
			if (renderedCallback.get()) outputMs = callbackRenderedMs;
			if (outputMs > 0L &&
				nowMs - outputMs >= Math.max(1L, 1000L)) {
				callbackTimeout.set(true);
				markRendered(pts, nowMs, System.nanoTime(), generation,
					0L, "decoder_output_submitted_to_surface_after_callback_timeout",
					false);
			}
		}
	}

	/**
	 * The first-frame timeout, and output backpressure when audio is enabled, go to the
	 * backpressure slot (the latter renamed); all other reasons go to the stall slot. A later
	 * request replaces an earlier one in the same slot.
	 */
	public final void requestRecovery(String reason) {
		if ("initial_first_frame_timeout".equals(reason) ||
			(streamProfile.playbackPolicy.audioEnabled &&
			 "output_backpressure".equals(reason))) {
			pendingBackpressureReason.set(
				"initial_first_frame_timeout".equals(reason)
					? reason : "output_backpressure_wait_idr");
		} else {
			pendingStallReason.set(reason);
		}
	}

	public final String getRecoveryState() {
		synchronized (recovery) {
			return recovery.stateName;
		}
	}

	/**
	 * The decoder is stopped only after the queue and render state are reset; the cached config is
	 * then queued first, so the next decoder created from the queue receives its parameter sets
	 * before any sample.
	 */
	public final void restartCodec(String reason, boolean notify) {
		recoveryPending.set(false);
		resetCodecTracking();
		sampleQueue.reset();
		awaitingInput.set(true);
		resetRenderState();
		stopGuarded();
		rebuildCount.incrementAndGet();
		byte[] config = cachedConfig;
		if (config.length > 0) {
			queueConfig(config);
		}
		if (notify) {
			listener.onKeyFrameRequired(reason);
		}
	}

	/**
	 * Only one caller can own completion: the first CAS stores onReleased, and a caller finding
	 * the slot occupied leaves the loop and throws. The loop tries again only if the slot became
	 * empty again in between.
	 */
	public final void release(ActionTask onReleased) {
		AtomicReference<Object> owner = pendingRelease;
		do {
			if (owner.compareAndSet(null, onReleased)) {
				// The teardown runs once: it clears the TimestampGate, releases the queue, stops
				// the watchdog and interrupts the decode thread.
				if (released.compareAndSet(false, true)) {
					resetRenderState();
					synchronized (renderSynchronizer) {
						renderSynchronizer.lastTimestamp = Long.MIN_VALUE;
						renderSynchronizer.eventStart = -1L;
						renderSynchronizer.eventEnd = -1L;
						renderSynchronizer.markerTime = -1L;
						renderSynchronizer.holdUntil = -1L;
						renderSynchronizer.lastSeen = -1L;
						renderSynchronizer.lastCheck = Long.MIN_VALUE;
						renderSynchronizer.armed = false;
						renderSynchronizer.triggered = false;
					}
					sampleQueue.release();
					watchdog.stopped = true;
					watchdog.wake();
					decodeThread.interrupt();
				}
				try {
					// The decode and watchdog threads do not join the decode thread, which would
					// wait on itself or on a thread it is meant to stop; other callers wait up to
					// 3 s and count a timeout if it is still alive.
					if (Thread.currentThread() != decodeThread &&
						Thread.currentThread() != watchdog.thread) {
						decodeThread.join(3_000L);
					}
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
				}
				if (decodeThread.isAlive()) {
					releaseTimeouts.incrementAndGet();
				}
				renderThread.quitSafely();
				runPendingRelease();
				return;
			}
		} while (owner.get() == null);
		throw new IllegalStateException(
			"video release already has a completion owner");
	}

	/**
	 * The watchdog stays paused for the whole stop and release, and resumes even if they throw.
	 */
	public final void stopGuarded() {
		VideoOutputThread guard = watchdog;
		guard.retire();
		try {
			stopCodec();
		} finally {
			guard.resume();
		}
	}

	public final void stopCodec() {
		// The render generation is invalidated first, so output and callbacks still in flight for
		// this decoder are rejected before it goes away.
		synchronized (renderGate) {
			renderGate.advance();
			deadlineNs.set(Long.MAX_VALUE);
			renderGeneration.incrementAndGet();
		}
		frameTimer.resetWindow();
		releaseHeldOutput();
		MediaCodec current = codec;
		// Tracker data is cleared only if it describes the decoder being stopped.
		if (current == codecTracker.payload) {
			codecTracker.payload = null;
			codecTracker.dtsUs = 0L;
			codecTracker.ptsUs = 0L;
			codecTracker.keyFrame = false;
		}
		// The field is nulled before stop and release, so other paths see no decoder while these
		// slow platform calls run; codecGeneration and the stage mask reset so the next decoder
		// reports its startup stages again.
		codec = null;
		lastStartMs.set(0L);
		inputBuffers = null;
		codecGeneration += 1L;
		renderSynchronizer.tick(codecGeneration);
		synchronized (renderFlagsLock) {
			renderFlags = 0;
		}
		if (current == null) {
			releaseCodecOwner();
			return;
		}
		state = "STOPPING";
		operation = "stop";
		long stopStartMs = nowMs();
		try {
			// Stop failures are ignored, and release is still attempted.
			current.stop();
		} catch (Throwable ignored) {
		} finally {
			stopDurationMs.set(Math.max(0L, nowMs() - stopStartMs));
		}
		operation = "release";
		long releaseStartMs = nowMs();
		try {
			current.release();
			releaseCodecOwner();
		} catch (Throwable error) {
			retirementFailed = true;
			reportPipelineFailure(error);
		} finally {
			releaseDurationMs.set(Math.max(0L, nowMs() - releaseStartMs));
		}
	}

	/**
	 * The shared gate is cleared only if it still holds this pipeline's token; notifyAll wakes
	 * threads waiting on ownerLock.
	 */
	public final void releaseCodecOwner() {
		if (!codecOwnerHeld) {
			return;
		}
		if (retirementFailed) {
			return;
		}
		synchronized (ownerLock) {
			if (ownerToken != null &&
				ownerLock.state == ownerToken) {
				ownerLock.state = null;
				ownerLock.notifyAll();
			}
		}
		codecOwnerHeld = false;
	}

	/**
	 * Despite the name, the result is in the units of maxWaitUs and PTS, and callers multiply it
	 * by 1000: maxWaitUs minus how far pts trails the newest admitted PTS, floor 0. Example:
	 * maxWaitUs 200000, newest 1000000 and pts 900000 give 100000. Outside buffered mode there is
	 * no limit.
	 */
	public final long getMaxDeferNs(long pts) {
		if (!streamProfile.isBufferedMode()) {
			return Long.MAX_VALUE;
		}
		long maxPts = lastAdmittedPtsUs.get();
		return Math.max(0L, maxWaitUs - (maxPts < 0L
			? 0L : Math.max(0L, maxPts - pts)));
	}

	/**
	 * A cached IDR is requeued as a sync sample with its original timestamp; with none, or when
	 * the queue refuses it, the listener is asked for a keyframe instead.
	 */
	public final void replayCachedIdr(String reason) {
		clearStaleRecoveryIdr();
		SampleData retained = recoveryIdr;
		if (retained == null || ((byte[]) retained.payload).length == 0) {
			listener.onKeyFrameRequired(reason);
			return;
		}
		long pts = nowMs();
		boolean queued = sampleQueue.queueSample(
			new CodecConfig((byte[]) retained.payload, null,
				retained.timestampUs, true));
		if (queued) {
			lastAdmitMs.set(pts);
		} else {
			listener.onKeyFrameRequired(reason.concat("_replay_rejected"));
		}
	}

	/**
	 * The stage bit is set and the generation read under renderFlagsLock, and the listener is
	 * called outside it. A stage of 0 never matches a set bit, so it is reported on every call.
	 */
	public final void markStage(int stage, String name) {
		long generation;
		synchronized (renderFlagsLock) {
			if ((renderFlags & stage) != 0) {
				return;
			}
			renderFlags |= stage;
			generation = codecGeneration;
		}
		listener.onCodecStartup(generation, SystemClock.elapsedRealtime(), name);
	}

	/**
	 * Reported at most once, and not at all after release.
	 */
	public final void reportPipelineFailure(Throwable error) {
		if (!released.get() &&
			failureReported.compareAndSet(false, true)) {
			listener.onVideoTerminal("NATIVE_RTSP_VIDEO_PIPELINE_FAILED", error);
		}
	}

	public final void waitForIdrGuarded(String reason) {
		watchdog.retire();
		externalCallStartNs.set(System.nanoTime());
		try {
			if (released.get() || watchdog.failure != null) {
				return;
			}
			waitForIdr(reason);
		} finally {
			externalCallStartNs.set(0L);
			watchdog.resume();
		}
	}

	/**
	 * Runs under the sampleQueue lock, so checkInputStall cannot abandon the queue halfway.
	 * Samples no longer valid for the queue are ignored.
	 */
	public final void onInputFrame(CodecConfig frame,
		long generation) {
		boolean idrCommitted = false;
		synchronized (sampleQueue) {
			if (!sampleQueue.isValidSample(frame)) {
				return;
			}
			sampleQueue.releaseSyncSample(frame);
			recovery.recordPosition(frame.durationUs, generation);
			lastReceivedPts.set(frame.durationUs);
			// A sync frame clears stopped so output resumes from this keyframe; if recovery waits
			// for an action, the frame is cached as recoveryIdr, tagged with the transition count,
			// and the probe is completed.
			if (frame.annexB) {
				renderSynchronizer.tickAndMark(codecGeneration);
				stopped.set(false);
				if (recovery.isActionPending()) {
					recoveryIdr = new SampleData(
						frame.sps, frame.durationUs,
						recovery.getTransitionCount(), generation);
					recovery.completeProbe(frame.durationUs, generation);
					idrCommitted = true;
				}
				awaitingInput.set(false);
			}
		}
		if (idrCommitted) {
			snapshotDiagnostics("FRESH_IDR", false);
		}
	}

	/**
	 * Nothing happens unless recovery accepts the fresh-IDR request. With
	 * playbackPolicy.videoEnabled the decoder keeps running and the listener gets a probe;
	 * otherwise all pending output and samples are dropped and a keyframe is required.
	 */
	public final void waitForIdr(String reason) {
		if (!recovery.requestFreshIdr(nowMs())) return;
		int previousState = recovery.getState();
		state = "RECOVERING";
		operation = "wait_idr";
		listener.onCodecRecovery(previousState, reason);
		snapshotDiagnostics(reason, false);
		recoveryIdr = null;
		boolean keepDecoder = streamProfile.playbackPolicy.videoEnabled;
		if (!keepDecoder) {
			releaseHeldOutput();
			resetCodecTracking();
			sampleQueue.reset();
			frameTimer.resetWindow();
			resetRenderState();
			awaitingInput.set(true);
			flushPending.set(false);
		}
		if (keepDecoder) {
			listener.onKeyFrameProbe(reason);
		} else {
			listener.onKeyFrameRequired(reason);
		}
	}

	/**
	 * dropPolicy action 1 drops the buffer, and so do a stale generation or stopped. Drop reasons
	 * are 1 stopped, 2 behind the decoded PTS, 3 otherwise. Action 3 keeps the frame but restarts
	 * pacing. The buffer is released outside the lock; true means the caller should render it.
	 */
	public final boolean decideRender(CodecHandle handle) {
		boolean targetReleased;
		long pts = handle.timeUs;
		synchronized (renderGate) {
			long decodedPts = lastDecodedPts.get();
			int action = dropPolicy.evaluate(pts,
				lastReceivedPts.get(), decodedPts, stopped.get());
			targetReleased = !isCurrentGeneration(handle.generation) || stopped.get() || action == 1;
			if (targetReleased) {
				stats.freshnessDrops += 1L;
				stats.lastDroppedPtsUs = pts;
				stats.dropReason = stopped.get() ? 1L
					: pts < decodedPts ? 2L : 3L;
				releasedCount.incrementAndGet();
			} else {
				if (action == 3) frameTimer.resetWindow();
				recovery.setStableThresholdUs(nowMs());
			}
		}
		if (targetReleased) {
			handle.codec.releaseOutputBuffer(handle.index, false);
		}
		return !targetReleased;
	}

	/**
	 * Checked after each slow platform call in createCodec, so a release or watchdog failure
	 * during creation aborts it and the catch block releases the partly built decoder.
	 */
	public final void throwIfRetired() {
		if (released.get() || watchdog.failure != null) {
			throw new IllegalStateException("codec creation was retired");
		}
	}

	/**
	 * Returns true when the buffer is gone (rendered or dropped) and the caller may dequeue more;
	 * false when it stays held for later. renderedCount holds the target render time in
	 * nanoseconds, and 0 means not computed yet, so pacing runs once per buffer even when it is
	 * retried from heldOutput.
	 */
	public final boolean releaseOutputFrame(CodecHandle handle) {
		if (stopped.get() ||
			handle.generation != renderGate.generation) {
			heldOutput = handle;
			releaseHeldOutput();
			return true;
		}
		long nowNs = System.nanoTime();
		if (handle.renderedCount == 0L) {
			RateWindow timer = frameTimer;
			long ptsUs = handle.timeUs;
			long maxDeferUs = getMaxDeferNs(ptsUs);
			long clampedPtsUs = Math.max(0L, ptsUs);
			long anchorPtsUs = timer.anchorPtsUs;
			long latencyNs = timer.latencyNs;
			long paceNs;
			paced: {
				// Pacing follows the anchor only while PTS moves forward by less than 500 ms; a
				// backwards step, a larger gap, or no anchor starts a new anchor at now plus
				// latency.
				if (anchorPtsUs != Long.MIN_VALUE) {
					long previousPtsUs = timer.lastPtsUs;
					if (clampedPtsUs >= previousPtsUs && clampedPtsUs - previousPtsUs < 500_000L) {
						long sinceAnchorUs = clampedPtsUs - anchorPtsUs;
						long targetNs;
						// Guards the multiply by 1000 from overflowing. Example: anchor PTS
						// 1000000 at anchorNs 5e9 and pts 1033333 target 5e9 + 33333000.
						if (sinceAnchorUs > 9223372036854775L) {
							targetNs = Long.MAX_VALUE;
						} else {
							targetNs = sinceAnchorUs * 1000L + timer.anchorNs;
						}
						if (targetNs < nowNs - timer.lateToleranceNs) {
							// Too late against the current anchor: start a new one.
							timer.anchorPtsUs = clampedPtsUs;
							paceNs = nowNs + latencyNs;
							timer.anchorNs = paceNs;
							timer.lastPtsUs = clampedPtsUs;
							timer.lastDeadlineNs = paceNs;
							break paced;
						}
						// Deadlines never move back and never lie more than 250 ms ahead.
						paceNs = Math.min(Math.max(timer.lastDeadlineNs, targetNs), nowNs + 250_000_000L);
						timer.lastPtsUs = clampedPtsUs;
						timer.lastDeadlineNs = paceNs;
						break paced;
					}
				}
				timer.anchorPtsUs = clampedPtsUs;
				paceNs = nowNs + latencyNs;
				timer.anchorNs = paceNs;
				timer.lastPtsUs = clampedPtsUs;
				timer.lastDeadlineNs = paceNs;
			}
			// Smoothing spaces the frame from the last released one by its PTS gap, then clamps
			// the deadline to between now and now plus the smaller of 250 ms and the deferral
			// limit. Example: a deferral limit of 100000 caps it at now + 100 ms.
			if (timer.smoothing) {
				long releasedPtsUs = timer.lastReleasedPtsUs;
				if (releasedPtsUs != Long.MIN_VALUE && ptsUs >= releasedPtsUs) {
					long gapUs = ptsUs - releasedPtsUs;
					if (gapUs < 500_000L) {
						long gapNs = gapUs * 1000L;
						paceNs = Math.min(timer.lastReleasedNs + gapNs, paceNs + gapNs);
					}
				}
				paceNs = Math.max(nowNs,
					Math.min(paceNs, Math.min(250_000_000L, Math.max(0L, Math.min(250_000L, maxDeferUs)) * 1000L) + nowNs));
			}
			handle.renderedCount = paceNs;
		}
		// In buffered mode the deferral cap is applied on every attempt, so a held frame's
		// deadline tightens as newer input arrives.
		if (streamProfile.isBufferedMode()) {
			long maxDeferNs =
				Math.min(250_000L, getMaxDeferNs(handle.timeUs)) * 1_000L;
			handle.renderedCount = Math.min(
				handle.renderedCount,
				maxDeferNs + nowNs);
		}
		int sdkInt = Build.VERSION.SDK_INT;
		// The frame is held instead of released only when its deadline is ahead, the SDK is below
		// displayOptions.width, the SDK is below M, and catch-up is allowed.
		if (handle.renderedCount > nowNs &&
			sdkInt < streamProfile.displayOptions.width &&
			(sdkInt < Build.VERSION_CODES.M && catchUpAllowed)) {
			heldOutput = handle;
			return false;
		}
		heldOutput = null;
		MediaCodec currentCodec = handle.codec;
		int bufferIndex = handle.index;
		long renderTimeNs = handle.renderedCount;
		// At or above displayOptions.width the codec renders at the computed time; below it
		// renders immediately.
		if (sdkInt >= streamProfile.displayOptions.width) {
			currentCodec.releaseOutputBuffer(bufferIndex, renderTimeNs);
		} else {
			currentCodec.releaseOutputBuffer(bufferIndex, true);
		}
		// Even if the generation changed meanwhile, the buffer is already released, so true is
		// still returned; only the pacing bookkeeping is skipped.
		synchronized (renderGate) {
			if (!isCurrentGeneration(handle.generation) ||
				stopped.get()) {
				return true;
			}
			deadlineNs.compareAndSet(Long.MAX_VALUE, handle.timeUs);
			frameTimer.lastReleasedPtsUs = handle.timeUs;
			frameTimer.lastReleasedNs = Math.max(handle.renderedCount, System.nanoTime());
		}
		stats.submissions += 1L;
		stats.lastSubmittedPtsUs = handle.timeUs;
		stats.releaseTargetNs = handle.renderedCount;
		stats.releaseObservedNs = System.nanoTime();
		onOutputSubmitted(handle.timeUs, handle.generation);
		return true;
	}

	/**
	 * The cheap check comes first so the watchdog is paused only when a surface change is waiting.
	 */
	public final void ensureSurface() {
		if (pendingSurface.get() == null) {
			return;
		}
		watchdog.retire();
		externalCallStartNs.set(System.nanoTime());
		try {
			if (released.get() || watchdog.failure != null) {
				return;
			}
			applySurface();
		} finally {
			externalCallStartNs.set(0L);
			watchdog.resume();
		}
	}

	/**
	 * Only profiles 2 and 4 are tracked. Reports must arrive with strictly increasing systemNs;
	 * ptsUs is compared directly with nowMs(), and a deadline already passed is stored as 0. When
	 * an active deadline has just passed after an earlier recovery, a quiet period of minWaitUs
	 * starts.
	 */
	public final void updateRenderDeadline(long systemNs, long ptsUs) {
		int profileId = streamProfile.profileId;
		if (profileId != 2 && profileId != 4) return;
		long nowMs = nowMs();
		synchronized (recovery) {
			if (systemNs <= recovery.lastProbeUs) return;
			recovery.lastProbeUs = systemNs;
			boolean active = recovery.deadlineUs > nowMs;
			recovery.deadlineUs = ptsUs > nowMs ? ptsUs : 0L;
			if (active && ptsUs <= nowMs &&
				recovery.recoveredAtUs > 0L) {
				recovery.quietUntilUs = nowMs + recovery.minWaitUs;
			}
		}
	}

	/**
	 * The request is taken and the watchdog unblocked under surfaceLock. A request for the same
	 * surface and generation changes nothing; otherwise the cached IDR is dropped and the render
	 * generation advanced before the new surface is stored.
	 */
	public final void applySurface() {
		PendingSurface request;
		synchronized (surfaceLock) {
			request = pendingSurface.getAndSet(null);
			watchdog.blocked = false;
			watchdog.wake();
		}
		if (request == null) {
			return;
		}
		Surface nextSurface = request.surface;
		long nextGeneration = request.timestamp;
		if (surface == nextSurface &&
			surfaceGeneration == nextGeneration) {
			return;
		}
		recoveryIdr = null;
		synchronized (renderGate) {
			renderGate.advance();
			deadlineNs.set(Long.MAX_VALUE);
			renderGeneration.incrementAndGet();
		}
		surface = nextSurface;
		surfaceGeneration = nextGeneration;
		// With no decoder, the new surface is simply used by the next createCodec.
		if (codec == null) {
			return;
		}
		releaseHeldOutput();
		// From Android Q the output switches in place when the new surface is valid; success
		// resets recovery and pacing and re-registers the render listener.
		if (nextSurface != null && nextSurface.isValid() &&
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			state = "SURFACE_SWITCHING";
			operation = "set_output_surface";
			try {
				codec.setOutputSurface(nextSurface);
				flushPending.set(false);
				recovery.reset();
				frameTimer.resetWindow();
				attachRenderListener(codec);
				state = "RUNNING";
				return;
			} catch (Throwable ignored) {
			}
		}
		// Switching in place failed or is unavailable: recreate the decoder on the new surface.
		recovery.reset();
		restartCodec("surface_changed", true);
	}

	/**
	 * The listener always sees previous state 1 here, and only a probe is sent; the sample queue
	 * and output are not reset.
	 */
	public final void requestOutputBackpressureIdr(String reason) {
		if (!recovery.requestFreshIdr(nowMs())) return;
		state = "RECOVERING";
		operation = "wait_idr";
		recoveryIdr = null;
		listener.onCodecRecovery(1, "output_backpressure_wait_idr");
		listener.onKeyFrameProbe(reason);
	}

	/**
	 * The limit is at least 3000 ms, or stallThreshold if larger: a threshold of 5000 allows 5 s.
	 * An exception is thrown only while a guarded call is still running.
	 */
	public final void checkPlatformCallTimeout() {
		long startNs = externalCallStartNs.get();
		long timeoutMs = Math.max(3_000L, streamProfile.playbackPolicy.stallThreshold);
		if (!released.get() && startNs > 0L &&
			System.nanoTime() - startNs >= timeoutMs * 1_000_000L) {
			throw new IllegalStateException(
				"video input/lifecycle platform call did not return");
		}
	}

	/**
	 * Duplicate requests, whether already pending or already applied, are ignored. The switch
	 * itself happens later in applySurface; storing the request comes before interrupting the
	 * decode thread.
	 */
	public final void setOutputSurface(long
		surfaceGeneration, Surface nextSurface) {
		PendingSurface pending = pendingSurface.get();
		if (pending != null &&
			pending.surface == nextSurface &&
			pending.timestamp == surfaceGeneration) return;
		if (pending == null && surface == nextSurface &&
			this.surfaceGeneration == surfaceGeneration) return;
		synchronized (surfaceLock) {
			pendingSurface.set(new PendingSurface(surfaceGeneration, nextSurface));
			if (allowReplay) {
				watchdog.blocked = true;
				watchdog.wake();
			}
		}
		decodeThread.interrupt();
	}

	/**
	 * Folds any pending render wait into maxLatency, and clears configSent so the next config
	 * frame is read again.
	 */
	public final void resetCodecTracking() {
		accumulateRenderWait(nowMs());
		pendingFrame = null;
		stallEpoch = 0L;
		configSent = false;
		timeline.hasStarted = false;
		timeline.timeoutUs = 0L;
	}

	/**
	 * Every output from before this call is invalidated, and stopped stays set until onInputFrame
	 * sees a sync frame; all PTS trackers go back to -1 ("none").
	 */
	public final void resetRenderState() {
		synchronized (renderGate) {
			renderGate.advance();
			deadlineNs.set(Long.MAX_VALUE);
			stopped.set(true);
			lastReceivedPts.set(-1L);
			lastOutputPts.set(-1L);
			lastDecodedPts.set(-1L);
			lastRenderedPts.set(-1L);
			lastRenderPtsUs.set(-1L);
			lastPresentMs.set(0L);
			flushPending.set(false);
			dropPolicy.reset();
		}
	}

	/**
	 * The completion callback is taken with getAndSet, so it runs at most once, and only after
	 * release with no decoder owner held and no failed retirement.
	 */
	public final void runPendingRelease() {
		if (released.get() && releaseRequested.get() &&
			!codecOwnerHeld && !retirementFailed) {
			Runnable onReleased = (Runnable) pendingRelease.getAndSet(null);
			if (onReleased != null) onReleased.run();
		}
	}

	/**
	 * Null or empty configs are skipped; a config is queued as a non-sync sample with PTS 0.
	 */
	public final void queueConfig(byte[] config) {
		byte[] copied = config == null ? new byte[0] : config.clone();
		if (copied.length == 0) return;
		sampleQueue.queueSample(new CodecConfig(null, copied, 0L, false));
	}

	/**
	 * A cached IDR stays only while recovery is active and still on the transition count it was
	 * cached with.
	 */
	public final void clearStaleRecoveryIdr() {
		SampleData candidate = recoveryIdr;
		if (candidate == null) return;
		boolean current;
		synchronized (recovery) {
			current = recovery.state > 0 &&
				candidate.durationUs == recovery.transitionCount;
		}
		if (!current) {
			recoveryIdr = null;
		}
	}

	/**
	 * Returns how many buffers were dequeued. A held buffer is settled first: a stale one is
	 * dropped, one waiting on the current replayFrame blocks further dequeues, and one whose
	 * replay changed is run through accept and decide now. Dequeuing continues only if the held
	 * buffer is gone.
	 */
	public final int drainOutput() {
		MediaCodec drainCodec = codec;
		if (drainCodec == null) {
			return 0;
		}
		CodecHandle pending = heldOutput;
		boolean canDequeue;
		resolveHeld: {
			if (pending == null) {
				canDequeue = true;
				break resolveHeld;
			}
			if (pending.generation != renderGate.generation) {
				releaseHeldOutput();
				canDequeue = true;
				break resolveHeld;
			}
			if (pending.listener != null) {
				if (replayFrame == pending.listener) {
					canDequeue = false;
					break resolveHeld;
				}
				pending.listener = null;
				if (!acceptOutput(pending)) {
					releaseHeldOutput();
					canDequeue = true;
					break resolveHeld;
				}
				if (!decideRender(pending)) {
					heldOutput = null;
					canDequeue = true;
					break resolveHeld;
				}
			}
			if (pending.codec == drainCodec && !stopped.get()) {
				canDequeue = releaseOutputFrame(pending);
			} else {
				releaseHeldOutput();
				canDequeue = true;
			}
		}
		if (!canDequeue) {
			return 0;
		}
		operation = "dequeue_output";
		MediaCodec.BufferInfo meta = new MediaCodec.BufferInfo();
		int releaseBatchSize = Build.VERSION.SDK_INT >= streamProfile.displayOptions.width
			? 8 : streamProfile.networkPolicy.retries;
		int drained = 0;
		int rendered = 0;
		// At most eight non-blocking dequeues per call, cut short when the watchdog has work
		// pending. Format changes count toward the eight.
		for (int i = 0; i < 8 && !watchdog.hasPendingWork(); i++) {
			// The gate generation is read before each dequeue, so a buffer whose generation
			// changed during the dequeue is dropped unrendered.
			long gateGeneration = renderGate.generation;
			int index = drainCodec.dequeueOutputBuffer(meta, 0L);
			if (index >= 0) {
				drained++;
				long outputMs = nowMs();
				stats.outputs += 1L;
				stats.lastOutputPtsUs = meta.presentationTimeUs;
				CodecHandle next = new CodecHandle(drainCodec, index, meta.presentationTimeUs, gateGeneration);
				next.lastUpdateNs = outputMs;
				if (gateGeneration != renderGate.generation) {
					drainCodec.releaseOutputBuffer(index, false);
					continue;
				}
				CodecConfig replay = replayFrame;
				// A buffer matching the replay frame's PTS is held, and the pass ends, when output
				// is stopped or that PTS is ahead of the last received one.
				if (allowReplay && replay != null &&
					replay.durationUs == meta.presentationTimeUs &&
					(stopped.get() || lastReceivedPts.get() < meta.presentationTimeUs)) {
					next.listener = replay;
					heldOutput = next;
					return drained;
				}
				if (!acceptOutput(next)) {
					drainCodec.releaseOutputBuffer(index, false);
				} else if (decideRender(next)) {
					if (!releaseOutputFrame(next)) {
						return drained;
					}
					rendered++;
					// releaseBatchSize is 8 at or above displayOptions.width and
					// networkPolicy.retries below it.
					if (rendered >= releaseBatchSize) {
						return drained;
					}
				}
			} else {
				// Any other negative index (try again later, buffers changed) ends the pass.
				if (index != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					return drained;
				}
				MediaFormat newFormat = drainCodec.getOutputFormat();
				// Prefer the crop rectangle when it is present and fits the stored size.
				int storedWidth = getIntOrDefault(newFormat, MediaFormat.KEY_WIDTH, 0);
				int cropLeft = getIntOrDefault(newFormat, "crop-left", -1);
				int cropRight = getIntOrDefault(newFormat, "crop-right", -1);
				int outputWidth;
				// The crop size wins when both edges are present, ordered, and fit the stored
				// size. Example: crop-right 1919 with crop-left 0 gives 1920, and crop-bottom 1079
				// in a 1088-row frame gives 1080.
				if (cropLeft < 0 || cropRight < cropLeft ||
					(outputWidth = cropRight - cropLeft + 1) <= 0 ||
					storedWidth > 0 && outputWidth > storedWidth) {
					outputWidth = Math.max(0, storedWidth);
				}
				int storedHeight = getIntOrDefault(newFormat, MediaFormat.KEY_HEIGHT, 0);
				int cropTop = getIntOrDefault(newFormat, "crop-top", -1);
				int cropBottom = getIntOrDefault(newFormat, "crop-bottom", -1);
				int outputHeight;
				if (cropTop < 0 || cropBottom < cropTop ||
					(outputHeight = cropBottom - cropTop + 1) <= 0 ||
					storedHeight > 0 && outputHeight > storedHeight) {
					outputHeight = Math.max(0, storedHeight);
				}
				listener.onFailure(new VideoFormat(outputWidth, outputHeight, 1.0F, 0, 1));
			}
		}
		return drained;
	}

	/**
	 * On the watchdog's own thread the buffer is released without retire/resume; any other thread
	 * pauses the watchdog around it.
	 */
	public final void releaseHeldOutput() {
		VideoOutputThread guard = watchdog;
		if (Thread.currentThread() == guard.thread) {
			releaseHeldBuffer();
		} else {
			guard.retire();
			try {
				releaseHeldBuffer();
			} finally {
				guard.resume();
			}
		}
	}

	/**
	 * Drop reason 4 means dropped while stopped, 5 otherwise. Release errors are ignored, and the
	 * handle is already cleared first.
	 */
	public final void releaseHeldBuffer() {
		CodecHandle held = heldOutput;
		if (held != null) {
			stats.pendingDrops += 1L;
			stats.lastDroppedPtsUs = held.timeUs;
			stats.dropReason = stopped.get() ? 4L : 5L;
		}
		heldOutput = null;
		if (held == null) return;
		try {
			held.codec.releaseOutputBuffer(held.index, false);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * The early checks avoid pausing the watchdog when there is nothing to create.
	 */
	public final void ensureCodecCreated() throws IOException {
		if (codec != null || codecConfig == null) {
			return;
		}
		watchdog.retire();
		externalCallStartNs.set(System.nanoTime());
		try {
			if (released.get() || watchdog.failure != null) {
				return;
			}
			createCodec();
		} finally {
			externalCallStartNs.set(0L);
			watchdog.resume();
		}
	}

	/**
	 * Preconditions: no failed retirement, no decoder yet, a parsed config, and a valid surface;
	 * each unmet one except the first returns without error so a later call can retry.
	 */
	public final void createCodec() throws IOException {
		if (retirementFailed) {
			throw new IllegalStateException(
				"previous codec retirement failed");
		}
		if (codec != null || codecConfig == null) {
			return;
		}
		Surface target = surface;
		if (target == null || !target.isValid()) {
			return;
		}
		// If another pipeline's token holds the shared gate, this one reports that it waits for
		// the owner and returns; a later call retries.
		boolean ownerAcquired = codecOwnerHeld;
		if (!ownerAcquired) {
			synchronized (ownerLock) {
				if (ownerToken == null) {
					ownerAcquired = false;
				} else if (ownerLock.state == null) {
					ownerLock.state = ownerToken;
					ownerAcquired = true;
				} else {
					ownerAcquired =
						ownerLock.state == ownerToken;
				}
			}
			if (!ownerAcquired) {
				state = "WAITING_CODEC_OWNER";
				operation = "wait_codec_owner";
				return;
			}
			codecOwnerHeld = true;
		}
		Resolution size = (Resolution) codecConfig.tertiary;
		// A size with a non-positive dimension falls back to 1920x1080.
		int displayWidth = size.width > 0 &&
			size.height > 0 ? size.width : 1920;
		int displayHeight = size.width > 0 &&
			size.height > 0 ? size.height : 1080;
		MediaFormat format = MediaFormat.createVideoFormat(
			MediaFormat.MIMETYPE_VIDEO_AVC, displayWidth, displayHeight);
		format.setByteBuffer("csd-0", ByteBuffer.wrap((byte[]) codecConfig.primary));
		format.setByteBuffer("csd-1", ByteBuffer.wrap((byte[]) codecConfig.secondary));
		markStage(stageBit("create_started"), "create_started");
		state = "STARTING";
		operation = "create";
		MediaCodec created = null;
		boolean lowLatencyEnabled;
		try {
			created = MediaCodec.createDecoderByType(
				MediaFormat.MIMETYPE_VIDEO_AVC);
			throwIfRetired();
			try {
				configState = created.getName();
			} catch (RuntimeException ignored) {
				configState = MediaFormat.MIMETYPE_VIDEO_AVC;
			}
			boolean lowLatencySupported = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
				created != null) {
				try {
					MediaCodecInfo.CodecCapabilities codecCapabilities =
						created.getCodecInfo().getCapabilitiesForType(
							MediaFormat.MIMETYPE_VIDEO_AVC);
					lowLatencySupported = codecCapabilities != null &&
						codecCapabilities.isFeatureSupported(
							MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency);
				} catch (Throwable ignored) {
					lowLatencySupported = false;
				}
			}
			// KEY_LOW_LATENCY is set only from Android R and only when the decoder reports
			// FEATURE_LowLatency.
			lowLatencyEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
				lowLatencySupported;
			if (lowLatencyEnabled) {
				format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
			}
			// The render listener is registered between configure and start, and the decoder is
			// published in codec only after start, so other paths never see one that is not
			// started.
			created.configure(format, target, null, 0);
			throwIfRetired();
			markStage(stageBit("configured"), "configured");
			if (meetsMinSdk(streamProfile.displayOptions, Build.VERSION.SDK_INT)) {
				attachRenderListener(created);
			}
			created.start();
			throwIfRetired();
			lastStartMs.set(nowMs());
			recovery.updatePending(lastStartMs.get());
			markStage(stageBit("started"), "started");
			codec = created;
			codecTracker.payload = codec;
			codecTracker.dtsUs = 0L;
			codecTracker.ptsUs = 0L;
			codecTracker.keyFrame = false;
		} catch (Throwable error) {
			// A failed release sets retirementFailed and keeps the owner, which blocks later
			// creation; otherwise the owner is freed if no decoder was published.
			if (created != null) {
				try {
					created.release();
				} catch (Throwable releaseError) {
					retirementFailed = true;
					reportPipelineFailure(releaseError);
				}
			}
			if (codec == null) {
				releaseCodecOwner();
			}
			throw error;
		}
		inputBuffers = codec.getInputBuffers();
		state = lowLatencyEnabled ? "RUNNING_LOW_LATENCY" : "RUNNING";
		operation = "idle";
		if (codec == null) {
			releaseCodecOwner();
		}
		// The size sent to the listener is the configured size; the cropped output size follows
		// from drainOutput's format-change handling.
		listener.onFailure(new VideoFormat(displayWidth, displayHeight, 1.0F, 0, 1));
	}

	/**
	 * Skipped while a buffer is held for pacing or replay. The callback-timeout fallback here
	 * mirrors onOutputSubmitted, but runs from polling, so a decoded frame is counted even when no
	 * new output arrives.
	 */
	public final void checkPresentationStall() {
		if (heldOutput != null) return;
		long nowMs = nowMs();
		if (meetsMinSdk(streamProfile.displayOptions, Build.VERSION.SDK_INT)) {
			long generation;
			long decodePts;
			boolean callbackTimedOut = false;
			synchronized (renderGate) {
				generation = renderGate.generation;
				decodePts = lastDecodedPts.get();
				if (isCurrentGeneration(generation) && !stopped.get() &&
					decodePts >= 0L &&
					decodePts > lastRenderedPts.get()) {
					long outputReferenceMs = callbackMs.get();
					long renderedReferenceMs = lastRenderMs.get();
					if (renderedCallback.get()) {
						outputReferenceMs = renderedReferenceMs;
					}
					if (outputReferenceMs > 0L &&
						nowMs - outputReferenceMs >= Math.max(1L, 1000L)) {
						callbackTimeout.set(true);
						callbackTimedOut = true;
					}
				}
			}
			if (callbackTimedOut) {
				markRendered(decodePts, nowMs, System.nanoTime(), generation,
					0L, "decoder_output_submitted_to_surface_after_callback_timeout",
					false);
			}
		}
		// Read before decideAction, which may change it; a give-up while a cached IDR was awaited
		// is counted separately.
		boolean cachedIdrPending = recovery.isActionPending();
		// 1: keep waiting, 5: give up, 2: wait for an IDR, 4: recreate, otherwise flush.
		int action = recovery.decideAction(nowMs());
		if (action == 1) return;
		if (action == 5) {
			if (cachedIdrPending) {
				presentedStallCount.incrementAndGet();
			}
			reportNoOutputProgress("presented_frame_stall", null);
			return;
		}
		if (action == 2) {
			waitForIdrGuarded("presented_frame_stall_wait_idr");
		} else if (action == 4) {
			flushGuarded("presented_frame_stall_recreate", true);
		} else {
			flushGuarded("presented_frame_stall_flush", false);
		}
	}

	/**
	 * Returns true when it took a recovery action. frame.channelCount serves as the frame's queued
	 * time. Sync frames wait at least 500 ms. Before any input is accepted, once a decoder has
	 * started, the clock starts at the decoder start and the fallback timeout applies. Example:
	 * stallTimeoutMs 300 with a sync frame queued at 1000 and now 1400 gives 400 < 500, so false.
	 */
	public final boolean checkInputStall(CodecConfig frame, long
		nowMs) {
		if (frame.isPpsOnly()) return false;
		long timeoutMs = frame.annexB
			? Math.max(500L, stallTimeoutMs) : stallTimeoutMs;
		long startMs = frame.channelCount;
		long firstStartMs = lastStartMs.get();
		long stalledInputs = inputSubmitted.get();
		if (stalledInputs <= 0L && firstStartMs > 0L) {
			startMs = Math.max(startMs, firstStartMs);
			timeoutMs = Math.max(timeoutMs, fallbackTimeoutMs);
		}
		if (nowMs - startMs < timeoutMs) return false;
		// Under the queue lock everything queued is abandoned and the queue generation is bumped,
		// so samples already taken fail isValidSample.
		synchronized (sampleQueue) {
			if (!sampleQueue.isValidSample(frame)) return false;
			sampleQueue.generation++;
			sampleQueue.droppedSamples++;
			sampleQueue.clearQueue();
			sampleQueue.drainMode = sampleQueue.passthrough;
			sampleQueue.syncSample = null;
			sampleQueue.anchor = null;
			sampleQueue.minBufferedUs = Long.MIN_VALUE;
			sampleQueue.anchorUs = Long.MIN_VALUE;
		}
		stallRecoveries.incrementAndGet();
		long renderWaitStartMs = renderWaitNs.get();
		long stallStartMs = stallEpoch;
		lastStall = new StallRecord(
			frame.durationUs,
			frame.lastUpdate,
			codecGeneration,
			nowMs,
			Math.max(0L, nowMs - frame.channelCount),
			stallStartMs <= 0L
				? -1L : Math.max(0L, nowMs - stallStartMs),
			renderWaitStartMs <= 0L
				? 0L : Math.max(0L, nowMs - renderWaitStartMs));
		resetCodecTracking();
		PlaybackPolicy playbackOptions = streamProfile.playbackPolicy;
		int sdkInt = Build.VERSION.SDK_INT;
		long acceptedInputs = inputSubmitted.get();
		long recreateCount = rebuildCount.get();
		// Before M with subtitles, the first stall before any input or rebuild recreates the
		// decoder once.
		if (sdkInt < Build.VERSION_CODES.M &&
			playbackOptions.subtitlesEnabled &&
			acceptedInputs <= 0L &&
			recreateCount <= 0L) {
			flushGuarded("codec_initial_input_stall_recreate", true);
			return true;
		}
		// With sessionOptions.reset, output is kept and only a fresh IDR is awaited, through a
		// probe when the session is active.
		if (streamProfile.sessionOptions.reset) {
			awaitingInput.set(true);
			if (streamProfile.sessionOptions.active) {
				requestOutputBackpressureIdr(
					"codec_pending_input_expired");
			} else if (recovery.requestFreshIdr(nowMs)) {
				state = "RECOVERING";
				operation = "wait_idr";
				listener.onCodecRecovery(1,
					"output_backpressure_wait_idr");
			}
			return true;
		}
		// Otherwise rendering is reset and a keyframe is required, after the listener is told of
		// the recovery.
		resetRenderState();
		releaseHeldOutput();
		awaitingInput.set(true);
		recovery.requestFreshIdr(nowMs);
		flushPending.set(false);
		listener.onCodecRecovery(1, "codec_pending_input_expired");
		listener.onKeyFrameRequired("codec_pending_input_expired");
		return true;
	}

	/**
	 * Reported once until markRendered clears noProgressReported. The snapshot is marked failed,
	 * the state becomes ERROR with the reason as operation, and the detail string collects ages
	 * and counters for every stage.
	 */
	public final void reportNoOutputProgress(String
		reason, Throwable error) {
		if (!noProgressReported.compareAndSet(false, true)) return;
		ImageDiskCache snapshot =
			snapshotDiagnostics(reason, true);
		String detail = StringConcat.beginFields(
			" stage=", reason, " stallKind=")
			.append(describeStallKind())
			.append(" recoveryEpoch=")
			.append(recovery.getTransitionCount())
			.append(" recoveryState=").append(getRecoveryState())
			.append(" codecGeneration=").append(codecGeneration)
			.append(" codecOwnerStage=").append(operation)
			.append(" receivedAgeMs=")
			.append(elapsedSinceMs(lastReceiveMs.get()))
			.append(" admittedAgeMs=")
			.append(elapsedSinceMs(lastAdmitMs.get()))
			.append(" committedAgeMs=")
			.append(elapsedSinceMs(lastCommitMs.get()))
			.append(" outputAgeMs=")
			.append(elapsedSinceMs(lastOutputMs.get()))
			.append(" presentedAgeMs=")
			.append(elapsedSinceMs(lastPresentMs.get()))
			.append(" committedIdr=").append(committedIdrCount.get())
			.append(" flushes=").append(flushCount.get())
			.append(" lastFlushReason=").append(lastFlushReason)
			.toString();
		SampleData retained = recoveryIdr;
		String fullDetail = LogText.builderOf(detail, " recoveryIdrPtsUs=")
			.append(retained == null ? -1L : retained.timestampUs)
			.append(" recoveryIdrEpoch=")
			.append(retained == null ? -1L : retained.durationUs)
			.append(" recoveryIdrCommitAgeMs=")
			.append(retained != null ? elapsedSinceMs(retained.flags) : -1L)
			.append(" waitingRecoveryIdr=")
			.append(recovery.isActionPending())
			.toString();
		state = "ERROR";
		operation = reason;
		listener.onVideoTerminal("NATIVE_RTSP_VIDEO_NO_OUTPUT_PROGRESS",
			new CodecException(
				LogText.withDetail("MediaCodec made no presented-frame progress after bounded recovery",
					fullDetail), error, snapshot));
	}

	/**
	 * Each listener gets a new renderGeneration, and the callback timing is cleared so fallback
	 * timeouts start over; callbacks arrive on renderThread.
	 */
	public final void attachRenderListener(MediaCodec
		mediaCodec) {
		long generation = renderGeneration.incrementAndGet();
		lastRenderPtsUs.set(-1L);
		lastRenderMs.set(0L);
		renderedCallback.set(false);
		callbackTimeout.set(false);
		callbackMs.set(0L);
		Handler handler = renderHandler;
		TimedSink renderCallback = new TimedSink(generation, this);
		mediaCodec.setOnFrameRenderedListener(
			new FrameRenderListener(renderCallback), handler);
	}

	/**
	 * Nothing is current after release.
	 */
	public final boolean isCurrentGeneration(long generation) {
		return !released.get() && renderGate.matches(generation);
	}

	public final long getRecoveryStart() {
		FreshnessState freshness = (FreshnessState) dropPolicy.state;
		synchronized (freshness) {
			return freshness.lastClockUs;
		}
	}

	/**
	 * Watches the lag between the newest input PTS and fresh rendered PTS. Nothing is done while
	 * released, stale, stopped, recovering, or while a request is already pending. A non-fresh
	 * callback, a PTS not past the last one, or a PTS ahead of input clears the markers.
	 */
	public final void updateSyncEstimate(long generation, long ptsUs, long nowMs, boolean fresh) {
		if (released.get() || generation != codecGeneration || stopped.get() ||
			pendingStallReason.get() != null || pendingBackpressureReason.get() != null ||
			"RECOVERING".equals(state)) {
			return;
		}
		TimestampGate gate = renderSynchronizer;
		synchronized (gate) {
			if (!gate.enabled || ptsUs < 0L) {
				return;
			}
			if (!fresh) {
				gate.markerTime = -1L;
				gate.holdUntil = -1L;
				gate.lastSeen = -1L;
				return;
			}
			if (!gate.advanceTo(generation)) {
				return;
			}
			long latestInputUs = gate.eventStart;
			if (ptsUs <= gate.eventEnd || latestInputUs < ptsUs) {
				gate.markerTime = -1L;
				gate.holdUntil = -1L;
				gate.lastSeen = -1L;
				return;
			}
			long previousMs = gate.lastSeen;
			// Callbacks more than 500 ms apart restart the lag timers.
			boolean consecutive = previousMs >= 0L && nowMs >= previousMs &&
				nowMs - previousMs >= 0L && nowMs - previousMs <= 500L;
			if (!consecutive) {
				gate.markerTime = -1L;
				gate.holdUntil = -1L;
			}
			gate.eventEnd = ptsUs;
			gate.lastSeen = nowMs;
			long lagUs = latestInputUs - ptsUs;
			// While armed, a lag within maxInterval held for 1000 ms disarms the gate, but only
			// once 5000 ms have passed since it was armed.
			if (gate.armed) {
				if (gate.triggered && lagUs <= gate.maxInterval) {
					long holdSinceMs = gate.holdUntil;
					if (holdSinceMs < 0L) {
						gate.holdUntil = nowMs;
					} else if (TimestampGate.hasElapsed(nowMs, holdSinceMs, 1000L)) {
						long lastTriggerMs = gate.lastCheck;
						if (lastTriggerMs == Long.MIN_VALUE ||
							TimestampGate.hasElapsed(nowMs, lastTriggerMs, 5000L)) {
							gate.armed = false;
							gate.triggered = false;
							gate.holdUntil = -1L;
						}
					}
				} else {
					gate.holdUntil = -1L;
				}
				return;
			}
			gate.holdUntil = -1L;
			// Unarmed, a lag above minInterval must last 500 ms and come 5000 ms after the last
			// arming. Example: minInterval 200000, input 1500000 and rendered 1200000 give a lag
			// of 300000; a marker is set, and a callback 500 ms later arms the gate.
			if (lagUs <= gate.minInterval) {
				gate.markerTime = -1L;
				return;
			}
			long markerMs = gate.markerTime;
			if (markerMs < 0L) {
				gate.markerTime = nowMs;
				return;
			}
			if (!TimestampGate.hasElapsed(nowMs, markerMs, 500L)) {
				return;
			}
			long lastTriggerMs = gate.lastCheck;
			if (lastTriggerMs != Long.MIN_VALUE &&
				!TimestampGate.hasElapsed(nowMs, lastTriggerMs, 5000L)) {
				return;
			}
			gate.armed = true;
			gate.triggered = false;
			gate.lastCheck = nowMs;
			gate.markerTime = -1L;
		}
		// Presented frames lag input for long enough: ask for a backlog recovery.
		if (generation == codecGeneration && !released.get()) {
			// Only the arming path reaches this. The loop stops as soon as any reason is stored,
			// so a reason set by another thread is left as it is.
			AtomicReference<String> reference = pendingStallReason;
			while (!reference.compareAndSet(null, "raw_presented_backlog") && reference.get() == null) {
			}
		}
	}
}
