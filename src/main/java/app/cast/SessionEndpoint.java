/*
 * Wraps one PlaybackSession to drive its image path: checking loader params, applying viewport
 * updates, preparing images or an image queue, snapshotting params and stopping. Loader params
 * carry a renderer and a media generation, and the checks compare both with the session's current
 * values under the session lock, so work from a stale renderer or an older generation is dropped.
 * Fields changed here are set inside synchronized(session), while listener dispatch, state
 * emission and renderer callbacks run after the lock is released.
 */
package app.cast;

import app.cache.net.MatchCondition;
import app.capability.CanvasState;
import app.capability.LoadRequest;
import app.capability.LoaderParams;
import app.capability.MediaSource2;
import app.capability.PlaybackRequest;
import app.capability.PlaybackSession;
import app.capability.PlayerAdapter;
import app.capability.SessionFlags;
import app.capability.VideoFormat;
import app.capability.ViewportConfig;
import app.legal.ManifestIndex;
import app.image.ImageRenderer;
import app.image.PrepareQueueTask;
import app.system.DeferredRunnable;
import app.update.DeferredAction;

import java.util.ArrayList;

public final class SessionEndpoint {
    public final PlaybackSession session;

    /**
     * True only while the session mode is ready, the params name the session's current renderer
     * and media generation, and the current media is an image; any mismatch marks the params as
     * stale.
     */
    public final boolean isCurrent(LoaderParams endpoint) {
        synchronized (this.session) {
            PlaybackSession playbackSession = this.session;
            if (playbackSession.playbackMode.isReady() && endpoint.source == playbackSession.imageRenderer && endpoint.positionUs == playbackSession.mediaGeneration && PlaybackSession.isImageMedia(playbackSession.currentMedia)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Stores the viewport and the renderer's canvas state on the session and notifies listeners,
     * but only for params whose renderer and generation are still current and whose listener, if
     * any, is ready; otherwise the update is dropped silently.
     */
    public final void updateViewport(LoaderParams endpoint, ViewportConfig state) {
        ManifestIndex stateEvent;
        PlaybackSession playbackSession = this.session;
        ImageRenderer viewModel = endpoint.source;
        if (viewModel != null) {
            CanvasState viewportState = viewModel.viewModel;
            synchronized (playbackSession) {
                if (endpoint.source == playbackSession.imageRenderer && endpoint.positionUs == playbackSession.mediaGeneration && playbackSession.playbackMode.isReady()) {
                    MatchCondition matchCondition = endpoint.listener;
                    if (matchCondition != null && !matchCondition.isReady()) {
                        return;
                    }
                    playbackSession.playerState = state;
                    playbackSession.canvasState = viewportState;
                    // The event is built under the lock from the current playback stage and
                    // dispatched after the lock is released, so listener callbacks run outside the
                    // session lock.
                    stateEvent = playbackSession.createStateEvent(playbackSession.playbackStage);
                } else {
                    return;
                }
            }
            playbackSession.listeners.dispatch(stateEvent, state, viewportState);
        }
    }

    /**
     * Rejects NaN, infinite, zero and negative speeds before preparing; 1.0f is accepted while
     * 0.0f throws IllegalArgumentException.
     */
    public final void prepareImage(MediaSource2 request, float shot) {
        PlaybackSession playbackSession = this.session;
        if (!Float.isNaN(shot) && !Float.isInfinite(shot) && shot > 0.0f) {
            playbackSession.prepare(PlaybackRequest.fromSource(request), shot, true, SessionFlags.EMPTY, SessionFlags.EMPTY);
            return;
        }
        throw new IllegalArgumentException("Initial playback speed must be finite and positive.");
    }

    /**
     * Same speed check as prepareImage, but passes the deferred action in the last slot and
     * returns prepare's long result.
     */
    public final long prepareImageDeferred(MediaSource2 request, float shot, DeferredAction t) {
        PlaybackSession playbackSession = this.session;
        if (!Float.isNaN(shot) && !Float.isInfinite(shot) && shot > 0.0f) {
            return playbackSession.prepare(PlaybackRequest.fromSource(request), shot, true, SessionFlags.EMPTY, t);
        }
        throw new IllegalArgumentException("Initial playback speed must be finite and positive.");
    }

    /**
     * Asks the seek tracker, under the session lock, whether a seek is still in progress at the
     * session's position and the current wall-clock time.
     */
    public final boolean isActive() {
        boolean isSeekPending;
        synchronized (this.session) {
            isSeekPending = this.session.seekTracker.isSeekInProgress(this.session.positionMs, System.currentTimeMillis());
        }
        return isSeekPending;
    }

    public final void loadImageQueue(ArrayList<MediaSource2> playerList, int startPositionMs, CanvasState videoBounds, SenderHandle handle) {
        PlaybackSession playbackSession = this.session;
        SessionFlags sessionFlags = handle.resolve();
        ImageRenderer imageRenderer = null;
        long generation;
        int max;
        VideoFormat videoFormat;
        PlayerAdapter playerAdapter;
        synchronized (playbackSession) {
            // Flags that are not ready abort before any change, including the generation bump.
            if (!sessionFlags.isReady()) {
                return;
            }
            // The generation advances even for an empty list, so callbacks tagged with the
            // previous generation become stale although nothing new starts.
            playbackSession.nextMediaGeneration();
            if (playerList.isEmpty()) {
                return;
            }
            playbackSession.playbackMode = sessionFlags;
            playbackSession.beginRenderAttempt("image queue");
            generation = playbackSession.mediaGeneration;
            playbackSession.firstFrameRendered = false;
            playbackSession.lastFrameSource = "";
            playbackSession.cancelStopGrace();
            // Clamps the start index into the list; with three items, 5 becomes 2 and -1 becomes
            // 0.
            max = Math.max(0, Math.min(playerList.size() - 1, startPositionMs));
            playbackSession.currentMedia = playerList.get(max);
            videoFormat = playbackSession.videoSize = VideoFormat.DEFAULT;
            playbackSession.refreshCapabilities();
            playbackSession.restoreState = null;
            playbackSession.pendingVideoMedia = null;
            playbackSession.pendingVideoAutoPlay = false;
            playbackSession.pendingVideoSurfaceRefresh = false;
            playbackSession.playIntent = false;
            playerAdapter = playbackSession.adapter;
            playbackSession.playbackStage = 2;
            playbackSession.logStatus("prepare image queue count=" + playerList.size() + " currentIndex=" + max);
            // Without a renderer the queue is parked as a pending LoadRequest holding a copy of
            // the list and the new generation; otherwise the renderer is captured for use after
            // the lock.
            if (playbackSession.imageRenderer == null) {
                playbackSession.pendingImageRequest = new LoadRequest(null, 3, null, new ArrayList(playerList), 0, 0, "", max, videoBounds, false, playbackSession.mediaGeneration);
                playbackSession.logStatus("prepare image queue awaiting renderer count=" + playerList.size());
            } else {
                imageRenderer = playbackSession.imageRenderer;
            }
        }
        // Work from here on runs outside the lock, tied to the generation captured inside it.
        if (playerAdapter != null) {
            playerAdapter.setAnalyticsListener(playbackSession.adapterToken(playerAdapter, generation, true));
        }
        playbackSession.notifyVideoSize(videoFormat);
        playbackSession.emitState(2);
        playbackSession.publishState();
        if (imageRenderer != null) {
            MatchCondition matchCondition = playbackSession.imageToken(imageRenderer, generation, false);
            if (!playerList.isEmpty()) {
                // The prepare task is posted to the renderer's main thread, wrapped with a token
                // for this generation.
                PrepareQueueTask callback = new PrepareQueueTask(imageRenderer, generation, playerList, max, videoBounds);
                DeferredRunnable runnable = new DeferredRunnable(imageRenderer, matchCondition, generation, callback, 1);
                imageRenderer.runOnMain(runnable);
            }
        }
    }

    /** The session's current image params, as snapshot() reads them. */
    public final LoaderParams current() {
        return snapshot();
    }

    /**
     * Copies renderer, bridge, generation, surface size and an image token under one lock so they
     * agree; the ready flag is true only for a ready mode with image media.
     */
    public final LoaderParams snapshot() {
        LoaderParams loaderParams;
        synchronized (this.session) {
            boolean z = this.session.playbackMode.isReady() && PlaybackSession.isImageMedia(this.session.currentMedia);
            loaderParams = new LoaderParams(this.session.imageRenderer, this.session.legacyBridge, this.session.mediaGeneration, this.session.surfaceWidth, this.session.surfaceHeight, z, this.session.imageToken(this.session.imageRenderer, this.session.mediaGeneration, false));
        }
        return loaderParams;
    }

    /**
     * force calls the session's stop directly with -1 for both trailing values; otherwise it
     * defers to the session's requestStop. Either way the handle is resolved to flags first.
     */
    public final void requestStop(SenderHandle reason, boolean force) {
        PlaybackSession playbackSession = this.session;
        if (force) {
            playbackSession.stop(true, reason.resolve(), -1L, -1L);
        } else {
            playbackSession.requestStop(reason.resolve());
        }
    }

    public SessionEndpoint(PlaybackSession session) {
        this.session = session;
    }
}
