/*
 * Adapts Android MediaPlayer to PlayerAdapter, confining player work to one HandlerThread: public
 * commands wrap work in task objects and run them inline when already on that thread, or post them
 * to it otherwise. Loads are ordered through positionTracker, whose maximum keeps the newest
 * request id and whose minimum is a counter bumped by each load and release, stamping each prepare
 * with a SequenceToken. Queries read a PlaybackTiming snapshot that updatePlaybackInfo rebuilds
 * and reposts every 250 ms while a player exists and has not ended. Events reach eventListener
 * only while visibilityGate is null or ready.
 */
package app.task2;

import app.cache.net.MatchCondition;
import app.cache.net.SessionHandle;
import app.capability.BufferPolicy;
import app.capability.CapabilityConfig;
import app.capability.ErrorCategory;
import app.capability.ErrorInfo2;
import app.capability.LiveTransportPlan;
import app.capability.MediaSource2;
import app.capability.PlaybackOptions;
import app.capability.PlaybackPosition;
import app.capability.PlaybackRequest;
import app.capability.PlaybackTiming;
import app.capability.PlaybackWindow;
import app.capability.PlayerAdapter;
import app.capability.ReleaseCallback2;
import app.capability.SessionConfig2;
import app.capability.StaleCheck;
import app.capability.TimeWindow;
import app.playback.RenderGate;
import errors.PlaybackError;
import cast.route.JsonParser;
import cast.extension.CastHelpers;
import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicLong;

public final class SystemPlayer implements PlayerAdapter {
    /**
     * Only STATE_READY counts as playing in isPlaying; STATE_ERROR is set when start fails, and
     * STATE_ENDED stops the progress repost loop.
     */
    private static final int STATE_READY = 5, STATE_ERROR = 9;
    private static final int STATE_ENDED = 10;
    private static final int CALLBACK_INTERVAL_MS = 250;
    private static final long POSITION_POLL_MS = 100;

    /**
     * Kind 0 takes the default branch, so both fields start at 0; the object also serves as the
     * lock for load and release ordering.
     */
    public final PositionTracker positionTracker = new PositionTracker(0);
    public final Context appContext;
    public final HandlerThread handlerThread;
    public final Handler handler;
    public MediaPlayer mediaPlayer;
    public Surface surface;
    /**
     * A seekTargetUs of -1 means no seek target; reset restores -1 and a zero offset.
     */
    public long bufferedUs, seekTargetUs = -1L, seekOffsetUs;
    public long pendingSeekUs = -1L;
    public int playbackState = 1;
    public boolean prepared, seeking, buffering;
    public boolean ended;
    public boolean firstFrameReported;
    public boolean speedPending;
    public float speed = 1f;
    /**
     * Volatile because startRender reads it on the calling thread, not the owner thread.
     */
    public volatile float targetSpeed = 1f;
    public int repeatMode = 5;
    /**
     * Volatile because setErrorListener writes it from any thread while the owner thread reads it
     * to report events.
     */
    public volatile SessionHandle eventListener;
    public float volume = 1f;
    public long progressTime;
    public long durationOffsetUs, startOffsetUs;
    /** The state buffering returns to (5 playing or 6 paused), and whether play came before prepare ended. */
    public int sourceType = 5;
    public boolean playWhenPrepared;
    /**
     * Written on the owner thread by updatePlaybackInfo and reset, read without locking by the
     * getters on any thread, so each read sees one whole snapshot.
     */
    public volatile PlaybackTiming playbackInfo = PlaybackTiming.EMPTY;
    /**
     * While active, applyVolume sends a gain of 0 instead of volume.
     */
    public final RenderGate audioGate = new RenderGate();
    public boolean requiresVisibleFrame;
    /**
     * Bumped by reset and armFirstFrameGate; sendMetadata captures its value on the calling thread
     * before posting its task.
     */
    public final AtomicLong epochCounter = new AtomicLong();
    public volatile PlaybackPosition visibilityGate;
    public long lastPositionUs = -1L;
    /**
     * Both pollers are single reused instances so handler.removeCallbacks can cancel exactly their
     * pending posts.
     */
    public final PlayerTask positionPoller = new PlayerTask(this, 0);
    public final PlayerTask progressPoller = new PlayerTask(this, 1);

    public SystemPlayer(Context context) {
        appContext = context.getApplicationContext();
        // The looper of this thread is the owner thread that every player call is compared against
        // or posted to.
        handlerThread = new HandlerThread("cast-system-player-owner");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Unwraps one level of cause, so an InvocationTargetException around an
     * IllegalStateException("x") yields "x"; a null or empty message falls back to the simple
     * class name.
     */
    public static String errorMessage(SystemPlayer player, Throwable t) {
        if (t.getCause() != null) {
            t = t.getCause();
        }
        String message = t.getMessage();
        return message == null || message.length() == 0 ? t.getClass().getSimpleName() : message;
    }

    public static void reset(SystemPlayer system) {
        // Listeners are cleared before release so the old player delivers no further callbacks
        // into this object.
        if (system.mediaPlayer != null) {
            system.mediaPlayer.setOnPreparedListener(null); system.mediaPlayer.setOnVideoSizeChangedListener(null);
            system.mediaPlayer.setOnSeekCompleteListener(null); system.mediaPlayer.setOnCompletionListener(null);
            system.mediaPlayer.setOnErrorListener(null); system.mediaPlayer.setOnInfoListener(null);
            system.mediaPlayer.release(); system.mediaPlayer = null;
        }
        system.handler.removeCallbacks(system.progressPoller);
        system.playbackInfo = PlaybackTiming.EMPTY;
        system.surface = null; system.seekTargetUs = -1L; system.seekOffsetUs = 0;
        system.pendingSeekUs = -1L; system.prepared = false; system.seeking = false; system.buffering = false;
        system.speedPending = false; system.speed = 1f;
        // Bumping the epoch makes any value captured before the reset differ from the current one.
        system.requiresVisibleFrame = false; system.audioGate.active = false; system.epochCounter.incrementAndGet();
        system.handler.removeCallbacks(system.positionPoller);
        // playbackState, volume, targetSpeed and eventListener are left as they were.
        system.ended = false; system.firstFrameReported = false; system.lastPositionUs = -1L;
    }

    public static void armFirstFrameGate(SystemPlayer player) {
        // Audio is muted only when a visible frame is required; the new epoch is included in the
        // info report.
        player.audioGate.active = player.requiresVisibleFrame;
        long epoch = player.epochCounter.incrementAndGet();
        player.reportInfo("system first-frame-audio-gate media requiresVisibleFrame=" + player.requiresVisibleFrame
                + " epoch=" + epoch);
    }

    public static boolean isPositionReadable(int state) {
        // Of these codes only 5 is named here, as STATE_READY; updatePlaybackInfo reads duration
        // and position only in these states.
        return state == 3 || state == STATE_READY || state == 4 || state == 6 || state == 8;
    }

    /** MediaPlayer accepts seekTo in the same states in which its position can be read. */
    public static boolean isSeekableState(int state) {
        return isPositionReadable(state);
    }

    public static boolean isValidSurface(Surface target) {
        return target != null && target.isValid();
    }

    public static long currentPositionOf(MediaPlayer player) {
        // Returns -1 for a null player or when the read throws; a negative reading is clamped to
        // 0.
        long position = -1L;
        if (player != null) {
            try {
                position = Math.max(0L, player.getCurrentPosition());
            } catch (Throwable t) {
                // position stays unknown
            }
        }
        return position;
    }

    /** Sets the speed through reflection on the playback params of the player. */
    public static void applyPlaybackSpeed(MediaPlayer player, float desired) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // setPlaybackParams is looked up by the runtime class of params, and setSpeed's return
        // value is what gets applied; any reflection failure propagates to the caller, which
        // startPlayback catches.
        Object params = MediaPlayer.class.getMethod("getPlaybackParams", (Class<?>[]) null).invoke(player, (Object[]) null);
        Object updated = params.getClass().getMethod("setSpeed", float.class).invoke(params, desired);
        MediaPlayer.class.getMethod("setPlaybackParams", params.getClass()).invoke(player, updated);
    }

    // ===================================================================
    // Lifecycle
    // ===================================================================

    @Override public void setReleaseCallback(ReleaseCallback2 listener) {
        // Bumping the counter shared with postLoad makes sequences issued before this release
        // differ from the current value.
        PositionTracker tracker = positionTracker;
        synchronized (tracker) {
            tracker.minimum += 1L;
        }
        DispatchTask release = new DispatchTask(this, listener, 0);
        // Runs inline on the owner thread; otherwise a refused post is reported to the listener,
        // and with a null listener, as release passes, the refusal goes unreported.
        if (Looper.myLooper() == handlerThread.getLooper()) release.run();
        else if (!handler.post(release) && listener != null) {
            listener.onError(new IllegalStateException("System player owner unavailable"));
        }
    }

    @Override public void release() {
        setReleaseCallback(null);
    }

    public void runOnOwnerThread(Runnable action) {
        // Unlike setReleaseCallback, a refused post is ignored here.
        if (Looper.myLooper() == handlerThread.getLooper()) action.run();
        else handler.post(action);
    }

    @Override public void setSurface(Surface nextSurface) {
        runOnOwnerThread(new DispatchTask(this, nextSurface, 1));
    }

    @Override public void setSurfaceSize(Surface targetSurface, int width, int height) {
        // Width and height are not used; only the surface is forwarded.
        setSurface(targetSurface);
    }

    @Override public void setErrorListener(SessionHandle listener) {
        this.eventListener = listener;
    }

    @Override public void loadMedia(PlaybackRequest request, Surface surface, long position,
            long intent, PlaybackPosition gate, PlaybackOptions predictor) {
        ErrorInfo2 error = CastHelpers.validateUriRequest(request);
        // Validation runs on the calling thread, so an unsupported request throws before anything
        // is posted.
        if (!error.supported) throw new IllegalArgumentException(error.message);
        postLoad(request.source.source, surface, position, intent, gate, predictor);
    }

    @Override public void loadMediaWithAnalytics(PlaybackRequest request, Surface surface, long position,
            long intent, MatchCondition analytics) {
        // The analytics object doubles as the gate, and no options are passed.
        loadMedia(request, surface, position, intent, analytics, null);
    }

    @Override public void setMediaSource(MediaSource2 source, Surface surface, long position, long playbackId) {
        postLoad(source, surface, position, playbackId, null, null);
    }

    @Override public void startRender(PlaybackRequest request, Surface surface, long position) {
        // Speed and play are queued after the start call, so they run on the owner thread in that
        // order.
        CastHelpers.startPlayback(this, request, surface, 0L, position);
        setPlaybackSpeed(targetSpeed);
        play();
    }

    @Override public void renderFrame(PlaybackRequest request, Surface surface, long position, PlaybackPosition gate) {
        runWhenAllowed(gate, true, new LoadTask(this, request, surface, position, gate, 0));
    }

    @Override public void addPositionListener(PlaybackPosition callback) {
        runWhenAllowed(callback, true, new AudioFault(this, 0));
    }

    public void runWhenAllowed(PlaybackPosition gate, boolean callerSensitive, Runnable action) {
        // A null gate or one not ready on the calling thread drops the action silently; otherwise
        // it is wrapped with the gate and flag and run on the owner thread.
        if (gate != null && gate.isReady()) runOnOwnerThread(new NotifyRunnable(this, gate, callerSensitive, action));
    }

    @Override public void setAnalyticsListener(MatchCondition analytics) {
        runWhenAllowed(analytics, false, new AudioFault(this, 1));
    }

    @Override public void removeListener(PlaybackPosition callback) {
        runWhenAllowed(callback, true, new AudioFault(this, 2));
    }

    /** Drops a load whose request id is older than the newest one seen, then prepares on the owner thread. */
    public void postLoad(MediaSource2 source, Surface rangeLabel,
            long durationRequired, long asOf, PlaybackPosition streamIdentity, PlaybackOptions callback) {
        // rangeLabel is the surface, durationRequired the start position and asOf the request id.
        if (streamIdentity != null && !streamIdentity.isReady()) return;
        PositionTracker tracker = positionTracker;
        SequenceToken seq;
        synchronized (tracker) {
            // Only an id strictly below the mark is dropped: with maximum 7, asOf 5 returns, while
            // asOf 9 sets maximum to 9 and stamps counter 3 as 4; asOf of 0 or less is never
            // dropped and never lowers the mark.
            if (asOf > 0L && asOf < tracker.maximum) {
                seq = null;
            } else {
                tracker.maximum = Math.max(tracker.maximum, asOf);
                seq = new SequenceToken(tracker.minimum += 1L);
            }
        }
        if (seq == null) return;
        runOnOwnerThread(new PrepareTask(this, streamIdentity, seq, callback, rangeLabel, asOf, source, durationRequired));
    }

    public void reportFirstFrame(String reason) {
        // Fires once until reset clears the flag, and stops the position poller.
        if (firstFrameReported) return;
        firstFrameReported = true;
        handler.removeCallbacks(positionPoller);
        reportInfo("system first-frame source=" + reason);
        // This call checks only for a listener, not isGateOpen, unlike the report methods.
        if (eventListener != null) eventListener.reportError(progressTime, reason);
    }

    public boolean applyVolume() {
        MediaPlayer target = mediaPlayer;
        // No player counts as success; a throwing setVolume is reported and returns false.
        if (target == null) return true;
        try {
            float gain = audioGate.active ? 0f : volume;
            target.setVolume(gain, gain);
            return true;
        } catch (Throwable t) {
            reportError(LegacyMediaUtils.buildSystemPlayerError(
                    "SYSTEM_VOLUME_FAILED", "volume", t));
            return false;
        }
    }

    // ===================================================================
    // Transport commands
    // ===================================================================

    @Override public void play() {
        runOnOwnerThread(new PlayerTask(this, 2));
    }

    @Override public void stop() {
        runOnOwnerThread(new PlayerTask(this, 4));
    }

    @Override public void setVolume(float volume) {
        runOnOwnerThread(new MediaProgress(this, volume, 1));
    }

    @Override public void setSpeedWithListener(float speed, PlaybackPosition callerSensitive) {
        runWhenAllowed(callerSensitive, true, () -> setPlaybackSpeed(speed));
    }

    @Override public void setPlaybackSpeed(float speed) {
        // On API 23 and up the speed is handed to the owner thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            runOnOwnerThread(new MediaProgress(this, speed, 0));
            return;
        }
        // Below API 23 a speed within 0.001 of 1, such as 1.0005, is accepted silently; 1.5
        // reports COMMAND_UNSUPPORTED.
        if (Math.abs(speed - 1f) <= 0.001f) return;
        reportError(new PlaybackError(ErrorCategory.COMMAND_UNSUPPORTED,
                "SYSTEM_SPEED_UNSUPPORTED", "System MediaPlayer speed requires API 23+.", null, 1));
    }

    @Override public void setPosition(long strategy, long positionUs) {
        runOnOwnerThread(new DeferredAction(0, strategy, positionUs, this));
    }

    @Override public void seekTo(long positionMs, long seekId, long seekMode) {
        // positionMs becomes the first argument of setPosition and seekId the second; seekMode is
        // not used.
        setPosition(positionMs, seekId);
    }

    @Override public void seekWithCallback(long requestId, long strategy, PlaybackPosition callerSensitive) {
        runWhenAllowed(callerSensitive, true, () -> setPosition(requestId, strategy));
    }

    @Override public JsonParser scheduleSeek(long positionUs, long maxAdjustmentUs, int priority) {
        // Returns the unsupported result at once without touching the player.
        return JsonParser.ofLong(maxAdjustmentUs, "LIVE_AUDIO_STATE_UNSUPPORTED");
    }

    @Override public void sendMetadata(long positionUs, StaleCheck timing) {
        // The epoch is read before posting, so a reset that runs first leaves the task holding an
        // older value than the counter.
        long epoch = epochCounter.get();
        runOnOwnerThread(new TimingTask(this, timing, epoch, positionUs, 0));
    }

    /**
     * The following setters accept and discard their arguments.
     */
    @Override public void setRepeatMode(int repeatMode) { }
    @Override public void setHardwareRendering(boolean shuffleModeEnabled) { }
    @Override public void setLooping(boolean enabled) { }
    @Override public void setPlayWhenReady(boolean enabled) { }
    @Override public void setAudioSessionId(int preference) { }
    @Override public void setViewportSize(int width, int height) { }
    @Override public void setBufferedRange(long edgeUs, long windowStartUs, long windowEndUs, boolean live) { }
    public void updateLiveOffsets(long offsetUs, long minOffsetUs, long maxOffsetUs) { }
    @Override public void setRenderListener(LiveTransportPlan plan) { }

    @Override public void setPlaybackListener(BufferPolicy policy) { CastHelpers.applyRepeatMode(this, policy); }

    // ===================================================================
    // State query
    // ===================================================================

    @Override public PlaybackTiming getMediaStatus() { return playbackInfo; }
    @Override public CapabilityConfig getPlaybackInfo() { return CapabilityConfig.DEFAULT; }
    @Override public PlaybackWindow getSeekRange() { return PlaybackWindow.DEFAULT; }
    /**
     * These return fixed values; the playbackState field is read only by isPlaying and
     * updatePlaybackInfo.
     */
    @Override public int getPlaybackState() { return 5; }
    @Override public boolean isLoading() { return true; }

    @Override public ErrorInfo2 getErrorInfo(PlaybackRequest request) { return CastHelpers.validateUriRequest(request); }
    @Override public TimeWindow getErrorState() { return TimeWindow.EMPTY; }

    @Override public SessionConfig2 getTrackSelection() { return SessionConfig2.DEFAULT; }
    @Override public int getTrackIndex(int type) { return 4; }

    public boolean isLive() { return playbackInfo.live; }
    public boolean isSeekable() { return playbackInfo.seekable; }
    @Override public boolean isPlaying() { return playbackState == STATE_READY; }
    @Override public boolean isReady() { return prepared; }

    // ===================================================================
    // Time queries
    // ===================================================================

    @Override public long getCurrentPosition() { return playbackInfo.positionMs; }
    @Override public long getDuration() { return playbackInfo.durationMs; }
    @Override public long getBufferedPosition() { return playbackInfo.bufferedMs; }

    public void startPlayback(MediaPlayer target) {
        try {
            target.start();
            if (speedPending) {
                float desired = speed;
                // The flag is cleared before applying, so a failed speed change is not retried on
                // the next start.
                speedPending = false;
                applyPlaybackSpeed(target, desired);
            }
            // The state becomes ready and polling starts only after start and any pending speed
            // succeed; any throw instead sets STATE_ERROR and reports the failure.
            playbackState = STATE_READY;
            startPositionPolling(target);
            reportState(STATE_READY);
        } catch (Throwable t) {
            playbackState = STATE_ERROR;
            reportError(LegacyMediaUtils.buildSystemPlayerError(
                    "SYSTEM_PLAY_FAILED", "start-after-seek", t));
        }
    }

    public void startPositionPolling(MediaPlayer target) {
        // Records a baseline position, then removes any pending poll before posting, so only one
        // poll is queued.
        lastPositionUs = currentPositionOf(target);
        handler.removeCallbacks(positionPoller);
        handler.postDelayed(positionPoller, POSITION_POLL_MS);
    }

    public void updatePlaybackInfo() {
        MediaPlayer prom = mediaPlayer;
        long duration = 0, position = 0;
        try {
            // Outside readable states, or when a read throws, duration and position stay 0.
            if (prom != null && isPositionReadable(playbackState)) {
                duration = Math.max(0L, prom.getDuration());
            }
        } catch (Throwable t) { duration = 0; }
        try {
            if (prom != null && isPositionReadable(playbackState)) {
                position = Math.max(0L, prom.getCurrentPosition());
            }
        } catch (Throwable t) { position = 0; }
        // The position is passed twice, the first flag is always false, and the second is true
        // only for a positive duration.
        playbackInfo = new PlaybackTiming(
                duration,
                position,
                position,
                false,
                duration > 0,
                progressTime,
                durationOffsetUs,
                startOffsetUs,
                SystemClock.elapsedRealtime());
        // Reposts itself while a player exists and has not ended; reset removes the pending post.
        if (prom != null && playbackState != STATE_ENDED) {
            handler.postDelayed(progressPoller, CALLBACK_INTERVAL_MS);
        }
    }

    // ===================================================================
    // Internals
    // ===================================================================

    public boolean isGateOpen() {
        PlaybackPosition identity = visibilityGate;
        // No gate means open; otherwise the gate's readiness decides.
        return identity == null || identity.isReady();
    }

    public void reportInfo(String details) {
        // All three report methods drop the event when the gate is closed or no listener is set,
        // and attach progressTime.
        if (isGateOpen() && eventListener != null) eventListener.reportInfo(progressTime, details);
    }

    public void reportState(int stateCode) {
        if (isGateOpen() && eventListener != null) eventListener.reportCode(stateCode, progressTime);
    }

    public void reportError(PlaybackError error) {
        if (isGateOpen() && eventListener != null) eventListener.updateState(progressTime, error);
    }

}
