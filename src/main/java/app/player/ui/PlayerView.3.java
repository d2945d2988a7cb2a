package app.player.ui;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilia.receiver.player.exolegacy.TextUtil;
import com.pelvilia.receiver.player.iosusb.TaggedPair;

import command.Command;
import app.cast.PlaybackCallbacks;
import dispatch.DispatchDefaults;
import frame.FrameToken;
import host.HostContext;
import media.MediaUtils;
import app.task.OverlayMessage;
import app.capability.CapabilityConfig;
import playback.HintPolicy;
import playback.MediaEventSink;
import playback.MediaHandoff;
import app.capability.MediaSource2;
import app.capability.MediaType;
import playback.PlaybackCapabilities;
import app.capability.PlaybackConfig;
import app.capability.PlaybackSession;
import app.capability.PlayerListener;
import app.capability.QualityEnhancementState;
import playback.SessionScope;
import playback.SourceDescriptor;
import playback.SourceEntry;
import playback.SurfaceBridge;
import app.capability.ViewportConfig;
import playback.ViewportTransform;
import receiver.support.ReceiverSupport;
import app.task2.DispatchTask;
import widget.ViewHelper;

public final class PlayerView extends FrameLayout implements PlayerListener, MediaEventSink {
    public boolean hintShown;
    public boolean hintSuspended;
    public boolean progressIndicatorPending;
    public boolean enhancedRetryScheduled;
    public ControlListener controlListener;
    public MenuListener menuListener;
    public StateListener stateListener;
    public SurfaceBridge surfaceBridge;
    public volatile PlaybackSession player;
    public DiagnosticsOverlay diagnosticsOverlay;
    public boolean released;
    public boolean layoutPending;
    public int seekKeyRepeat;
    public MediaSource2 currentMedia;
    public boolean controlsShown;
    public float touchDownX;
    public float touchDownY;
    public boolean touchMoved;
    public boolean scrubbing;
    public ViewportTransform viewportTransform;
    public boolean enhancedRendering;
    public boolean enhancementFallback;
    public Surface enhancedSurface;
    public int enhancedSurfaceWidth;
    public int enhancedSurfaceHeight;
    public long surfaceGeneration;
    public boolean enhancementEligible;
    public Surface deliveredSurface;
    public int deliveredWidth;
    public int deliveredHeight;
    public boolean deliveredEnhanced;
    public boolean surfaceDelivered;
    public Surface ordinarySurface;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final PlaybackControlHolder controlState;
    public final ViewHelper viewHelper;
    public final ViewTask hideControlsTask;
    public final ViewTask autoHideTask;
    public final ViewTask progressIndicatorTask;
    public final ViewTask refreshTask;
    public final ViewTask seekCommitTask;
    public final ViewTask enhancedRetryTask;
    public final ViewTask hintHideTask;
    public int playerState;
    public int controlMode;
    public long pendingSeekPosition;
    public long lastInteractionTime;
    public String enhancementReason;
    public long ordinarySurfaceGeneration;
    public final SurfaceDeliveryTracker surfaceTracker;
    public HintPolicy hintPolicy;
    public final DeferredSurfaceState deferredSurface;
    public PlaybackConfig playbackConfig;
    public long playbackGeneration;
    public final VideoSurfaceLayout surfaceContainer;
    public final SuperResolutionView videoView;
    public final FrameLayout contentFrame;
    public final ImageView coverImage;
    public final LinearLayout audioContainer;
    public final ImageView audioCover;
    public final TextView audioTitle;
    public final FrameLayout menuOverlay;
    public final LoadingOverlay loadingController;
    public final GestureLayer gestureLayer;
    public final LinearLayout seekPanel;
    public final TextView titleText;
    public final TextView positionText;
    public final TextView durationText;
    public final SeekBarView seekBar;
    public final LinearLayout menuPanel;
    public final OptionViewsBinder optionsBinder;
    public final LinearLayout speedRow;
    public final LinearLayout qualityRow;
    public final TextView menuTitleText;
    public final LinearLayout statusPanel;
    public final TextView controlsTitleText;
    public final PlayPauseIcon playPauseButton;
    public final TextView statusText;
    public final TextView bitrateText;
    public final TextView debugLabel;
    public final LinearLayout infoRow;
    public final LinearLayout hintPanel;
    public final ImageView hintIcon;
    public final TextView hintTitle;
    public final TextView hintMessage;

    /** 向播放器下发输出 Surface，并记录本次投递的代次。 */
    public final void updateSurface(Surface surface, int width, int height, String reason, boolean enhanced) {
        PlaybackSession session = player;
        TaggedPair pending = null;
        // Without a session, the delivery record is cleared. The first call after a session
        // appears is then never skipped as a duplicate.
        if (session == null) {
            surfaceDelivered = false;
            deliveredSurface = null;
            deliveredWidth = 0;
            deliveredHeight = 0;
            deliveredEnhanced = false;
            return;
        }
        // Negative sizes are stored and compared as 0, so a size of -1 and a size of 0 count as
        // the same target.
        int safeWidth = Math.max(0, width);
        int safeHeight = Math.max(0, height);
        // 目标未变化时不重复下发
        if (surfaceDelivered && surface == deliveredSurface && safeWidth == deliveredWidth
                && safeHeight == deliveredHeight && enhanced == deliveredEnhanced) {
            return;
        }
        // The target is recorded before the session is called. A reentrant call with the same
        // target during delivery then returns early instead of delivering twice.
        surfaceDelivered = true;
        deliveredSurface = surface;
        deliveredWidth = safeWidth;
        deliveredHeight = safeHeight;
        deliveredEnhanced = enhanced;
        // `player` is volatile and may change during the call. The owner captured here is the
        // session that received the surface, and it is compared with `player` afterwards.
        PlaybackSession owner = player;
        SurfaceDeliveryTracker tracker = surfaceTracker;
        // Each delivery takes the next tracker generation (for example 7 becomes 8) and counts as
        // in flight while setOutputSurface runs. The recorded generation ties the tracker entry to
        // this specific attempt.
        tracker.inFlight++;
        long generation = tracker.generation + 1L;
        tracker.generation = generation;
        try {
            owner.setOutputSurface(surface, safeWidth, safeHeight, reason, enhanced);
        } finally {
            // This runs even when setOutputSurface throws, so every attempt is recorded. The
            // exception still propagates, and notifySurface is then skipped. The surface counts as
            // current only if this session is still the player and the session itself confirms it.
            long sessionGeneration = owner.getSurfaceGeneration();
            surfaceTracker.record(generation, owner, surface, enhanced, sessionGeneration,
                    owner == player && owner.isSurfaceCurrent(surface, enhanced, sessionGeneration));
            SurfaceDeliveryTracker current = surfaceTracker;
            // 投递全部结束后，才处理期间被推迟的帧回调
            if (current.inFlight == 0) {
                FrameToken frame = current.deferredFrame;
                if (frame != null) {
                    pending = new TaggedPair(current.deferredSession, frame, 13);
                    current.deferredSession = null;
                    current.deferredFrame = null;
                }
            }
            if (pending != null) {
                onVideoFrameRendered((PlaybackSession) pending.first, (FrameToken) pending.second);
            }
        }
        notifySurface();
    }

    /**
     * Setting the current mode again does nothing. Mode 1 hides the status panel and leaves zoom
     * mode 2, while other modes reset the menu state.
     */
    public final void setControlMode(int mode) {
        if (controlMode == mode) {
            return;
        }
        controlMode = mode;
        if (mode == 1) {
            statusPanel.setVisibility(GONE);
            clearOverlayItems();
            ViewportConfig config;
            if (player == null) {
                config = ViewportConfig.DEFAULT;
            } else {
                config = player.getViewportConfig();
            }
            if (config.zoomEnabled && config.zoomMode == 2) {
                exitZoomMode();
            }
        } else {
            controlState.resetState();
            menuPanel.setVisibility(GONE);
            seekPanel.setVisibility(GONE);
        }
        cancelAutoHideIfIdle();
    }

    /**
     * The update is posted rather than run inline. It is posted only while the ordinary
     * SurfaceView is visible, enhanced rendering is off and the content is video.
     */
    public final void scheduleSurfaceUpdate(String reason) {
        if (player != null && surfaceContainer.getVisibility() == VISIBLE
                && surfaceContainer.getSurfaceView().getVisibility() == VISIBLE
                && !enhancedRendering && isVideoContent()) {
            mainHandler.post(new DispatchTask(this, reason, 16));
        }
    }

    /**
     * While the menu overlay is visible, the hint is hidden and marked suspended. Once the menu
     * closes, the suspension is cleared, and the hint is shown once per media after the first
     * presented frame.
     */
    public final void refreshHint() {
        if (hintPanel != null && hintPolicy.isEnabled()
                && MediaUtils.isRemoteStream(player == null ? null : player.getCurrentMedia(), getPlaybackCaps().live)) {
            if (menuOverlay.getVisibility() == VISIBLE) {
                setHintVisible(false);
                hintSuspended = true;
                return;
            }
            if (hintSuspended) {
                hintSuspended = false;
                hideHint();
            }
            if (loadingController.presentedFrame && !hintShown) {
                hintShown = true;
                setHintVisible(true);
                return;
            }
            if (!hintShown) {
                hideHint();
            }
            return;
        }
        hideHint();
    }

    /**
     * Adding 0.5 rounds to the nearest pixel for non-negative input. For example, 3 dp at density
     * 1.5 is 4.5, which becomes 5 px.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5F);
    }

    /** 媒体变化时重置所有与旧媒体绑定的渲染状态。 */
    public final void onMediaChanged(MediaSource2 media) {
        long mediaGeneration = player == null ? 0L : player.mediaGeneration;
        String mediaKey;
        if (media == null) {
            mediaKey = "";
        } else {
            mediaKey = mediaGeneration + "|" + media.type + "|" + media.uri;
        }
        // If the same player already holds the same media key (generation, type and URI, for
        // example "3|VIDEO|uri"), nothing is reset. Repeated calls from syncPlayerState and
        // applyVideoLayer are therefore no-ops.
        if (surfaceTracker.owner == player && surfaceTracker.ownerTag.equals(mediaKey)) {
            return;
        }
        // This must be computed before currentMedia is replaced and the loading overlay is reset
        // below, because it reads both.
        boolean retainVideo = surfaceTracker.owner == player
                && MediaHandoff.canRetainVideo(currentMedia, playerState, loadingController.presentedFrame, media);
        enhancementFallback = false;
        enhancedRendering = false;
        DeferredSurfaceState deferred = deferredSurface;
        deferred.surface = null;
        deferred.pending = false;
        deferred.pendingSince = -1L;
        deferred.confirmed = false;
        ordinarySurfaceGeneration = -1L;
        ordinarySurface = null;
        resetSurface();
        SuperResolutionView view = videoView;
        // The GL frame task created in applyVideoLayer carries this generation. Bumping it
        // separates work queued for the previous media.
        view.renderFlow.pendingGeneration += 1L;
        view.frameReady = false;
        view.lastFrame = null;
        view.resetFrame();
        resetPlaybackState();
        // The delivery record is cleared so the first delivery for the new media is not skipped as
        // unchanged.
        surfaceDelivered = false;
        deliveredSurface = null;
        deliveredWidth = 0;
        deliveredHeight = 0;
        deliveredEnhanced = false;
        // Owner and tag are written only after all resets, so the early-return check matches only
        // a fully reset state.
        surfaceTracker.owner = player;
        surfaceTracker.ownerTag = mediaKey;
        currentMedia = media;
        LoadingOverlay overlay = loadingController;
        overlay.resetStartupSeek();
        VideoMetrics metrics = overlay.videoMetrics;
        metrics.frameCount = 0L;
        metrics.droppedFrames = 0L;
        metrics.totalRenderMs = 0L;
        metrics.firstFrameAtMs = -1L;
        overlay.handoffRetained = retainVideo;
        overlay.reset();
        // When video is retained across the handoff, loading is hidden at once so the previous
        // frame stays visible.
        if (retainVideo) {
            overlay.hideLoading("video-handoff-new-media", true);
        }
        hintShown = false;
        hintSuspended = false;
        hideHint();
    }

    public final long getDuration() {
        // A negative duration from the session is reported as 0.
        return player != null ? Math.max(0L, player.getDuration()) : 0L;
    }

    public final void syncPlayerState() {
        PlaybackSession session = player;
        int qualityIndex = 0;
        long generation = 0L;
        if (session == null) {
            bindMedia(null);
            updateProgress(0L, 0L);
            titleText.setText("");
            controlsTitleText.setText("");
            playbackConfig = PlaybackConfig.DEFAULT;
            hintShown = false;
            hintSuspended = false;
            hideHint();
            hideHint();
            updateDebugInfo();
            return;
        }
        PlaybackControlHolder holder = controlState;
        int qualityMode = player.getQualityMode();
        ControlMenuState menuState = (ControlMenuState) holder.state;
        // Modes 0 and 4 are shown as mode 3. Only modes 3 and 5 have menu entries, so 5 maps to
        // index 1 and every other value maps to index 0.
        if (qualityMode == 0 || qualityMode == 4) {
            qualityMode = 3;
        }
        menuState.qualityValue = qualityMode;
        int[] qualityModes = {3, 5};
        for (int i = 0; i < 2; i++) {
            if (qualityModes[i] == qualityMode) {
                qualityIndex = i;
                break;
            }
        }
        menuState.qualityIndex = qualityIndex;
        float speed = player.getPlaybackSpeed();
        ControlMenuState speedState = (ControlMenuState) controlState.state;
        speedState.speed = speed;
        speedState.speedIndex = ControlMenuState.nearestSpeedIndex(speed);
        MediaSource2 media = player.getCurrentMedia();
        onMediaChanged(media);
        if (player != null) {
            generation = player.getPlaybackGeneration();
        }
        // A new playback generation resets the loading overlay even when the media key is
        // unchanged.
        if (generation != playbackGeneration) {
            playbackGeneration = generation;
            loadingController.reset();
        }
        bindMedia(media);
        if (!getPlaybackCaps().controlsAllowed) {
            controlState.resetState();
            menuPanel.setVisibility(GONE);
            seekPanel.setVisibility(GONE);
            clearOverlayItems();
            statusPanel.setVisibility(GONE);
        }
        titleText.setText(media != null ? ReceiverSupport.displayNameOf(media) : "");
        controlsTitleText.setText(titleText.getText());
        updateProgress(getCurrentPosition(), getDuration());
        PlayPauseIcon button = playPauseButton;
        if (button != null) {
            button.setState(playerState);
            rebuildSpeedOptions();
        }
        updateModeButtons();
        PlaybackSession configSession = player;
        playbackConfig = configSession.resolveConfig(SessionScope.PLAYBACK, CapabilityConfig.DEFAULT);
        updateDebugInfo();
        refreshHint();
        updateProgressIndicator();
    }

    public final boolean handleTapEvent(float x, float y) {
        if (player == null) {
            return false;
        }
        // Coordinates are made local to contentFrame. For example, x 300 with a left of 100 gives
        // 200. An empty target leaves the tap unconsumed.
        float localX = x - contentFrame.getLeft();
        float localY = y - contentFrame.getTop();
        String target = findTargetAt(contentFrame, localX, localY);
        if (target.length() == 0) {
            return false;
        }
        player.mediaSessionHolder.dispatchTap(target);
        return true;
    }

    /**
     * Removing first keeps at most one auto-hide pending. It is re-posted for 5 s only while the
     * menu is active, media is present or the aspect is fixed.
     */
    public final void rescheduleAutoHide() {
        mainHandler.removeCallbacks(autoHideTask);
        if (((ControlMenuState) controlState.state).active || hasMedia() || isFixedAspect()) {
            mainHandler.postDelayed(autoHideTask, 5000L);
        }
    }

    /** 遥控器方向键：菜单打开时交给菜单，否则按键累积快进快退。 */
    public final void handleKeyEvent(KeyEvent event, int direction) {
        int action = event.getAction();
        PlaybackControlHolder holder = controlState;
        MediaSource2 media = null;
        ControlSnapshot snapshot;
        // A snapshot is built only on key release with the menu active. The menu branch below uses
        // it only on release, where it is therefore non-null.
        if (action == KeyEvent.ACTION_UP && ((ControlMenuState) holder.state).active) {
            snapshot = buildSnapshot();
        } else {
            snapshot = null;
        }
        // The seekable check reads the snapshot's capabilities when one exists, and the live
        // capabilities otherwise.
        if (!(snapshot == null ? getPlaybackCaps() : snapshot.caps).seekable) {
            if (((ControlMenuState) holder.state).active) {
                holder.resetState();
                menuPanel.setVisibility(GONE);
                cancelAutoHideIfIdle();
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (getPlaybackCaps().live) {
                    showMessage(OverlayMessage.of("live_seek_unsupported", "直播流不支持快进/快退"), true);
                } else {
                    if (player != null) {
                        media = player.getCurrentMedia();
                    }
                    if (media != null && media.type == MediaType.AUDIO) {
                        showMessage(OverlayMessage.of("audio_seek_unsupported", "当前音频不支持快进快退"), true);
                    }
                }
            }
            return;
        }
        ControlMenuState menuState = (ControlMenuState) holder.state;
        if (menuState.active && menuState.subMode != 1) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                MenuAction menuAction = controlState.resolveAction(snapshot.startMs, snapshot.endMs, direction);
                updateControlsForState(menuAction, snapshot);
                int type = menuAction.type;
                if (type == 6 || type == 1 && ((ControlMenuState) controlState.state).active) {
                    updateTrackViews(snapshot);
                }
                rescheduleAutoHide();
            }
            return;
        }
        // A negative pendingSeekPosition means no seek is pending, so the first press seeds it
        // from the current position. The first two presses step 10 s and later presses step 30 s.
        // Direction 4 moves forward and any other direction moves back. For example, three forward
        // presses from 60000 give 70000, 80000 and 110000.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (pendingSeekPosition < 0L) {
                pendingSeekPosition = getCurrentPosition();
                seekKeyRepeat = 0;
            }
            long step;
            if (++seekKeyRepeat > 2) {
                step = 30000L;
            } else {
                step = 10000L;
            }
            pendingSeekPosition += direction != 4 ? -step : step;
            long target = pendingSeekPosition;
            long duration = getDuration();
            // The target is clamped to zero, and to the duration only when a duration is known.
            // For example, 110000 with a duration of 100000 becomes 100000.
            long clamped = Math.max(0L, target);
            if (duration > 0L) {
                clamped = Math.min(duration, clamped);
            }
            pendingSeekPosition = clamped;
            updateProgress(clamped, getDuration());
            boolean preview = getPlaybackCaps().seekPreviewAllowed;
            View panel = seekPanel;
            if (!preview) {
                panel.setVisibility(GONE);
                updateProgressIndicator();
            } else {
                if (!((ControlMenuState) holder.state).active) {
                    panel.setVisibility(VISIBLE);
                }
                showSeekPreview();
                long position = pendingSeekPosition;
                updateProgress(position < 0L ? getCurrentPosition() : position, getDuration());
                updateProgressIndicator();
                scheduleAutoHide();
            }
            // 松手后短暂等待，再提交累积的跳转
            mainHandler.removeCallbacks(seekCommitTask);
            mainHandler.postDelayed(seekCommitTask, 300L);
            return;
        }
        // A key release commits the accumulated seek at once, without waiting for the timer.
        if (event.getAction() == KeyEvent.ACTION_UP && pendingSeekPosition >= 0L) {
            commitPendingSeek();
        }
    }

    public final void updateProgressIndicator() {
        setProgressVisible(shouldShowProgressIndicator());
    }

    public final boolean pausePlayback() {
        // Pause is refused only when state 5 is not pausable. Otherwise play and pause are toggled
        // through the listener, which must be set.
        if (playerState == 5 && !getPlaybackCaps().pausable) {
            if (getPlaybackCaps().live) {
                showMessage(OverlayMessage.of("live_pause_unsupported", "直播流不支持暂停"), true);
            }
            return false;
        }
        ControlListener listener = controlListener;
        if (listener != null) {
            ((PlaybackCallbacks) listener).togglePlayPause();
            return true;
        }
        return false;
    }

    public final void setProgressVisible(boolean show) {
        if (show) {
            // Showing is debounced by 500 ms. The pending flag stops repeated calls from pushing
            // the delay back, and hiding cancels any pending show.
            if (!progressIndicatorPending) {
                progressIndicatorPending = true;
                mainHandler.removeCallbacks(progressIndicatorTask);
                mainHandler.postDelayed(progressIndicatorTask, 500L);
            }
            return;
        }
        progressIndicatorPending = false;
        mainHandler.removeCallbacks(progressIndicatorTask);
    }

    public final boolean isVideoFrameReady() {
        PlaybackSession session = player;
        boolean ready = false;
        // The frame is ready only when the ordinary surface was set for the current playback
        // generation, and both the tracker and the session agree it is the current non-enhanced
        // surface.
        if (session != null && ordinarySurface != null && ordinarySurfaceGeneration == session.getPlaybackGeneration()) {
            long sessionGeneration = session.getSurfaceGeneration();
            if (surfaceTracker.matches(session, ordinarySurface, false, sessionGeneration)
                    && session.isSurfaceCurrent(ordinarySurface, false, sessionGeneration)) {
                ready = true;
            }
        }
        return ready;
    }

    public final void refreshVideoLayer() {
        PlaybackSession session = player;
        QualityEnhancementState state;
        if (session == null) {
            state = QualityEnhancementState.DISABLED;
        } else {
            // The state snapshot is read under the session's lock.
            synchronized (session) {
                state = session.stateSnapshot;
            }
        }
        applyVideoLayer(state, "videoLayerVisible");
    }

    public final void hideHint() {
        mainHandler.removeCallbacks(hintHideTask);
        View view = hintPanel;
        if (view != null) {
            view.setVisibility(GONE);
        }
    }

    public final void refreshVideoLayerFor(String reason) {
        PlaybackSession session = player;
        QualityEnhancementState state;
        if (session == null) {
            state = QualityEnhancementState.DISABLED;
        } else {
            synchronized (session) {
                state = session.stateSnapshot;
            }
        }
        applyVideoLayer(state, reason);
    }

    public final void resetViews() {
        controlState.resetState();
        clearOverlayItems();
        exitZoomMode();
        menuPanel.setVisibility(GONE);
        seekPanel.setVisibility(GONE);
        statusPanel.setVisibility(GONE);
        mainHandler.removeCallbacks(hideControlsTask);
        mainHandler.removeCallbacks(autoHideTask);
    }

    /** 按媒体类型和画质增强状态决定视频层与输出 Surface。 */
    public final void applyVideoLayer(QualityEnhancementState state, String reason) {
        if (player == null) {
            return;
        }
        MediaSource2 media = player.getCurrentMedia();
        // This runs first, so state bound to stale media is reset before the layer is chosen.
        onMediaChanged(media);
        MediaType type;
        if (media == null) {
            type = null;
        } else {
            type = media.type;
        }
        // Only VIDEO, HLS, RTSP and UNKNOWN get a video layer. Other types and null media hide
        // both layers and deliver a null surface.
        if (type != MediaType.VIDEO && type != MediaType.HLS && type != MediaType.RTSP && type != MediaType.UNKNOWN) {
            enhancedRendering = false;
            resetSurface();
            videoView.setVisibility(GONE);
            surfaceContainer.setVisibility(GONE);
            surfaceContainer.getSurfaceView().setVisibility(GONE);
            updateSurface(null, 0, 0, reason.concat("-nonVideo"), false);
            return;
        }
        QualityEnhancementState effective;
        if (state == null) {
            effective = QualityEnhancementState.DISABLED;
        } else {
            effective = state;
        }
        boolean eligible = effective.eligible;
        String stateReason = effective.reason;
        // A fallback flag overrides eligibility until the media changes, because onMediaChanged
        // clears it.
        boolean wantEnhanced = eligible && !enhancementFallback;
        // A change in eligibility or reason bumps surfaceGeneration and clears the delivery
        // record. This forces the next updateSurface to deliver again, even to the same surface.
        if (enhancementEligible != eligible || !stateReason.equals(enhancementReason)) {
            enhancementEligible = eligible;
            enhancementReason = stateReason;
            surfaceGeneration += 1L;
            surfaceDelivered = false;
            deliveredSurface = null;
            deliveredWidth = 0;
            deliveredHeight = 0;
            deliveredEnhanced = false;
        }
        surfaceContainer.setVisibility(VISIBLE);
        videoView.setVideoSize(player.getVideoSize());
        if (!wantEnhanced) {
            enhancedRendering = false;
            surfaceContainer.getSurfaceView().setVisibility(VISIBLE);
            scheduleSurfaceUpdate(reason + "-enhancedOff-" + stateReason + "-g" + surfaceGeneration);
            // The enhanced view is hidden only after the ordinary surface shows a frame, so the
            // picture never goes blank during the switch.
            if (isVideoFrameReady()) {
                videoView.setVisibility(GONE);
            }
            return;
        }
        boolean wasEnhanced = enhancedRendering;
        int state2 = player.getPlayerState();
        boolean frameReady = isVideoFrameReady();
        // 普通画面出首帧前不切换到增强层
        if (!wasEnhanced && (state2 != 5 || !frameReady)) {
            surfaceContainer.getSurfaceView().setVisibility(VISIBLE);
            scheduleSurfaceUpdate(reason.concat("-awaitOrdinaryFirstFrame"));
            return;
        }
        videoView.setVisibility(VISIBLE);
        SuperResolutionView view = videoView;
        long pendingGeneration = view.renderFlow.pendingGeneration;
        GlFrameTask frameTask = new GlFrameTask(view, pendingGeneration, 0);
        GLSurfaceView glView = view.glView;
        if (glView != null) {
            // queueEvent may throw a RuntimeException here. It is ignored so that surface
            // selection still proceeds.
            try {
                glView.queueEvent(frameTask);
            } catch (RuntimeException ignored) {
            }
        }
        Surface surface = enhancedSurface;
        // The enhanced surface is used only when it is valid and both dimensions are positive.
        // Otherwise the ordinary SurfaceView is shown while it is awaited.
        if (surface != null && surface.isValid() && enhancedSurfaceWidth > 0 && enhancedSurfaceHeight > 0) {
            enhancedRendering = true;
            DeferredSurfaceState deferred = deferredSurface;
            Surface target = enhancedSurface;
            boolean playing = playerState == 5;
            long now = SystemClock.uptimeMillis();
            // A different target surface restarts the deferred-surface tracking before its pending
            // state is updated.
            if (deferred.surface != target) {
                deferred.pending = false;
                deferred.pendingSince = -1L;
                deferred.confirmed = false;
                deferred.surface = target;
            }
            deferred.updatePendingState(now, playing);
            updateSurface(enhancedSurface, enhancedSurfaceWidth, enhancedSurfaceHeight,
                    TextUtil.builder(reason, "-enhancedActive-g").append(surfaceGeneration).toString(), true);
            // The flag keeps at most one retry posted from this path.
            if (!enhancedRetryScheduled) {
                enhancedRetryScheduled = true;
                mainHandler.postDelayed(enhancedRetryTask, 1000L);
            }
            return;
        }
        enhancedRendering = false;
        surfaceContainer.getSurfaceView().setVisibility(VISIBLE);
        scheduleSurfaceUpdate(reason + "-awaitEnhancedSurface-g" + surfaceGeneration);
    }

    /**
     * This view never claims a command through this check.
     */
    @Override
    public final boolean shouldHandle(Command command) {
        return false;
    }

    @Override
    public final void onAttach(HostContext context) {
        DispatchDefaults.onAttach(this, context);
    }

    public final ViewportInfo buildViewportInfo(ViewportTransform transform) {
        ViewportConfig config;
        if (player == null) {
            config = ViewportConfig.DEFAULT;
        } else {
            config = player.getViewportConfig();
        }
        SourceDescriptor descriptor;
        if (player == null) {
            descriptor = SourceDescriptor.DEFAULT;
        } else {
            descriptor = player.mediaSessionHolder.currentDescriptor();
        }
        SourceEntry entry = descriptor.selectedEntry();
        boolean panEnabled = isPanEnabled();
        String entryLabel = entry == null ? "" : entry.label;
        int scaleMode = config.scaleMode;
        // Scale modes outside 1 to 5 appear in the key as the text "null".
        String modeName = scaleMode == 1 ? "FIT_INSIDE"
                : scaleMode == 2 ? "FIT_WIDTH"
                : scaleMode == 3 ? "FIT_HEIGHT"
                : scaleMode == 4 ? "ACTUAL_SIZE"
                : scaleMode == 5 ? "MANUAL" : "null";
        // The key joins descriptor id, variant, profile, entry label, mode name and zoom scale
        // with colons.
        String key = new StringBuilder().append(descriptor.id).append(':').append(descriptor.variant).append(':')
                .append(descriptor.profile).append(':').append(entryLabel).append(':').append(modeName)
                .append(':').append(config.zoomScale).toString();
        // The computed path needs a transform and positive content and view sizes. Otherwise the
        // config's own pan flags are reported.
        if (transform != null && config.contentWidth > 0 && config.contentHeight > 0
                && config.viewWidth > 0 && config.viewHeight > 0) {
            float scale = scaleForMode(transform.mode, config) * transform.scale;
            float scaledWidth = config.contentWidth * scale;
            float scaledHeight = config.contentHeight * scale;
            // An axis can pan only when the scaled content exceeds the view by more than half a
            // pixel. For example, 1920 wide at scale 1.5 gives 2880, which is pannable in a 1920
            // view.
            boolean pannableX = panEnabled && scaledWidth > config.viewWidth + 0.5F;
            boolean pannableY = panEnabled && scaledHeight > config.viewHeight + 0.5F;
            float offsetX = clampOffset(scaledWidth, transform.offsetX, config.viewWidth);
            float offsetY = clampOffset(scaledHeight, transform.offsetY, config.viewHeight);
            // Each edge flag is true on an axis that cannot pan, or when the clamped offset is
            // within half a pixel of that edge. With 2880 content in a 1920 view, the far bound is
            // -960.
            return new ViewportInfo(key, transform.mode, config.zoomLevel(), pannableX, pannableY,
                    !pannableX || offsetX >= -0.5F, !pannableX || offsetX <= config.viewWidth - scaledWidth + 0.5F,
                    !pannableY || offsetY >= -0.5F, !pannableY || offsetY <= config.viewHeight - scaledHeight + 0.5F);
        }
        return new ViewportInfo(key, config.scaleMode, config.zoomLevel(), panEnabled && config.pannableX,
                panEnabled && config.pannableY, config.canPanLeft(), config.canPanRight(), config.canPanUp(),
                config.canPanDown());
    }

    @Override
    public final void onCommand(HostContext context, Command command) {
        DispatchDefaults.onCommand(this, context, command);
    }

    @Override
    public final boolean dispatchCommand(HostContext context, Command command) {
        return DispatchDefaults.dispatchCommand(this, context, command);
    }
}
