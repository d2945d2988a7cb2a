/*
 * Presents a replaceable WebPageSession as a PlayerAdapter. Loads, stops and releases are posted
 * to the handler held by bridge, where EngineSwapTask swaps the engine and EngineReleaseTask
 * releases it. Release happens once: setReleaseCallback queues observers under lock and posts a
 * single release task. finishRelease then records the outcome, notifies the queued observers, and
 * later callers get the stored outcome immediately. Playback queries mostly return fixed idle
 * values, most setters are no-ops, and a few calls go to CastHelpers.
 */
package app.system;

import android.os.Handler;
import android.view.Surface;

import app.cache.net.MatchCondition;
import app.cache.net.SessionHandle;
import app.capability.BufferPolicy;
import app.capability.CapabilityConfig;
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
import app.task.DispatchRunnable;
import app.task.ListenerAdapter;
import cast.extension.CastHelpers;
import cast.route.JsonParser;
import com.pelvilia.receiver.webpage.WebPageModule;

import java.util.ArrayList;

public final class WebPageProxyPlayer implements PlayerAdapter {
    public final ModuleHolder moduleHolder;
    public final ListenerAdapter bridge;
    /**
     * Guards observers, releaseRequested, releaseDone and failure. finishRelease also clears
     * engine while holding it.
     */
    public final Object lock = new Object();
    /**
     * Observers waiting for the release outcome, capped at 16. They are emptied when finishRelease
     * runs.
     */
    public final ArrayList<ReleaseCallback2> observers = new ArrayList<>();
    /**
     * Set by EngineSwapTask to the position of the latest load.
     */
    public long position;
    public volatile SessionHandle listener;
    /**
     * Set on the first release request. After that, any EngineSwapTask that runs returns without
     * building an engine.
     */
    public volatile boolean released;
    public boolean releaseRequested;
    public boolean releaseDone;
    public Throwable failure;
    /**
     * Written by EngineSwapTask and read by EngineReleaseTask. finishRelease clears it only when
     * release succeeds.
     */
    public WebPageSession engine;

    public WebPageProxyPlayer(WebPageModule module) {
        bridge = new ListenerAdapter(2, module.mainHandler);
        moduleHolder = new ModuleHolder(module);
     }

    @Override
    public void loadMedia(PlaybackRequest networkParams, Surface request, long resolvedStartPositionUs,
                          long version, PlaybackPosition resumePositionUs, PlaybackOptions playbackExtras) {
        // The PlaybackPosition is cast to MatchCondition, so any other implementation fails here
        // with ClassCastException.
        CastHelpers.dispatchPlaybackRequest(this, networkParams, request, resolvedStartPositionUs, version,
                (MatchCondition) resumePositionUs, playbackExtras);
    }

    @Override
    public void loadMediaWithAnalytics(PlaybackRequest networkParams, Surface request, long resolvedStartPositionUs,
                                       long version, MatchCondition resumePositionUs) {
        // Worked trace: a call with (req, surf, 500, 7, cond) builds a task holding timestamp 500
        // and position 7. The task then calls the new engine with (req, surf, 500, 7, cond) and
        // sets proxy.position to 7.
        EngineSwapTask swap = new EngineSwapTask(this, resumePositionUs, version, networkParams, request, resolvedStartPositionUs);
        ((Handler) bridge.target).post(swap);
    }

    @Override
    public void setMediaSource(MediaSource2 source, Surface surface, long startPositionUs, long playbackId) {
        // This player takes media only through the request-based load methods.
        throw new IllegalStateException("Generation is required");
    }

    @Override
    public void play() {
    }

    @Override
    public void stop() {
        // Posting to the same handler as swaps means the stop reaches whichever engine is current
        // when the task runs.
        EngineReleaseTask stop = new EngineReleaseTask(this, 1);
        ((Handler) bridge.target).post(stop);
    }

    @Override
    public void release() {
        setReleaseCallback(null);
    }

    @Override
    public void setReleaseCallback(ReleaseCallback2 afterEvaluate) {
        // Set before taking the lock, so loads queued on the handler stop building engines even
        // while this call waits for the lock.
        released = true;
        Throwable done;
        boolean schedule = false;
        // Callers that cannot be queued are answered right away.
        boolean immediate = true;
        synchronized (lock) {
            // Release already finished, so this caller is answered at once with the stored
            // outcome: onReleased for a null failure, otherwise onError.
            if (releaseDone) done = failure;
            else {
                if (afterEvaluate != null) {
                    // At the cap, the extra caller gets onError with the capacity error right
                    // away. The release itself still goes ahead if it has not been requested yet.
                    if (observers.size() >= 16) {
                        done = new IllegalStateException("Browser release observer capacity reached");
                    } else {
                        observers.add(afterEvaluate);
                        done = null;
                        immediate = false;
                    }
                } else {
                    // release() passes null: it only asks for release and has nobody to notify.
                    done = null;
                    immediate = false;
                }
                // Only the first request schedules work. For example, three calls before
                // completion queue three observers but post one release task.
                if (!releaseRequested) {
                    releaseRequested = true;
                    schedule = true;
                }
            }
        }
        // Immediate answers run outside the lock, and exceptions thrown by the callback are
        // swallowed.
        if (immediate && afterEvaluate != null) {
            try {
                if (done == null) afterEvaluate.onReleased();
                else afterEvaluate.onError(done);
            } catch (RuntimeException ignored) {
            }
        }
        if (!schedule) return;
        boolean posted;
        // If the handler throws or refuses the task, release completes with that failure, and
        // every queued observer gets onError.
        try {
            EngineReleaseTask release = new EngineReleaseTask(this, 0);
            posted = ((Handler) bridge.target).post(release);
        } catch (RuntimeException | LinkageError releaseFailure) {
            finishRelease(releaseFailure);
            return;
        }
        if (!posted) {
            finishRelease(new IllegalStateException("Browser owner thread unavailable"));
        }
    }

    /**
     * The first outcome wins, and later calls return at once. On failure the engine reference is
     * kept, since it was not released.
     */
    public void finishRelease(Throwable stopFailure) {
        ArrayList<ReleaseCallback2> snapshot;
        synchronized (lock) {
            if (releaseDone) return;
            releaseDone = true;
            failure = stopFailure;
            if (stopFailure == null) engine = null;
            // Observers are copied and cleared under the lock and notified after it, so callback
            // code never runs while holding the lock. Any caller arriving meanwhile sees
            // releaseDone and is answered directly.
            snapshot = new ArrayList<>(observers);
            observers.clear();
        }
        for (ReleaseCallback2 callback : snapshot) {
            if (callback == null) continue;
            try {
                if (stopFailure == null) callback.onReleased();
                else callback.onError(stopFailure);
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public void setRepeatMode(int repeatMode) {
    }

    @Override
    public void setVolume(float volume) {
    }

    @Override
    public void seekTo(long positionUs, long version, long payloadChecksum) {
    }

    @Override
    public void setLooping(boolean loop) {
    }

    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setSurfaceSize(Surface surface, int width, int height) {
    }

    @Override
    public void setHardwareRendering(boolean enable) {
    }

    @Override
    public void setViewportSize(int width, int height) {
    }

    @Override
    public void sendMetadata(long resolvedStartPositionUs, StaleCheck isStale) {
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
    }

    /**
     * These queries report fixed values and never consult the engine.
     */
    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public int getPlaybackState() {
        return 1;
    }

    @Override
    public long getCurrentPosition() {
        return 0L;
    }

    @Override
    public void setPosition(long positionMs, long hlsSegmentIndex) {
    }

    @Override
    public long getBufferedPosition() {
        return 0L;
    }

    @Override
    public void setBufferedRange(long scrubPositionMs, long hlsSegmentIndex, long bufferedPositionMs, boolean allowsSeeking) {
    }

    @Override
    public long getDuration() {
        return 0L;
    }

    @Override
    public void startRender(PlaybackRequest request, Surface surface, long version) {
    }

    @Override
    public void renderFrame(PlaybackRequest request, Surface surface, long version, PlaybackPosition listener) {
        CastHelpers.renderToSurface(this, request, surface, version, listener);
    }

    @Override
    public int getTrackIndex(int trackController) {
        // A constant 4 regardless of the requested controller.
        return 4;
    }

    @Override
    public JsonParser scheduleSeek(long positionUs, long version, int trackIndex) {
        // Always answered with the given version and an unsupported code; no seek is scheduled.
        return JsonParser.ofLong(version, "LIVE_AUDIO_STATE_UNSUPPORTED");
    }

    @Override
    public void addPositionListener(PlaybackPosition listener) {
        // The listener's isReady is called and its result discarded.
        if (listener != null) listener.isReady();
    }

    @Override
    public void removeListener(PlaybackPosition listener) {
        CastHelpers.playIfAllowed(this, listener);
    }

    @Override
    public void seekWithCallback(long positionUs, long version, PlaybackPosition listener) {
        CastHelpers.seekIfAllowed(this, positionUs, version, listener);
    }

    @Override
    public void setSpeedWithListener(float speed, PlaybackPosition listener) {
        CastHelpers.setSpeedIfAllowed(this, speed, listener);
    }

    @Override
    public void setPlaybackSpeed(float resumePositionUs) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void setAudioSessionId(int audioSessionId) {
    }

    @Override
    public void setRenderListener(LiveTransportPlan plan) {
        CastHelpers.applyLiveTransportPlan(this, plan);
    }

    @Override
    public void setPlaybackListener(BufferPolicy policy) {
    }

    @Override
    public CapabilityConfig getPlaybackInfo() {
        return CapabilityConfig.DEFAULT;
    }

    @Override
    public SessionConfig2 getTrackSelection() {
        return SessionConfig2.DEFAULT;
    }

    @Override
    public TimeWindow getErrorState() {
        return TimeWindow.EMPTY;
    }

    @Override
    public PlaybackTiming getMediaStatus() {
        return CastHelpers.createPlaybackSnapshot(this);
    }

    @Override
    public PlaybackWindow getSeekRange() {
        return PlaybackWindow.DEFAULT;
    }

    @Override
    public ErrorInfo2 getErrorInfo(PlaybackRequest networkParams) {
        return CastHelpers.validateUriRequest(networkParams);
    }

    @Override
    public void setErrorListener(SessionHandle listener) {
        // Stored at once so that engines built later by EngineSwapTask inherit it. The rest is
        // posted to the handler as dispatch code 9.
        this.listener = listener;
        DispatchRunnable attach = new DispatchRunnable(this, listener, 9);
        ((Handler) bridge.target).post(attach);
    }

    @Override
    public void setAnalyticsListener(MatchCondition audioOutput) {
        // Handled on the handler thread as dispatch code 8.
        DispatchRunnable configure = new DispatchRunnable(this, audioOutput, 8);
        ((Handler) bridge.target).post(configure);
    }

}
