package app.player.ui;

import app.cache.net.MediaSpan;
import app.capability.CapabilityConfig;
import app.capability.LogHolder;
import app.capability.NamedThreadFactory;
import app.capability.PlaybackConfig;
import app.capability.PlaybackSession;
import app.capability.PlaybackSnapshot2;
import app.capability.PlayerListener;
import app.capability.QualityEnhancementState;
import app.capability.SessionConfig2;
import app.capability.ZoomState;
import app.cast.PlaybackCallbacks;
import app.playback.DummyPlayerComponents;
import app.video.MetadataEvent;
import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import player.legacy.LegacyPlayerUtils;
import receiver.support.ReceiverSupport;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Video surfaces, loading overlay and playback controls for one bound {@link PlaybackSession}.
 */
public final class PlayerView extends FrameLayout implements PlayerListener, NamedThreadFactory {
    public LogHolder hostListener;
    public ControlListener controller;
    // Main-thread handler for delayed UI tasks.
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final PlaybackControlHolder controlState;
    /**
     * Callbacks read this once into a local and compare against it again, since it can be replaced
     * while they run.
     */
    public volatile PlaybackSession player;
    public PlaybackEventForwarder controller2;
    public FirstFrameGate preDrawListener;

    public ZoomState displayRatio;
    public volatile PlaybackSnapshot2 lastSnapshot;
    public final SelectionState touchController;
    public final DummyPlayerComponents bufferPolicy;
    public final TouchGestureHandler gestureHandler;
    public int playbackState2;
    public String lastSource;
    public long lastEventTime;
    public String activeKey;
    public float aspectRatio;
    /**
     * -1 until a frame or output fact from the bound session arrives.
     */
    public long lastFrameTime;
    public long bufferedPosition;
    public float lastScaleFactor;
    public PlaybackConfig playbackConfig;

    public final RenderTargetState animator;
    public long lastTapTime;
    public boolean enhancementFallback;
    public boolean hasPendingFrame;
    public boolean ended;
    public int currentState;
    public boolean fullscreen;
    public boolean isLayoutPending;
    public boolean enhancedRendering;
    public boolean surfaceAttached;
    public final UiTask hideControlsTask;
    public final UiTask hideOverlayRunnable;
    public final LoadingOverlay loadingController;
    public final DeferredSurfaceState gestureDetectorState;
    public final CenterActionController aspectControl;
    public final UiTask loadingTimeoutTask;
    public final UiTask hideOverlayTask;
    public Surface enhancedSurface;
    public Surface previewSurface;
    public Surface overlaySurface;
    public final OptionViewsBinder bottomBarController;

    public final SurfaceVideoLayout surfaceContainer;
    public final SuperResolutionView videoView;
    public final FrameLayout imageContainer;
    public final ImageView coverImage;
    public final LinearLayout audioContainer;
    public final ImageView audioCover;
    public final FrameLayout bottomPanel;
    public final FrameLayout bottomOverlay;
    public final LinearLayout bottomBar;
    public final TextView titleText;
    public final TextView audioTrackButton;
    public final TextView playerLabelView;
    public final SeekBarView seekBar;
    public final LinearLayout bottomBar2;
    public final LinearLayout episodePanel;
    public final LinearLayout controlsPanel;
    public final TextView controlsTitleView;
    public final TextView bitrateText;
    public final TextView controlsSeparatorView;
    public final TextView controlsSpeedView;
    public final TextView controlsPlayerView;
    public final SeekBarView controlsSeekBar;
    public final LinearLayout controlsRowContent;

    /**
     * Audio-only media hides both buttons. Selection styling applies only while the speed state is
     * active with subState 2: mode 1 highlights audioTrackButton and mode 2 highlights
     * playerLabelView.
     */
    public final void updateModeButtons() {
        if (audioTrackButton == null || playerLabelView == null) {
            return;
        }

        if (isAudioOnly()) {
            audioTrackButton.setVisibility(GONE);
            playerLabelView.setVisibility(GONE);
            return;
        }

        audioTrackButton.setVisibility(VISIBLE);
        playerLabelView.setVisibility(VISIBLE);

        PlaybackControlHolder state = controlState;
        PlaybackSpeedState scaleState = (PlaybackSpeedState) state.buffer;
        boolean scalingDisplayVisible = scaleState.active && scaleState.subState == 2;
        Context context = getContext();
        boolean speedSelected = scaleState.mode == 1 && scalingDisplayVisible;
        audioTrackButton.setTextColor(Color.WHITE);
        audioTrackButton.setTypeface(null, speedSelected ? Typeface.BOLD : Typeface.NORMAL);
        LegacyPlayerUtils.applySelectionStyle(
                context,
                audioTrackButton,
                speedSelected,
                speedSelected);
        context = getContext();
        boolean playerSelected = scaleState.mode == 2 && scalingDisplayVisible;
        playerLabelView.setTextColor(Color.WHITE);
        playerLabelView.setTypeface(null, playerSelected ? Typeface.BOLD : Typeface.NORMAL);
        LegacyPlayerUtils.applySelectionStyle(
                context,
                playerLabelView,
                playerSelected,
                playerSelected);
    }

    /**
     * Presents a rendered frame only if it is for the bound session and its four fields equal that
     * session's current generation values. Any mismatch means the frame belongs to an earlier load
     * or surface and is dropped without touching the UI.
     */
    public final void onVideoFrameRendered(PlaybackSession renderer, MediaSpan frame) {
        PlaybackSession activeSession = player;
        if (activeSession == null) {
            return;
        }

        long activeGeneration = activeSession.currentGeneration;
        long activeAdapterEpoch = activeSession.getMediaGeneration();
        long activeSurfaceGeneration = activeSession.getMediaTimeout();
        long activeLoadEpoch = activeSession.getSurfaceGeneration();
        if (renderer == null
                || renderer != activeSession
                || frame == null
                || !frame.flagged
                || frame.startMs != activeGeneration
                || frame.endMs != activeAdapterEpoch
                || frame.bufferedMs != activeSurfaceGeneration
                || frame.durationMs != activeLoadEpoch) {
            return;
        }
        // A render request is still pending: keep this frame instead of presenting it now.
        if (animator.pendingCount != 0) {
            // Only the latest deferred frame is kept, so a newer one overwrites an older one still
            // waiting.
            animator.decoderInfo = renderer;
            animator.eventSink = frame;
            return;
        }

        Surface baseSurface = surfaceContainer.getSurfaceView().getHolder().getSurface();
        Surface effectSurface = enhancedSurface;
        long frameSource = frame.durationMs;
        // A target counts as active only when both the render-target state and the session agree
        // that this surface is current for frameSource. Either check alone can accept a surface
        // that has since been replaced.
        boolean hasActiveBaseFrame = animator.matchesRender(activeSession, baseSurface, /* enhancedTarget= */ false, frameSource)
                && activeSession.isSurfaceCurrent(baseSurface, /* enhancedTarget= */ false, frameSource);
        boolean hasActiveEffectFrame = animator.matchesRender(activeSession, effectSurface, /* enhancedTarget= */ true, frameSource)
                && activeSession.isSurfaceCurrent(effectSurface, /* enhancedTarget= */ true, frameSource);
        if (!hasActiveBaseFrame && !hasActiveEffectFrame) {
            return;
        }

        onMediaChanged(activeSession.getCurrentMedia());
        if (shouldShowControls2()) {
            long firstFrameTime = frame.bufferedMs;
            if (firstFrameTime != lastFrameTime) {
                lastFrameTime = firstFrameTime;
                loadingController.reset();
            }
        }
        // Checked again because onMediaChanged and loadingController.reset run first and may
        // rebind the session or advance its generations. A frame that went stale during those
        // calls must not reach the overlay.
        if (player != activeSession
                || frame.startMs != activeSession.currentGeneration
                || frame.endMs != activeSession.getMediaGeneration()
                || frame.bufferedMs != activeSession.getMediaTimeout()
                || frame.durationMs != activeSession.getSurfaceGeneration()) {
            return;
        }

        if (hasActiveBaseFrame && !activeSession.isSurfaceCurrent(baseSurface, /* enhancedTarget= */ false, frameSource)) {
            return;
        }
        // An enhanced frame is shown only while enhancementFallback is set and enhancedSurface is
        // still the surface captured above. Otherwise the video layer is refreshed and the frame
        // is dropped, so the base surface is not hidden under a stale enhanced output.
        if (hasActiveEffectFrame
                && (!enhancementFallback
                || enhancedSurface != effectSurface
                || !activeSession.isSurfaceCurrent(effectSurface, /* enhancedTarget= */ true, frameSource))) {
            if (shouldShowControls2()) {
                refreshVideoLayerFor("staleEnhancedFirstFrame");
            }
            return;
        }
        if (hasActiveEffectFrame) {
            // Hides the base SurfaceView so the enhanced output is the visible layer.
            surfaceContainer.getSurfaceView().setVisibility(GONE);
        }
        if (hasActiveBaseFrame) {
            overlaySurface = baseSurface;
            lastEventTime = frame.bufferedMs;
        }
        if (shouldShowControls2()) {
            refreshVideoLayerFor("firstPresentedFrame");
        }

        boolean hasVideoSurface = videoView.getVisibility() == VISIBLE;
        // Loading ends here only if the frame is not on the base surface or videoView is hidden.
        // The identity checks are repeated because refreshVideoLayerFor may have changed the
        // session state.
        if ((!hasActiveBaseFrame || !hasVideoSurface)
                && player == activeSession
                && frame.startMs == activeSession.currentGeneration
                && frame.endMs == activeSession.getMediaGeneration()
                && frame.bufferedMs == activeSession.getMediaTimeout()
                && frame.durationMs == activeSession.getSurfaceGeneration()
                && activeSession.isSurfaceCurrent(hasActiveBaseFrame ? baseSurface : effectSurface, hasActiveEffectFrame, frameSource)) {
            String reason = "first-frame-" + frame.label;
            if (loadingController.onFramePresented(reason)) {
                // While seeking, the loading overlay stays up even though the frame was accepted.
                if (!loadingController.seeking) {
                    loadingController.hideLoading(reason, false);
                }
                // Any earlier gate is removed first so that at most one pre-draw listener is
                // registered. The new gate captures the session and its generation values as they
                // are now.
                clearPreDrawListener();
                PlaybackSession drawSession = player;
                if (drawSession != null) {
                    preDrawListener = new FirstFrameGate(
                            this,
                            drawSession,
                            drawSession.currentGeneration,
                            drawSession.getMediaGeneration(),
                            drawSession.getMediaTimeout(),
                            drawSession.getSurfaceGeneration());
                    getViewTreeObserver().addOnPreDrawListener(preDrawListener);
                    // Forces a draw pass so the pre-draw listener runs even if nothing else is
                    // invalidated.
                    invalidate();
                }
                notifySurface();
                refreshControls2();
            }
        }
    }

    /**
     * controlState.size 2 selects the speed view and 3 selects the player view. Any other value
     * leaves both unselected.
     */
    public final void updateScaleButtons() {
        if (controlsSpeedView == null || controlsPlayerView == null) {
            return;
        }
        if (isAudioOnly()) {
            controlsSpeedView.setVisibility(GONE);
            controlsPlayerView.setVisibility(GONE);
            return;
        }
        controlsSpeedView.setVisibility(VISIBLE);
        controlsPlayerView.setVisibility(VISIBLE);
        Context context = getContext();
        PlaybackControlHolder state = controlState;
        boolean speedSelected = state.size == 2;
        controlsSpeedView.setTextColor(Color.WHITE);
        controlsSpeedView.setTypeface(null, speedSelected ? Typeface.BOLD : Typeface.NORMAL);
        controlsSpeedView.setBackground(LegacyPlayerUtils.createSelectionBackground(context, speedSelected ? 0xFF2F80FF : 0x991A1D22));
        context = getContext();
        boolean qualitySelected = state.size == 3;
        controlsPlayerView.setTextColor(Color.WHITE);
        controlsPlayerView.setTypeface(null, qualitySelected ? Typeface.BOLD : Typeface.NORMAL);
        controlsPlayerView.setBackground(LegacyPlayerUtils.createSelectionBackground(context, qualitySelected ? 0xFF2F80FF : 0x991A1D22));
    }

    public final void onVideoOutputChanged(MetadataEvent snapshot) {
        PlaybackSession activeSession = player;
        // Ignores output facts from another session or ones that isSnapshotCurrent rejects.
        if (snapshot == null || activeSession == null || (PlaybackSession) snapshot.session != activeSession || !activeSession.isSnapshotCurrent(snapshot)) {
            return;
        }
        onMediaChanged(activeSession.getCurrentMedia());
        // The overlay is reset only when the timestamp changes, so repeated facts for the same
        // frame do not reset it again.
        if (snapshot.timestamp != lastFrameTime) {
            lastFrameTime = snapshot.timestamp;
            loadingController.reset();
        }
        applyVideoLayer((QualityEnhancementState) snapshot.outputState, "videoOutputFact");
    }

    /**
     * The row is rebuilt from empty on every call. Group values other than 2 and 3 leave it
     * visible but empty.
     */
    public final void rebuildSpeedOptions() {
        if (controlsRowContent == null) {
            return;
        }
        updateScaleButtons();
        controlsRowContent.removeAllViews();
        if (isAudioOnly()
                || !getPlaybackState().usesCache) {
            controlsRowContent.setVisibility(GONE);
            return;
        }
        if (!isVideoContent()) {
            controlsRowContent.setVisibility(GONE);
            return;
        }
        controlsRowContent.setVisibility(VISIBLE);

        int selectedGroup = controlState.size;
        if (selectedGroup == 2) {
            float[] speeds = PlaybackSpeedState.speedSteps;
            // Reads the first five entries of speedSteps, so that array must hold at least five.
            // An option is marked current when it is within 0.001 of getVolume(); with no session,
            // 1.0 is marked.
            for (int i = 0; i < 5; i++) {
                float scale = speeds[i];
                View scaleView = LegacyPlayerUtils.createOptionChip(
                        getContext(),
                        ReceiverSupport.formatSpeed(scale),
                        Math.abs(scale - (player == null ? 1.0f : player.getVolume())) < 0.001f);
                scaleView.setOnClickListener(new SpeedClickListener(this, scale));
                controlsRowContent.addView(scaleView, LegacyPlayerUtils.createOptionLayoutParams(getContext()));
            }
            return;
        }
        if (selectedGroup == 3) {
            for (int quality : new int[]{3, 5}) {
                View qualityView = LegacyPlayerUtils.createOptionChip(
                        getContext(),
                        ReceiverSupport.formatQuality(quality),
                        quality == (player == null ? 0 : player.getAdapterKind()));
                qualityView.setOnClickListener(new ActionClickListener(this, quality, 1));
                controlsRowContent.addView(qualityView, LegacyPlayerUtils.createOptionLayoutParams(getContext()));
            }
        }
    }

    /**
     * Type 1 is ignored. Types 9, 6 and 7 are handled here, and everything else goes to
     * handlePlayerEvent.
     */
    public final void updateControlsForState(PlaybackParams drmParams, TextureVideoRenderer snapshot) {
        if (drmParams.type == 1) {
            return;
        }

        switch (drmParams.type) {
            case 9:
                if (!snapshot.state.supportsControls) {
                    bottomBar.setVisibility(GONE);
                    controlsPanel.setVisibility(GONE);
                    setProgressVisible(false);
                } else {
                    // The bottom bar is not shown over an open speed panel.
                    if (!((PlaybackSpeedState) controlState.buffer).active) {
                        bottomBar.setVisibility(VISIBLE);
                    }
                    updateModeButtons();
                    updateProgress(snapshot.positionMs, snapshot.durationMs);
                    setProgressVisible(shouldShowProgress(snapshot));
                    scheduleAutoHide();
                }
                break;
            case 6:
                if (!snapshot.state.usesCache) {
                    dismissControls();
                } else {
                    mainHandler.removeCallbacks(hideControlsTask);
                    bottomBar2.setVisibility(VISIBLE);
                    episodePanel.setVisibility(GONE);
                    bottomBar.setVisibility(VISIBLE);
                    controlsPanel.setVisibility(GONE);
                    clearOverlayItems();
                    updateProgress(snapshot.positionMs, snapshot.durationMs);
                    setProgressVisible(shouldShowProgress(snapshot));
                    focusControls();
                }
                break;
            case 7:
                // A bar that already has a laid-out size becomes INVISIBLE so it keeps its space.
                // One that was never measured becomes GONE.
                bottomBar2.setVisibility(bottomBar2.getWidth() > 0 && bottomBar2.getHeight() > 0 ? INVISIBLE : GONE);
                scheduleAutoHide2();
                scheduleAutoHide();
                break;
            default:
                handlePlayerEvent(drmParams);
                break;
        }
    }

    public final void refreshControls3() {
        // Images, audio-only media and non-cached playback get no option rows, and the control
        // state is reset.
        if (isImage() || isAudioOnly() || !getPlaybackState().usesCache) {
            controlState.resetState();
            clearOverlayItems();
            bottomBar2.setVisibility(GONE);
            updateModeButtons();
            updateDebugInfo();
            return;
        }
        updateTrackViews(getCurrentPosition2());
    }

    public final void resetPlaybackState() {
        bufferedPosition++;
        ended = false;
        lastSource = "";
    }

    /**
     * Option views are created once, hidden, and added to binder.container when their arrays are
     * still null. Later calls only update them. speedSteps needs at least five entries and
     * QUALITY_LEVELS at least two.
     */
    public final void updateTrackViews(TextureVideoRenderer snapshot) {
        if (!snapshot.state.usesCache) {
            controlState.resetState();
            clearOverlayItems();
            bottomBar2.setVisibility(GONE);
            updateModeButtons();
            updateDebugInfo();
            return;
        }
        PlaybackControlHolder state = controlState;
        PlaybackSpeedState scalingState = (PlaybackSpeedState) state.buffer;
        if (!scalingState.active) {
            bottomBar2.setVisibility(GONE);
            updateModeButtons();
            return;
        }
        updateModeButtons();
        OptionViewsBinder binder = bottomBarController;
        TextView[] options = binder.speedViews;
        float[] speedValues = PlaybackSpeedState.speedSteps;
        Context context;
        int i;
        boolean selected;
        if (options == null) {
            binder.speedViews = new TextView[5];
            binder.speedVisible = new boolean[5];
            binder.speedHighlighted = new boolean[5];
            binder.speedSelected = new boolean[5];
            context = binder.context;
            i = 0;
            ViewGroup container = binder.container;
            while (true) {
                options = binder.speedViews;
                if (i >= options.length) {
                    break;
                }
                selected = false;
                TextView optionView = LegacyPlayerUtils.createOptionText(
                        context,
                        ReceiverSupport.formatSpeed(speedValues[i]),
                        selected);
                optionView.setVisibility(View.GONE);
                options[i] = optionView;
                container.addView(optionView, LegacyPlayerUtils.createOptionLayoutParams(context));
                i++;
            }
        }
        options = binder.qualityViews;
        int[] qualityValues = OptionViewsBinder.QUALITY_LEVELS;
        if (options == null) {
            binder.qualityViews = new TextView[2];
            binder.qualityVisible = new boolean[2];
            binder.qualityHighlighted = new boolean[2];
            binder.qualitySelected = new boolean[2];
            context = binder.context;
            i = 0;
            ViewGroup container = binder.container;
            while (true) {
                options = binder.qualityViews;
                if (i >= options.length) {
                    break;
                }
                selected = false;
                TextView optionView = LegacyPlayerUtils.createOptionText(
                        context,
                        ReceiverSupport.formatQuality(qualityValues[i]),
                        selected);
                optionView.setVisibility(View.GONE);
                options[i] = optionView;
                container.addView(optionView, LegacyPlayerUtils.createOptionLayoutParams(context));
                i++;
            }
        }
        // Mode 1 shows the speed row and any other mode shows the quality row. An option is
        // focused only in subState 3 at the stored index.
        boolean speedMode = scalingState.mode == 1;
        for (i = 0; i < binder.speedViews.length; i++) {
            float speed = speedValues[i];
            boolean focused = scalingState.subState == 3 && i == scalingState.speedIndex;
            // Speeds are compared with a 0.001 tolerance rather than exact float equality.
            boolean current = Math.abs(speed - snapshot.speed) < 0.001f;
            binder.updateOptionView(binder.speedViews[i], binder.speedVisible, binder.speedHighlighted, binder.speedSelected, i, speedMode, focused, current);
        }
        for (i = 0; i < binder.qualityViews.length; i++) {
            boolean focused = scalingState.subState == 3 && i == scalingState.qualityIndex;
            boolean current = qualityValues[i] == snapshot.quality;
            binder.updateOptionView(binder.qualityViews[i], binder.qualityVisible, binder.qualityHighlighted, binder.qualitySelected, i, !speedMode, focused, current);
        }
    }

    /**
     * Rebinding to the same session only resyncs state. A real change resets touch and selection
     * state and drops the pending pre-draw gate and request before listeners move to the new
     * session.
     */
    public final void setSession(PlaybackSession player) {
        PlaybackSession prev = this.player;
        if (prev == player) {
            if (player != null) {
                syncPlayerState();
            }
            return;
        }

        resetTouchState();
        SelectionState selection = touchController;
        selection.tracking = false;
        selection.label = "";
        selection.mode = 1;
        selection.count = 0;
        selection.dragging = false;
        selection.startX = 0.0f;
        selection.startY = 0.0f;
        selection.resetText();
        selection.moved = false;
        clearProjectionEnded();
        clearPreDrawListener();
        clearPendingRequest();
        if (prev != null) {
            // Both listeners are removed from the old session so its late callbacks cannot reach
            // this view after the swap.
            prev.removeListener(this);
            PlaybackEventForwarder controller2 = this.controller2;
            if (controller2 != null) {
                prev.removeListener(controller2);
            }
        }
        this.player = player;
        controller2 = null;
        RenderTargetState renderTarget = animator;
        // Bumping sessionVersion and clearing the stored render info and deferred frame keeps
        // state recorded for the old session from matching the new one.
        renderTarget.sessionVersion += 1L;
        renderTarget.playerInfo = null;
        renderTarget.frameInfo = null;
        renderTarget.dimensionInfo = -1L;
        renderTarget.enhancedTarget = false;
        renderTarget.decoderInfo = null;
        renderTarget.eventSink = null;
        // -1 never equals a real frame timestamp, so the first frame or output fact from the new
        // session always resets the loading overlay.
        lastFrameTime = -1L;
        onMediaChanged(player != null ? player.getCurrentMedia() : null);
        if (prev != null) {
            // Runs after this.player already points at the new session.
            prev.detachSurface(null, 0, 0, "ui-session-unbound", false);
        }
        if (player != null) {
            // The forwarder is registered before this view.
            player.addListener(controller2 = new PlaybackEventForwarder(this, player));
            player.addListener(this);
            int adapterKind = player.getAdapterKind();
            PlaybackSpeedState qualityState = (PlaybackSpeedState) controlState.buffer;
            // Kinds 0 and 4 are shown as 3. The index into {3, 5} falls back to 0 when there is no
            // match. For example, kind 5 gives index 1, and kind 4 becomes 3 and gives index 0.
            if (adapterKind == 0 || adapterKind == 4) {
                adapterKind = 3;
            }
            qualityState.qualityValue = adapterKind;
            int[] qualities = {3, 5};
            int qualityIndex = 0;
            for (int i = 0; i < 2; i++) {
                if (qualities[i] == adapterKind) {
                    qualityIndex = i;
                    break;
                }
            }
            qualityState.qualityIndex = qualityIndex;

            float speed = player.getVolume();
            PlaybackSpeedState speedState = (PlaybackSpeedState) controlState.buffer;
            speedState.speed = speed;
            speedState.speedIndex = PlaybackSpeedState.nearestSpeedIndex(speed);

            playbackConfig = player.buildSnapshot(SessionConfig2.DEFAULT, CapabilityConfig.DEFAULT);
            logEvent("bindSession");
        } else {
            playbackConfig = PlaybackConfig.DEFAULT;
        }

        syncPlayerState();
        // With no session, the state is taken as 1.
        int playerState = player == null ? 1 : player.getPlayerState();
        playbackState2 = playerState;
        gestureDetectorState.updatePendingState(SystemClock.uptimeMillis(), playerState == 5);
        loadingController.onPlayerStateChanged(playbackState2);
        CenterActionController centerAction = aspectControl;
        int centerState = playbackState2;
        // State 0 is treated as 1.
        int effectiveState = centerState != 0 ? centerState : 1;
        centerAction.state = effectiveState;
        // The center action stays active only through states that isTransientState accepts.
        if (!LegacyMediaUtils.isTransientState(effectiveState)) {
            centerAction.active = false;
        }
        centerAction.refresh();
        updateGroupSwitcher();
        updateSeekBar();
        // Taken last, so the snapshot reflects every update made above.
        lastSnapshot = createStatusSnapshot();
    }

    /**
     * Pending hide tasks are removed so they cannot act on the hidden controls. A non-null
     * controller must be a PlaybackCallbacks or the cast throws.
     */
    public final void hideControls() {
        bottomBar2.setVisibility(GONE);
        episodePanel.setVisibility(GONE);
        bottomBar.setVisibility(GONE);
        controlsPanel.setVisibility(GONE);
        clearOverlayItems();
        mainHandler.removeCallbacks(hideControlsTask);
        mainHandler.removeCallbacks(hideOverlayRunnable);
        if (controller != null) {
            ((PlaybackCallbacks) controller).exitPlayback();
        }
    }
}
