/*
 * Serves the PlayerAdapter interface from an AirPlay mirroring session. Most playback queries
 * return fixed values. setMediaSource starts the session by taking audio focus and publishing a
 * PlaybackWindow. Surface, volume and viewport calls are forwarded to the AirPlayReceiver under
 * sessionId, gated by the stopped and released flags, neither of which is ever cleared. teardown
 * is the only path that sets released: it gives up focus, reports the end to the listener, posts a
 * stop to the mirror session and runs the release callback at most once.
 */
package app.mirror;

import android.media.AudioManager;
import android.os.SystemClock;
import android.view.Surface;

import app.cache.net.ExternalMirrorSession;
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
import app.capability.PlaybackRequest;
import app.capability.PlaybackTiming;
import app.capability.PlaybackWindow;
import app.capability.PlayerAdapter;
import app.capability.ReleaseCallback2;
import app.capability.SessionConfig2;
import app.capability.StaleCheck;
import app.capability.TimeWindow;
import cast.extension.CastHelpers;
import cast.route.JsonParser;
import com.pelvilia.receiver.airplay.AirPlayReceiver;

/**
 * Player adapter backed by the AirPlay mirroring renderer.
 */
public final class MirrorRenderer implements PlayerAdapter {
    public final long sessionId;
    public final ExternalMirrorSession mirror;
    public final AirPlayReceiver receiver;
    public final AudioManager audioManager;
    public final AudioFocusListener focusListener;
    /**
     * The surface accepted by setMediaSource; setSurface and setSurfaceSize act only when handed
     * this exact instance.
     */
    public volatile Surface surface;
    /**
     * Last requested level, clamped to 0..1 by setVolume; output sends 0 instead while muted.
     */
    public volatile float volume = 1.0f;
    public volatile boolean audioFocused;
    public volatile boolean muted;
    public volatile SessionHandle listener;
    public volatile PlaybackWindow playbackState = PlaybackWindow.DEFAULT;
    /**
     * Set once by teardown under the instance lock; after that, setReleaseCallback runs the new
     * callback at once.
     */
    public volatile boolean released;
    public volatile boolean stopped;
    /**
     * Guarded by the instance lock; it allows one owner and is cleared by teardown before being
     * called.
     */
    public ReleaseCallback2 releaseCallback;
    public long lastUpdateTime;
    public boolean paused;
    /**
     * Set by setMediaSource before audio focus is requested; zero means no start got that far.
     */
    public volatile long playbackId;
    /**
     * setSurfaceSize and setViewportSize forward layout only when both video dimensions are
     * positive.
     */
    public int videoWidth;
    public int videoHeight;
    public boolean audioStream;
    public volatile boolean focusHeld;
    public volatile boolean ready;

    public MirrorRenderer(long sessionId, ExternalMirrorSession mirror,
                    AirPlayReceiver receiver, AudioManager audioManager) {
        this.sessionId = sessionId;
        this.mirror = mirror;
        this.receiver = receiver;
        this.audioManager = audioManager;
        // Built with this renderer and passed to both requestAudioFocus and abandonAudioFocus,
        // which must receive the same listener instance.
        focusListener = new AudioFocusListener(this);
    }

    @Override public SessionConfig2 getTrackSelection() { return SessionConfig2.DEFAULT; }

    @Override public boolean isLoading() { return true; }

    @Override public void setAudioSessionId(int id) {}

    @Override public void setPlaybackListener(BufferPolicy policy) { CastHelpers.applyRepeatMode(this, policy); }

    @Override public CapabilityConfig getPlaybackInfo() { return CapabilityConfig.DEFAULT; }

    @Override public TimeWindow getErrorState() { return TimeWindow.EMPTY; }

    @Override public int getPlaybackState() { return 6; }

    @Override public void setPlayWhenReady(boolean look) {}

    @Override public boolean isPlaying() { return false; }

    @Override public boolean isReady() { return false; }

    @Override public long getCurrentPosition() { return 0L; }

    @Override public void setMediaSource(MediaSource2 item, Surface surface,
                    long load, long playbackId) {
        // Neither flag is ever cleared, so a stopped or released renderer cannot be started again.
        if (stopped || released) return;
        audioStream = item.type == MediaType.AUDIO;
        // Video needs a valid surface; an audio item skips this check, so its surface may be null.
        if (!audioStream && (surface == null || !surface.isValid())) {
            stopped = true;
            return;
        }
        this.playbackId = playbackId;
        this.surface = surface;
        // Focus counts only when the manager exists and grants AUDIOFOCUS_GAIN on the music
        // stream; a null manager or a denied request stops the session.
        audioFocused = audioManager != null
            && audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                                              AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (!audioFocused) {
            stopped = true;
            return;
        }
        focusHeld = true;
        long now = SystemClock.elapsedRealtime();
        // The window start is backdated by the mirror's pending duration, clamped at zero: at now
        // 10000 ms with 1500 pending it starts at 8500, and with 12000 pending it starts at 0.
        playbackState = new PlaybackWindow(3, playbackId,
                Math.max(0L, now - mirror.getPendingDuration()), now);
        SessionHandle l = listener;
        // The volatile listener is read once into a local so the null check and the call see the
        // same object.
        if (l != null) l.reportCode(4, playbackId);
    }

    @Override public void setAnalyticsListener(MatchCondition condition) {
        // Only a non-null, ready condition stops the session.
        if (condition != null && condition.isReady()) stop();
    }

    @Override public void play() {}

    @Override public void setPlaybackSpeed(float speed) {}

    @Override public void stop() {
        stopped = true;
    }

    @Override public void release() {
        stopped = true;
    }

    @Override public void setLooping(boolean looping) {}

    @Override public void setVolume(float volume) {
        if (Float.isNaN(volume)) return;
        // For example 1.7 becomes 1 and -0.2 becomes 0; a NaN returns above without being stored.
        this.volume = Math.max(0f, Math.min(1f, volume));
        updateOutputVolume();
    }

    @Override public void setRenderListener(LiveTransportPlan listener) {}

    @Override public void setReleaseCallback(ReleaseCallback2 callback) {
        boolean complete;
        // This shares the lock with teardown, so a callback is either stored before teardown reads
        // it or run here after teardown has finished, and is never lost.
        synchronized (this) {
            complete = released;
            if (!complete) {
                ReleaseCallback2 current = releaseCallback;
                if (current != null && current != callback) {
                    // A second, different owner is refused; registering the same callback again is
                    // allowed.
                    throw new IllegalStateException("mirror adapter already has a release owner");
                }
                releaseCallback = callback;
            }
        }
        if (complete) {
            callback.onReleased();
        } else {
            // Registering on a live renderer marks it stopped; the callback then waits for
            // teardown.
            stopped = true;
        }
    }

    @Override public void setErrorListener(SessionHandle listener) {
        this.listener = listener;
    }

    public void updateOutputVolume() {
        if (stopped || released) return;
        // Muting sends 0 while volume keeps the last requested level.
        receiver.setOutputVolume(sessionId, muted ? 0f : volume);
    }

    @Override public void setSurface(Surface surface) {
        // After a start, once a surface is held, any other surface, null included, stops the
        // session.
        if (playbackId != 0 && this.surface != null && this.surface != surface) {
            // A different surface after the start ends the session.
            stopped = true;
            return;
        }
        // Only a repeat call with the current surface reaches the receiver.
        if (stopped || released || surface == null || surface != this.surface) return;
        receiver.surfaceSizeChanged(sessionId);
    }

    @Override public void setSurfaceSize(Surface surface, int width, int height) {
        // setSurface runs first, so a mismatched surface can stop the session before the checks
        // below.
        setSurface(surface);
        if (stopped || released || surface == null || surface != this.surface) return;
        // Non-positive sizes, such as 0 by 1080, are ignored.
        if (width <= 0 || height <= 0) return;
        receiver.surfaceSizeChanged(sessionId, width, height);
        // Layout is reported only once video dimensions are known.
        if (videoWidth > 0 && videoHeight > 0) {
            receiver.videoLayoutReady(sessionId, width, height);
        }
    }

    @Override public void setViewportSize(int width, int height) {
        if (stopped || released || videoWidth <= 0 || videoHeight <= 0) return;
        receiver.videoLayoutReady(sessionId, width, height);
    }

    public void teardown() {
        ReleaseCallback2 callback;
        synchronized (this) {
            // Only the first call proceeds; later calls return at once.
            if (released) return;
            released = true;
            callback = releaseCallback;
            // Cleared under the lock so the callback runs once, outside the lock.
            releaseCallback = null;
        }
        // Focus is given back only if it was granted in setMediaSource.
        if (audioFocused && audioManager != null) audioManager.abandonAudioFocus(focusListener);
        SessionHandle l = listener;
        // The end report goes out only if a playback id was set.
        if (l != null && playbackId != 0) l.reportCode(8, playbackId);
        // The mirror stop is posted before the owner hears of the release.
        mirror.postStop();
        if (callback != null) callback.onReleased();
    }

    @Override public long getDuration() { return 0L; }

    @Override public long getBufferedPosition() { return 0L; }

    @Override public PlaybackWindow getSeekRange() {
        // Once stopped or released, the default window is reported instead of the last one
        // published.
        return stopped || released ? PlaybackWindow.DEFAULT : playbackState;
    }

    @Override public PlaybackTiming getMediaStatus() {
        return CastHelpers.createPlaybackSnapshot(this);
    }

    @Override public ErrorInfo2 getErrorInfo(PlaybackRequest item) {
        return CastHelpers.validateUriRequest(item);
    }

    @Override public void setSpeedWithListener(float speed, PlaybackPosition cb) {
        CastHelpers.setSpeedIfAllowed(this, speed, cb);
    }

    @Override public void setHardwareRendering(boolean enable) {}

    @Override public void startRender(PlaybackRequest item, Surface surface,
                    long position) {
    }

    @Override public JsonParser scheduleSeek(long presentationTimeMs, long rendered, int behavior) {
        // No seek happens; the answer carries rendered with an unsupported-state label.
        return JsonParser.ofLong(rendered, "LIVE_AUDIO_STATE_UNSUPPORTED");
    }

    @Override public void removeListener(PlaybackPosition cb) {
        CastHelpers.playIfAllowed(this, cb);
    }

    @Override public void addPositionListener(PlaybackPosition cb) {
        // The callback is only asked isReady; it is not stored.
        if (cb != null) cb.isReady();
    }

    @Override public void renderFrame(PlaybackRequest item, Surface surface,
                    long divisor, PlaybackPosition cb) {
        CastHelpers.renderToSurface(this, item, surface, divisor, cb);
    }

    @Override public void seekTo(long position, long divisor, long timestamp) {}

    @Override public void seekWithCallback(long position, long divisor,
                    PlaybackPosition cb) {
        CastHelpers.seekIfAllowed(this, position, divisor, cb);
    }

    @Override public void setRepeatMode(int repeatMode) {}

    @Override public void setBufferedRange(long generation, long sequence, long offset,
                    boolean behavior) {
    }

    @Override public void setPosition(long position, long viewport) {
    }

    @Override public int getTrackIndex(int index) {
        return 4;
    }

    @Override public void sendMetadata(long position, StaleCheck behavior) {
        // Needs a current stale check, a matching playback id and a live renderer; a report
        // carrying the id of an earlier start is dropped.
        if (behavior == null || !behavior.isCurrent() || position != playbackId
                || stopped || released) return;
        // Visibility is confirmed only for the current playback id.
        receiver.confirmVisible(sessionId);
    }

    @Override public void loadMedia(PlaybackRequest item, Surface surface,
                    long position, long divisor, PlaybackPosition cb,
                    PlaybackOptions options) {
        // The callback is cast to MatchCondition, so it must also implement that type or a
        // ClassCastException follows.
        CastHelpers.dispatchPlaybackRequest(this, item, surface, position, divisor, (MatchCondition) cb, options);
    }

    @Override public void loadMediaWithAnalytics(PlaybackRequest item, Surface surface,
                    long position, long divisor, MatchCondition condition) {
        // condition must not be null, and nothing starts unless it reports ready.
        if (!condition.isReady()) return;
        CastHelpers.startPlayback(this, item, surface, position, divisor);
    }
}
