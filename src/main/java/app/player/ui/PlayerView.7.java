package app.player.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.capability.LogHolder;
import app.capability.MediaSource2;
import app.capability.MediaType;
import app.capability.NamedThreadFactory;
import app.capability.PlaybackSession;
import app.capability.PlayerListener;
import app.capability.QualityEnhancementState;
import app.capability.SeekSource;
import app.capability.SourceOptions;
import app.capability.ViewportConfig;
import app.task.OverlayMessage;
import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import fenribex.SyncEngine;
import playback.ReceiverController;
import receiver.support.ReceiverSupport;

public final class PlayerView extends FrameLayout implements PlayerListener, NamedThreadFactory {
    public boolean controlsLocked;
    public AudioSyncController controller;
    public EventDispatcher controlListener;
    public ByteBufferVideoRenderer eventListenerC;
    public LogHolder hostListener;
    public volatile PlaybackSession player;
    public int surfaceWidth;
    public boolean isLayoutPending;
    public float lastScaleFactor;
    public boolean hasPendingFrame;
    public SyncEngine cacheListener;
    public boolean enhancedRendering;
    public boolean enhancementFallback;
    public int surfaceHeight;
    public Surface previewSurface;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Callback controlState;
    public final ViewportActionModel touchController;
    public final UiTask hideControlsTask;
    public final UiTask pendingUiTask;
    public final UiTask delayedUiTask;
    public int playbackState;
    public long lastTapTime;
    public final RenderTargetState animator;
    public final FrameProcessor brandConfigHolder;
    public final VideoSurfaceLayout surfaceContainer;
    public final SuperResolutionView videoView;
    public final FrameLayout imageContainer;
    public final ImageView coverImage;
    public final LinearLayout audioContainer;
    public final ImageView audioCover;
    public final TextView audioTitle;
    public final TextView audioSubtitle;
    public final FrameLayout centerActionLayout;
    public final FrameLayout bottomOverlay;
    public final CenterActionController aspectControl;
    public final LinearLayout bottomBar;
    public final PlayPauseIcon timeBar;
    public final TextView currentTimeView;
    public final TextView titleText;
    public final TextView brandLayout;
    public final SeekBarView mainMenuView;
    public final LinearLayout bottomBar2;
    public final OptionViewsBinder bottomBarController;
    public final LinearLayout episodePanel;
    public final LinearLayout actionBar;
    public final TextView audioTrackButton;
    public final LinearLayout rightPanel;
    public final PlayPauseIcon controlsBackButton;
    public final TextView bitrateText;
    public final TextView controlsRightText;
    public final TextView controlsPlayerView;
    public final TextView controlsSeparatorView;
    public final SeekBarView controlsSeekBar;
    public final LinearLayout controlsRowContent;
    public final LinearLayout bottomPanel2;

    public final void updateGroupSwitcher() {
        if (isImage() && player != null) {
            ViewportConfig config = player.currentCapabilities();
            // Controls disabled only hides this panel. The other bars are left as they are,
            // because the return comes before they are hidden.
            if (!config.controlsEnabled) {
                episodePanel.setVisibility(View.GONE);
                return;
            }
            episodePanel.setVisibility(View.VISIBLE);
            bottomBar2.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            rightPanel.setVisibility(View.GONE);
            clearOverlayItems();
            // Only lockState 1 counts as locked. A locked state clears every selection and is
            // passed to each button.
            boolean locked = config.lockState == 1;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) episodePanel.getLayoutParams();
            int itemCount = touchController.itemCount();
            // Width is one slot per item (86 dp in group mode, 70 dp otherwise) plus 8 dp spacing,
            // plus 28 dp padding. For example, group mode with 2 items gives (86+8)*2+28 = 216 dp,
            // and 5 normal items give (70+8)*5+28 = 418 dp.
            layoutParams.width = dpToPx(((touchController.mode == 2 ? 86 : 70) + 8) * itemCount + 28);
            layoutParams.height = dpToPx(touchController.mode == 2 ? 76 : 74);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            layoutParams.setMargins(0, 0, 0, dpToPx(4));
            episodePanel.setLayoutParams(layoutParams);
            actionBar.removeAllViews();
            if (touchController.mode == 2) {
                // 组模式只显示上一组/下一组按钮
                addActionButton("上一组", 0, 4, false, touchController.optionA, locked);
                addActionButton("下一组", 1, 5, false, touchController.optionB, locked);
                return;
            }
            addActionButton(
                    "完整",
                    0,
                    0,
                    !locked && config.viewMode == 1 && !config.isPanning(),
                    true,
                    locked);
            // Zoom covers view modes 2, 3 and 5. No mode button is selected while panning, because
            // the pan button carries the selection then.
            boolean zoomSelected = !locked
                    && (config.viewMode == 2
                    || config.viewMode == 3
                    || config.viewMode == 5)
                    && !config.isPanning();
            addActionButton("放大", 1, 1, zoomSelected, true, locked);
            boolean actualSizeSelected = !locked && config.viewMode == 4 && !config.isPanning();
            addActionButton("1:1", 2, 2, actualSizeSelected, true, locked);
            // The pan button exists only when slot 3 maps to icon 5.
            if (touchController.iconFor(3) == 5) {
                addActionButton("平移", 3, 3, config.isPanning(), true, locked);
            }
            // A back button is added only past four items. It uses action 6, which is distinct
            // from the group buttons' 4 and 5.
            if (touchController.itemCount() > 4) {
                addActionButton("返回", 4, 6, false, true, locked);
            }
            return;
        }
        episodePanel.setVisibility(View.GONE);
    }

    public final void handlePlayerEvent(PlaybackParams evt) {
        switch (evt.type) {
            case 1:
                break;
            case 2:
                pausePlayback();
                refreshControls();
                break;
            case 3:
                // Seeking needs allowsPrefetch. Without it, a message appears only for remote
                // sources, and other sources ignore the seek silently.
                if (!getPlaybackState().allowsPrefetch) {
                    if (getPlaybackState().useRemoteSource) {
                        handlePlaybackEvent(OverlayMessage.of("live_seek_unsupported", "直播流不支持快进/快退"), true);
                    }
                } else {
                    AudioSyncController controller = this.controller;
                    if (controller != null) {
                        ((ReceiverController) controller).owner.engine.seekTo(evt.duration, SeekSource.LOCAL_UI);
                    }
                    // The bar jumps to the requested position at once rather than waiting for the
                    // engine to report it.
                    updateProgress(evt.duration, getDuration());
                    refreshControls();
                }
                break;
            case 4:
            case 5:
                if (isAudioOnly() || !getPlaybackState().usesCache) {
                    showUnsupportedMenu();
                } else {
                    AudioSyncController controller = this.controller;
                    if (controller != null) {
                        // Type 4 carries a speed and type 5 a pitch. Both share the audio-only and
                        // cache checks above.
                        if (evt.type == 4) {
                            ((ReceiverController) controller).setPlaybackSpeed(evt.speed);
                        } else {
                            ((ReceiverController) controller).switchPlayer(evt.pitch);
                        }
                    }
                    bottomBar2.setVisibility(View.GONE);
                    cancelAutoHideIfIdle();
                    refreshControls();
                }
                break;
            case 6:
                if (isAudioOnly()) {
                    controlState.dismiss();
                    bottomBar2.setVisibility(View.GONE);
                    clearOverlayItems();
                    refreshControls();
                } else if (!getPlaybackState().usesCache) {
                    showUnsupportedMenu();
                } else {
                    // Drop any pending hide before opening the panel, then re-arm it below, so the
                    // panel gets a full timeout.
                    mainHandler.removeCallbacks(hideControlsTask);
                    bottomBar2.setVisibility(View.VISIBLE);
                    episodePanel.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.VISIBLE);
                    rightPanel.setVisibility(View.GONE);
                    clearOverlayItems();
                    updateProgress(getCurrentPosition(), getDuration());
                    refreshSecondaryControls();
                    updateSeekBar();
                    rescheduleAutoHide();
                }
                break;
            case 9:
                refreshControls();
                break;
            case 7:
                bottomBar2.setVisibility(View.GONE);
                cancelAutoHideIfIdle();
                refreshControls();
                updateSeekBar();
                break;
            case 8:
                hideControls();
                break;
        }
    }

    public final void bindMedia(MediaSource2 source) {
        // A null source resets the surface and playback state and shows an empty surface layer
        // with every media container hidden.
        if (source == null) {
            enhancedRendering = false;
            resetSurface();
            resetPlaybackState();
            updateSurface(null, 0, 0, "media-cleared", false);
            videoView.setVisibility(View.GONE);
            surfaceContainer.setVisibility(View.VISIBLE);
            surfaceContainer.getSurfaceView().setVisibility(View.VISIBLE);
            imageContainer.setVisibility(View.GONE);
            coverImage.setVisibility(View.GONE);
            audioContainer.setVisibility(View.GONE);
            hideVideoLayer();
            return;
        }
        boolean isImage = source.type == MediaType.IMAGE;
        boolean isAudio = source.type == MediaType.AUDIO;
        imageContainer.setVisibility(isImage ? View.VISIBLE : View.GONE);
        coverImage.setVisibility(isImage ? View.VISIBLE : View.GONE);
        audioContainer.setVisibility(isAudio ? View.VISIBLE : View.GONE);
        // Image mode drops the video surface and all playback bars. The image panel is handled by
        // updateGroupSwitcher.
        if (isImage) {
            enhancedRendering = false;
            resetSurface();
            resetPlaybackState();
            updateSurface(null, 0, 0, "image-mode", false);
            videoView.setVisibility(View.GONE);
            surfaceContainer.setVisibility(View.GONE);
            surfaceContainer.getSurfaceView().setVisibility(View.GONE);
            centerActionLayout.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            bottomBar2.setVisibility(View.GONE);
            rightPanel.setVisibility(View.GONE);
            clearOverlayItems();
            cancelAutoHideIfIdle();
            hideVideoLayer();
        } else if (isAudio) {
            enhancedRendering = false;
            resetSurface();
            resetPlaybackState();
            updateSurface(null, 0, 0, "audio-mode", false);
            videoView.setVisibility(View.GONE);
            surfaceContainer.setVisibility(View.GONE);
            surfaceContainer.getSurfaceView().setVisibility(View.GONE);
            centerActionLayout.setVisibility(View.GONE);
            controlState.dismiss();
            bottomBar2.setVisibility(View.GONE);
            episodePanel.setVisibility(View.GONE);
            clearOverlayItems();
            cancelAutoHideIfIdle();
            Context ctx = getContext();
            // An empty contentId falls back to a display name derived from the source.
            String title = source.options.contentId.length() > 0 ? source.options.contentId :
                    ReceiverSupport.displayNameOf(source);
            String subtitle = source.options.contentType;
            // Type and URL are joined with a dot. If the type is empty, the URL alone is used, and
            // if both are empty the default text below applies.
            if (subtitle.length() > 0 && source.options.contentUrl.length() > 0) {
                subtitle = subtitle + " · " + source.options.contentUrl;
            } else if (subtitle.length() <= 0) {
                subtitle = source.options.contentUrl;
            }
            audioTitle.setText(title);
            audioSubtitle.setText(subtitle.length() == 0 ? "正在播放音乐" : subtitle);
            // 没有封面时使用默认音乐封面，资源缺失则退回纯色背景
            if (source.options.title.length() == 0) {
                int coverRes = ctx.getResources().getIdentifier("music_default_cover", "drawable", ctx.getPackageName());
                if (coverRes != 0) audioCover.setImageResource(coverRes);
                else audioCover.setBackgroundColor(0xFF102A4C);
            }
            hideVideoLayer();
        } else {
            episodePanel.setVisibility(View.GONE);
            // Read the volatile field once so the null check and the lock act on the same session
            // even if player is replaced meanwhile.
            PlaybackSession session = player;
            QualityEnhancementState currentEnhancementState;
            if (session == null) {
                currentEnhancementState = QualityEnhancementState.DISABLED;
            } else {
                // stateSnapshot is read under the session's own monitor, so writers must lock the
                // session too.
                synchronized (session) {
                    currentEnhancementState = session.stateSnapshot;
                }
            }
            applyVideoLayer(currentEnhancementState, "videoLayerVisible");
        }
    }

    public void setCompletedReplayPresentationEnabled(boolean enabled) {
        // Off the main thread the call re-posts itself, so the control's fields are only touched
        // on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> setCompletedReplayPresentationEnabled(enabled));
            return;
        }
        CenterActionController control = aspectControl;
        // Hiding the control while it is visible and playback has ended remembers that replay was
        // showing. Enabling it, or any state that is not ended, clears the flag. Hiding it while
        // already hidden and ended leaves the flag unchanged.
        if (control.visible && !enabled && LegacyMediaUtils.isEnded(control.state)) {
            control.replayShown = true;
        } else if (enabled || !LegacyMediaUtils.isEnded(control.state)) {
            control.replayShown = false;
        }
        control.visible = enabled;
        control.refresh();
    }

    public void setContentOverlayInputDispatcher(ByteBufferVideoRenderer dispatcher) {
        eventListenerC = dispatcher;
    }

    public void setController(AudioSyncController listener) {
        controller = listener;
    }

    public void setImageInteractionRuntimeOwner(SyncEngine runtimeOwner) {
        // Touch state is reset before the owner is swapped, so no gesture started under the old
        // owner reaches the new one.
        resetTouchState();
        cacheListener = runtimeOwner;
    }

    public void setPlaybackBrandConfig(SourceOptions brand) {
        FrameProcessor holder = brandConfigHolder;
        // The config is always replaced under the lock, so a task already posted will read the
        // newest value. The scheduled flag keeps at most one refresh pending.
        synchronized (holder) {
            holder.config = brand == null ? SourceOptions.DISABLED : brand;
            // 已有待执行的刷新任务时只更新配置
            if (holder.scheduled) {
                return;
            }
            holder.scheduled = true;
        }
        PlayerViewRef target = (PlayerViewRef) holder.target;
        Runnable task = (Runnable) holder.task;
        if (!target.view.mainHandler.post(task)) {
            // 投递失败时允许下次重新调度
            synchronized (holder) {
                // The flag is reset under the same lock, so a concurrent caller either sees it
                // still set or schedules afresh.
                holder.scheduled = false;
            }
        }
    }

    public void setPlaybackDiagnosticsEnabled(boolean enabled) {
        controlsLocked = enabled;
        updateDebugInfo();
    }

    public void setPlaybackUiDiagnosticsListener(LogHolder listener) {
        hostListener = listener;
        // Notify at once so the new listener gets the current surface state.
        notifySurface();
    }

    public void setUserVisibleMessageListener(EventDispatcher listener) {
        controlListener = listener;
    }

    public final void fallbackToPlainVideo(String reason) {
        // The fallback message is shown only on the first fallback. Later calls stay silent until
        // enhancementFallback is cleared.
        boolean firstFallback = !enhancementFallback;
        enhancementFallback = true;
        enhancedRendering = false;
        resetSurface();
        if (firstFallback) {
            handlePlaybackEvent(OverlayMessage.of("video_quality_enhancement_fallback_normal", "画质增强不兼容，已用普通模式播放"), true);
        }
        // Non-video content gets no surface at all. The reason is tagged so the surface update can
        // be told apart.
        if (!isVideoContent()) {
            videoView.setVisibility(View.GONE);
            surfaceContainer.setVisibility(View.GONE);
            surfaceContainer.getSurfaceView().setVisibility(View.GONE);
            updateSurface(null, 0, 0, reason + "-nonVideo", false);
            return;
        }
        surfaceContainer.setVisibility(View.VISIBLE);
        surfaceContainer.getSurfaceView().setVisibility(View.VISIBLE);
        applyMediaSource(reason);
        // The enhanced view stays visible until the plain surface has a frame, which avoids a
        // blank gap.
        if (isVideoFrameReady()) {
            videoView.setVisibility(View.GONE);
        }
    }

    public final void updateProgress(long position, long duration) {
        if (timeBar != null) timeBar.setPlaybackState(playbackState);
        if (controlsBackButton != null) controlsBackButton.setPlaybackState(playbackState);
        currentTimeView.setText(ReceiverSupport.formatClockTime(position));
        titleText.setText(ReceiverSupport.formatClockTime(duration));
        // 进度以千分比表示
        int progress = duration <= 0 ? 0 : (int) Math.min(1000L, position * 1000L / duration);
        // The clamp also guards against a negative position producing a negative progress.
        int mainProgress = Math.max(0, Math.min(1000, progress));
        if (mainMenuView.progress != mainProgress) {
            mainMenuView.progress = mainProgress;
            mainMenuView.invalidate();
        }
        // A negative lastTapTime marks the main bar as not buffered.
        boolean buffered = lastTapTime >= 0L;
        if (mainMenuView.buffered != buffered) {
            mainMenuView.buffered = buffered;
            mainMenuView.invalidate();
        }
        // The secondary bar mirrors the texts just formatted, so both bars show the same times.
        bitrateText.setText(currentTimeView.getText());
        controlsRightText.setText(titleText.getText());
        // The secondary seek bar is left untouched while a layout is pending. When it updates, its
        // buffered mark is always cleared.
        if (!isLayoutPending) {
            int controlsProgress = Math.max(0, Math.min(1000, progress));
            if (controlsSeekBar.progress != controlsProgress) {
                controlsSeekBar.progress = controlsProgress;
                controlsSeekBar.invalidate();
            }
            if (controlsSeekBar.buffered) {
                controlsSeekBar.buffered = false;
                controlsSeekBar.invalidate();
            }
        }
    }

}
