package app.player.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cache.net.DlnaSession;
import app.capability.CanvasState;
import app.capability.ChannelWriter;
import app.capability.LoaderParams;
import app.capability.LogHolder;
import app.capability.MediaSource2;
import app.capability.MediaType;
import app.capability.NamedThreadFactory;
import app.capability.PlaybackSession;
import app.capability.PlaybackSnapshot2;
import app.capability.PlayerAdapter;
import app.capability.PlayerListener;
import app.capability.ResourceConfig;
import app.capability.SeekPhase;
import app.capability.SeekResult;
import app.capability.SeekSource;
import app.capability.VideoFormat;
import app.capability.ViewportConfig;
import app.capability.ZoomState;
import app.cast.PlaybackCallbacks;
import app.cast.SessionEndpoint;
import app.event.MetadataEvent;
import app.image.ImageRenderer;
import app.image.ViewportScrollTask;
import app.legal.ManifestIndex;
import app.task2.DispatchTask;
import app.update.BitMatrix;
import cast.extension.CastHelpers;
import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import fenribex.FenriBexEngine;
import fenribex.SyncEngine;
import player.legacy.LegacyPlayerUtils;

public final class PlayerView extends FrameLayout implements PlayerListener, NamedThreadFactory {

    public final TextView durationText;
    public final TextView positionText;
    public final ImageView audioCover;
    public final TextView audioSubtitle;
    public final LinearLayout audioContainer;
    public final SuperResolutionView videoView;

    public final PlayPauseIcon timeBar;
    public final TextView bitrateText;
    public final TextView audioTrackButton;
    public final TextView controlsRightText;
    public final LinearLayout bottomBar;
    public final PlayPauseIcon controlsBackButton;
    public final TextView controlsTitleView;
    public final TextView controlsSeparatorView;
    public final LinearLayout controlsRow;
    public final LinearLayout controlsRowContent;
    public final FrameLayout imageContainer;
    public final FrameLayout bottomPanel;
    public final FrameLayout centerActionLayout;
    public final VideoSurfaceLayout surfaceContainer;
    public final CenterActionController aspectControl;
    public final LoadingOverlay loadingController;

    public final DeferredSurfaceState gestureDetectorState;
    public final RenderTargetState animator;

    public final SeekBarHolder controlState;

    /**
     * Off-thread callbacks are re-posted here so view state is only touched on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final PlayerTask bufferingTask;
    public final PlayerTask hideOverlayTask;
    public final PlayerTask captionHandler;
    public final PlayerTask aspectHandler;
    public final PlayerTask loadingTimeoutTask;
    public final PlayerTask hideControlsTask;
    public final PlayerTask hideOverlayRunnable;
    public final PlayerTask controlsRunnable;
    public final PlayerTask pendingProjectionTask;

    public boolean attached;
    public boolean deferControls;
    public boolean controlsVisible2;
    public boolean controlsLocked2;
    public boolean hasPendingFrame;
    public boolean isPrepared;

    public boolean isLoading;
    public float aspectRatio;
    public int playbackState2;
    public int surfaceHeight;
    public int currentState;
    public long lastFrameTime2;
    public long bufferedPosition;
    public long lastSeekTime;
    /**
     * Volatile so a snapshot stored by notifySurface is seen by other threads.
     */
    public volatile PlaybackSnapshot2 lastSnapshot;

    public boolean enhancedRendering;
    public boolean enhancementFallback;
    public MetadataEvent pendingRequest;

    public volatile PlaybackSession player;

    public LogHolder hostListener;
    public SyncEngine cacheListener;
    public PlayerStateHolder stateHolder;

    public final Object controlsLock;
    public final Object surfaceLock;

    @Override
    public final void onSeekEvent(SeekResult result) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new DispatchTask(this, result, 13));
            return;
        }
        long generation = result.generation;
        long seekId = result.seekId;
        SeekPhase phase = result.phase;
        LoadingOverlay controller = loadingController;
        if (phase == SeekPhase.SEEK_REQUESTED) {
            long fromMs = result.fromMs;
            long targetMs = result.targetMs;
            updateProgress(targetMs, fromMs);
            SeekFeedbackTracker tracker = controller.seekTracker;
            long normalizedGeneration = Math.max(0L, generation);
            // A new generation starts a fresh seek sequence.
            if (tracker.generation != normalizedGeneration) {
                tracker.generation = normalizedGeneration;
                tracker.latestRequestedId = 0L;
                tracker.latestConfirmedId = 0L;
                tracker.pendingSeekId = -1L;
            }
            long normalizedSeekId = Math.max(0L, seekId);
            if (normalizedSeekId > 0L) {
                // Requests at or below the highest confirmed id are stale. With latestConfirmedId
                // 4, a request with id 4 is dropped.
                if (normalizedSeekId <= tracker.latestConfirmedId) {
                    LegacyPlayerUtils.logPlayback("seek-feedback-ignored",
                            ReceiverConstants.startLogLine(generation, "reason=stale-request generation=", " seekId=")
                                    .append(seekId).append(" targetMs=").append(targetMs).toString());
                    return;
                }
                long latestRequested = tracker.latestRequestedId;
                // Only ids strictly below the latest request are dropped, so a repeat of the
                // latest id is accepted again. With latestRequestedId 7, id 6 is dropped and id 7
                // passes.
                if (normalizedSeekId < latestRequested) {
                    LegacyPlayerUtils.logPlayback("seek-feedback-ignored",
                            ReceiverConstants.startLogLine(generation, "reason=stale-request generation=", " seekId=")
                                    .append(seekId).append(" targetMs=").append(targetMs).toString());
                    return;
                }
                tracker.latestRequestedId = Math.max(latestRequested, normalizedSeekId);
            }
            // Ids of zero or less become 0, marking an untracked request. -1 means nothing is
            // pending.
            tracker.pendingSeekId = normalizedSeekId;
            controller.seekInProgress = true;
            controller.seekTargetMs = targetMs;
            // fromMs comes from the live position source, not from result.fromMs, which only feeds
            // updateProgress.
            controller.fromMs = controller.positionSource.getPositionMs();
            controller.lastProgressMs = -1L;
            controller.progressObserved = false;
            boolean wasPresenting = controller.presentedFrame;
            boolean wasSeekPending = controller.seekPending;
            long presentedStartedMs = controller.presentedStartMs;
            long now = SystemClock.uptimeMillis();
            long currentPositionMs = controller.fromMs;
            // A large DLNA seek shortly after the first frame is treated as a resume and deferred.
            if (result.source == SeekSource.DLNA_SEEK
                    && wasPresenting && !wasSeekPending && presentedStartedMs >= 0L && now >= presentedStartedMs
                    && now - presentedStartedMs <= 2000L
                    && Math.abs(Math.max(0L, targetMs) - Math.max(0L, currentPositionMs)) >= 5000L) {
                // The loading overlay is hidden now and re-shown by startupSeekShowTask after 250
                // ms, and startupSeekTask runs after 3000 ms. Example: first frame at uptime
                // 10000, seek at 11500 from 0 to 90000 ms, so it is within 2000 ms, more than 5000
                // ms away, and deferred.
                controller.seekPending = true;
                controller.startupSeeking = true;
                controller.hideLoadingImmediately("startup-resume-seek");
                controller.handler.postDelayed(controller.startupSeekShowTask, 250L);
                controller.handler.postDelayed(controller.startupSeekTask, 3000L);
                StringBuilder builder = new StringBuilder("generation=");
                builder.append(generation);
                ReceiverConstants.appendSeekFields(builder, " seekId=", seekId, " targetMs=");
                LegacyPlayerUtils.logPlayback("startup-seek-deferred", builder.append(targetMs).append(" fromMs=").append(controller.fromMs).toString());
            } else {
                controller.showSeekOverlay("seek-requested");
            }
            return;
        }
        SeekPhase seekConfirmedPhase = SeekPhase.SEEK_CONFIRMED;
        if (phase == seekConfirmedPhase) {
            SeekFeedbackTracker tracker = controller.seekTracker;
            long normalizedGeneration = Math.max(0L, generation);
            if (tracker.generation != normalizedGeneration) {
                tracker.generation = normalizedGeneration;
                tracker.latestRequestedId = 0L;
                tracker.latestConfirmedId = 0L;
                tracker.pendingSeekId = -1L;
            }
            long normalizedSeekId = Math.max(0L, seekId);
            boolean matched;
            if (normalizedSeekId <= 0L) {
                // A confirmation without a positive id matches only an untracked request, that is,
                // pendingSeekId 0.
                matched = tracker.pendingSeekId == 0L;
            } else {
                // The confirmed high-water mark rises even when nothing matches, so later requests
                // with ids at or below it are ignored.
                tracker.latestConfirmedId = Math.max(tracker.latestConfirmedId, normalizedSeekId);
                long pendingSeekId = tracker.pendingSeekId;
                // Any confirmation at or beyond the pending id matches. With pending 5, a
                // confirmation for 6 clears it, but 4 does not.
                matched = pendingSeekId > 0L && normalizedSeekId >= pendingSeekId;
            }
            // A match while no seek is in progress still clears the pending id, then falls through
            // and is logged as stale.
            if (matched) {
                tracker.pendingSeekId = -1L;
                if (controller.seekInProgress) {
                    controller.resetStartupSeek();
                    controller.hideLoading("seek-confirmed", true);
                    return;
                }
            }
            LegacyPlayerUtils.logPlayback("seek-feedback-ignored",
                    ReceiverConstants.startLogLine(generation, "reason=stale-confirmation generation=", " seekId=")
                            .append(seekId).toString());
        }
    }

    public final boolean hasMedia() {
        // True only with a session whose current capabilities have flipped set.
        return player != null && player.currentCapabilities().flipped;
    }

    @Override
    public final void onLayoutUpdate(MetadataEvent request) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread only the newest request is kept. isPrepared lets just one
            // pendingProjectionTask be posted until it is cleared, so bursts collapse into one
            // main-thread pass.
            synchronized (surfaceLock) {
                PlaybackSession session = player;
                // Requests from a replaced session or with an outdated snapshot are dropped.
                if (session == null || request.session != session || !session.isSnapshotCurrent(request)) {
                    return;
                }
                pendingRequest = request;
                if (isPrepared) {
                    return;
                }
                isPrepared = true;
            }
            mainHandler.post(pendingProjectionTask);
            return;
        }
        onVideoOutputChanged(request);
    }

    public final boolean isImage() {
        MediaSource2 source;
        if (player == null) {
            source = null;
        } else {
            source = player.getCurrentMedia();
        }
        return source != null && source.type == MediaType.IMAGE;
    }

    @Override
    public final void onTrackEvent(ManifestIndex state, ViewportConfig selector, CanvasState group) {
        CastHelpers.dispatchIfEnabled(this, state, selector);
    }

    @Override
    public final void onCues(ChannelWriter cues) {
    }

    public final boolean isFixedAspect() {
        // Any controlState.size other than 1 counts as fixed aspect.
        return controlState.size != 1;
    }

    @Override
    public final void onMetadata(ResourceConfig metadata) {
    }

    public final boolean isVideoContent() {
        MediaSource2 source;
        if (player == null) {
            source = null;
        } else {
            source = player.getCurrentMedia();
        }
        if (source == null) {
            return false;
        }
        MediaType type = source.type;
        // UNKNOWN media is handled as video.
        return type == MediaType.VIDEO || type == MediaType.HLS || type == MediaType.RTSP || type == MediaType.UNKNOWN;
    }

    @Override
    public final void onMediaChanged2(MediaSource2 item) {
    }

    /**
     * The counter makes two calls in a row differ even if nanoTime repeats. A counter of 255 gives
     * "receiver-touch-ff-" followed by the hex nanoTime.
     */
    public final String nextTouchId() {
        return "receiver-touch-" + java.lang.Long.toHexString(++this.lastFrameTime2) + "-" + java.lang.Long.toHexString(System.nanoTime());
    }

    @Override
    public final void onVideoSizeChanged(VideoFormat state) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new DispatchTask(this, state, 12));
            return;
        }
        surfaceContainer.setVideoSize(state);
        videoView.setVideoSize(state);
        SurfaceSize layout = surfaceContainer.getCurrentSurfaceLayout();
        if (player != null && !enhancedRendering && layout != null) {
            PlaybackSession session = player;
            int width = layout.width;
            int height = layout.height;
            PlayerAdapter adapter;
            // The adapter is read under the session lock but resized outside it. It is only used
            // while this exact format object is still the session's videoSize, both sides are
            // positive and no adapter release is pending.
            synchronized (session) {
                if (state == null || state != session.videoSize || width <= 0 || height <= 0
                        || session.adapterReleasePending) {
                    adapter = null;
                } else {
                    adapter = session.adapter;
                }
            }
            if (adapter != null) {
                adapter.setViewportSize(width, height);
            }
        }
        refreshVideoLayer();
    }

    public final void notifySurface() {
        PlaybackSnapshot2 createStatusSnapshot = createStatusSnapshot();
        // The snapshot is stored before reporting, so it is kept even when no host or session is
        // there.
        lastSnapshot = createStatusSnapshot;
        if (hostListener != null) {
            // hostListener must be a PlaybackCallbacks. The DLNA session is read under the host
            // lock and reported outside it.
            PlaybackCallbacks hostAdapter = (PlaybackCallbacks) hostListener;
            DlnaSession session;
            synchronized (hostAdapter.playerHost) {
                session = hostAdapter.playerHost.dlnaSession;
            }
            if (session != null) {
                session.reportUiDiagnostics(createStatusSnapshot);
            }
        }
    }

    public final void applyZoomPan(float x, float y) {
        if (player == null) {
            return;
        }
        ZoomState layout = computeLayoutRect();
        ZoomState candidate = clampZoomPan(layout, player.currentCapabilities(), x, y);
        // Nothing is sent when the clamped candidate equals the current layout in every field.
        // Float.compare treats NaN as equal to itself and 0.0 and -0.0 as different.
        if (layout == null || candidate == null || layout.baseFitMode != candidate.baseFitMode
                || Float.compare(layout.zoomFactor, candidate.zoomFactor) != 0
                || Float.compare(layout.centerX, candidate.centerX) != 0
                || Float.compare(layout.centerY, candidate.centerY) != 0
                || Float.compare(layout.minScale, candidate.minScale) != 0
                || Float.compare(layout.maxScale, candidate.maxScale) != 0) {
            CanvasState group = player.mediaSessionHolder.getCanvasState();
            SyncEngine synchronizer = cacheListener;
            String frameId = nextTouchId();
            String intentId = nextTouchId();
            long sessionRevision = group.revision;
            // The gesture sync engine gets the first try: begin, preview, commit. Only a
            // successful commit returns. A rejected preview or commit falls through to panning the
            // renderer directly, and so does a failed begin, which is not rejected.
            if (synchronizer != null && layout != null && candidate != null) {
                // cacheListener must be a FenriBexEngine or this cast throws.
                FenriBexEngine engine = (FenriBexEngine) synchronizer;
                if (engine.beginLocalViewport(frameId, sessionRevision, layout)) {
                    if (!engine.previewLocalViewport(frameId, candidate)) {
                        engine.rejectLocalViewport(frameId, "LOCAL_VIEWPORT_PREVIEW_REJECTED");
                    } else {
                        if (engine.commitLocalViewport(frameId, intentId, candidate)) {
                            return;
                        }
                        engine.rejectLocalViewport(frameId, "LOCAL_VIEWPORT_COMMIT_REJECTED");
                    }
                }
            }
            BitMatrix matrix = player.mediaSessionHolder;
            LoaderParams state = ((SessionEndpoint) matrix.endpoint).acquire();
            // The renderer is panned only when the endpoint state is primed. beginUse and endUse
            // bracket the access.
            if (state.primed) {
                matrix.beginUse(state);
                ImageRenderer renderer = state.source;
                // With non-empty text in the renderer state, the pan is posted through runOnMain
                // instead of applied inline.
                if (renderer.currentState().text.length() > 0) {
                    renderer.runOnMain(new ViewportScrollTask(renderer, x, y));
                } else {
                    renderer.transform.applyPan(x, y);
                    renderer.applyViewport(true);
                }
                matrix.endUse(state);
            }
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        logLifecycle("attachedToWindow");
    }

    @Override
    public final void onDetachedFromWindow() {
        clearProjectionEnded();
        clearPreDrawListener();
        mainHandler.removeCallbacks(controlsRunnable);
        // This empty block waits until any thread inside a controlsLock section has left it before
        // teardown goes on.
        synchronized (controlsLock) {
        }
        clearPendingRequest();
        clearMessage();
        mainHandler.removeCallbacks(aspectHandler);
        mainHandler.removeCallbacks(loadingTimeoutTask);
        mainHandler.removeCallbacks(hideControlsTask);
        mainHandler.removeCallbacks(hideOverlayRunnable);
        mainHandler.removeCallbacks(bufferingTask);
        mainHandler.removeCallbacks(captionHandler);
        mainHandler.removeCallbacks(hideOverlayTask);
        loadingController.handoffRetained = false;
        loadingController.resetStartupSeek();
        loadingController.cancelScheduledTasks();
        loadingController.resetOverlay();
        loadingController.releaseResources();
        // Every posted task is removed and the overlay is torn down before super detaches.
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-posted via ScanButtonListener so the rest runs on the main thread.
            mainHandler.post(new ScanButtonListener(state, 0, this));
        } else {
            if (player != null) {
                // A non-zero player state overrides the argument. It is read again after
                // syncPlayerState because that call may change it.
                int PLAYBACK_MODE_ALL = player.getPlayerState();
                if (PLAYBACK_MODE_ALL != 0) {
                    state = PLAYBACK_MODE_ALL;
                }
            }

            syncPlayerState();

            if (player != null) {
                int PLAYBACK_MODE_ALL = player.getPlayerState();
                if (PLAYBACK_MODE_ALL != 0) {
                    state = PLAYBACK_MODE_ALL;
                }
            }

            playbackState2 = state;

            // Only state 5 is passed to the gesture state as the desired-playing flag.
            boolean isDesiredPlaying = state == 5;
            gestureDetectorState.updatePendingState(SystemClock.uptimeMillis(), isDesiredPlaying);

            if (isVideoContent()) {
                refreshVideoLayerFor("playbackState");
            }

            // For a remote source, states 9 and 10 keep the projection-ended state. State 9 then
            // ends in handleDisconnect once the UI has been updated.
            boolean fallbackClear = getPlaybackState().useRemoteSource && (state == 10 || state == 9);

            if (!fallbackClear) {
                clearProjectionEnded();
            }

            // For non-video content, reaching state 5 counts as the first presented frame, and the
            // surface is reported when the overlay accepts it.
            if (state == 5 && !isVideoContent() && loadingController.onFramePresented("state-playing")) {
                notifySurface();
            }
            // These states cancel any deferred startup resume seek before the overlay sees the new
            // state.
            if (state == 10 || state == 8 || state == 9 || state == 11) {
                loadingController.resetStartupSeek();
            }
            loadingController.onPlayerStateChanged(state);

            refreshControls2();

            if (controlsVisible2 && (state == 2 || state == 8 || state == 11)) {
                clearMessage();
            } else if (deferControls && (state == 2 || state == 3 || state == 4 || state == 5 || state == 6)) {
                clearMessage();
            } else if (!deferControls && state == 10) {
                clearMessage();
            } else {
                hideInfoLabels();
            }

            // State 0 is shown as state 1 by the center action.
            CenterActionController centerAction = aspectControl;
            int indicatorState = 1;
            if (state != 0) {
                indicatorState = state;
            }
            centerAction.state = indicatorState;
            if (!LegacyMediaUtils.isActiveState(indicatorState)) {
                centerAction.showing = false;
            }
            centerAction.refresh();

            // State 6 schedules auto-hide except for images. States 2 to 5 hide the center action
            // layout at once.
            if (state == 6 && !isImage()) {
                scheduleAutoHide();
            } else if (state == 5 || state == 3 || state == 2 || state == 4) {
                centerActionLayout.setVisibility(GONE);
            }

            if (controlsBackButton != null) {
                // playbackState2 already holds state, set above.
                controlsBackButton.setShape(playbackState2);
                rebuildSpeedOptions();
            }

            updateSeekBar();

            if (fallbackClear && state == 9) {
                handleDisconnect();
            }
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        Context context = getContext();
        View view = audioContainer;
        View imageView = audioCover;
        if (view != null && imageView != null) {
            int dpToPx = LegacyMediaUtils.dpToPx(context, 96);
            int dpToPx2 = LegacyMediaUtils.dpToPx(context, 72);
            int dpToPx3 = LegacyMediaUtils.dpToPx(context, 240);
            // The cover stays square. Without a positive width and height it falls back to the 240
            // dp value.
            int scaleExactOrProvidedWithUnit = w > 0 && h > 0
                    ? LegacyMediaUtils.scaleCount(0.42F, dpToPx3, Math.min(w, h))
                    : Math.max(0, dpToPx3);
            int dpToPx4 = LegacyMediaUtils.dpToPx(context, 28);
            int scaleExactOrProvidedWithUnit2 = LegacyMediaUtils.scaleCount(0.08F, dpToPx, w);
            int scaleExactOrProvidedWithUnit3 = LegacyMediaUtils.scaleCount(0.08F, dpToPx2, h);
            int scaleExactOrProvidedWithUnit4 = LegacyMediaUtils.scaleCount(0.04F, dpToPx4, h);
            // Horizontal padding follows the width and vertical padding the height, each mirrored
            // on both sides.
            view.setPadding(scaleExactOrProvidedWithUnit2, scaleExactOrProvidedWithUnit3, scaleExactOrProvidedWithUnit2, scaleExactOrProvidedWithUnit3);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams2.width = scaleExactOrProvidedWithUnit;
            layoutParams2.height = scaleExactOrProvidedWithUnit;
            layoutParams2.bottomMargin = scaleExactOrProvidedWithUnit4;
            imageView.setLayoutParams(layoutParams2);
        }
    }

}
