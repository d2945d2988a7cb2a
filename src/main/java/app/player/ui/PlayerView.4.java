package app.player.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cache.net.MediaSpan;
import capability.CurrentMedia;
import app.capability.ErrorCategory;
import capability.MediaItem;
import app.capability.MediaType;
import capability.PlaybackInfoListener;
import app.capability.PlaybackSession;
import capability.PlaybackUiDiagnostics;
import app.capability.PlayerListener;
import capability.PlaylistState;
import app.capability.ViewportConfig;
import app.capability.ZoomState;
import app.cast.PlaybackCallbacks;
import app.task2.DispatchTask;
import info.AppInfo;
import app.overlay.OverlayRootView;
import app.playback.DummyPlayerComponents;
import app.task.OverlayMessage;

// Key and touch input, media info and error callbacks, and the zoom state calculation.
// Members used here that are declared in other parts of this class:
//   public static float computeScale(int mode, ViewportConfig viewport)
//   public final void resetTouchState()
//   public final void hideAllControls()
//   public final PlaybackSnapshot buildSnapshot()
//   public final void refreshControls()
//   public final void clearMessage()
//   public final void handleDisconnect()
//   public final void resetQualityMenu()
//   public final PlaybackDecision getPlaybackState()
//   public final long getCurrentPosition()
//   public final void handlePlaybackEvent(OverlayMessage message, boolean flag)
//   public final void setControlMode(int mode)
//   public final long getDuration()
//   public final void rescheduleAutoHide()
//   public final void handleKeyEvent(KeyEvent event, int keyAction)
//   public final void hideVideoLayer()
//   public final void resetViews()
//   public final DisplayMode createDisplayState(ZoomState zoom)
//   public final boolean isImage()
//   public final void hideAllControls2()
//   public final void updateGroupSwitcher()
//   public final void handlePlayerEvent(PlaybackParams params)
//   public final void handleCommand(TransformEvent event)
//   public final void updateControlsForState(PlaybackParams params, PlaybackSnapshot snapshot)
//   public final void refreshControls3()
//   public final void updateTrackViews(PlaybackSnapshot snapshot)
//   public final void hideControls()
public final class PlayerView extends FrameLayout implements PlayerListener, PlaybackInfoListener {

    /**
     * Internal key actions that dispatchKeyEvent passes on to handleKeyEvent, TransformEvent and
     * resolveAction. ACTION_NONE marks a key this view does not map.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_SELECT = 1;
    private static final int ACTION_PLAY_PAUSE = 2;
    private static final int ACTION_LEFT = 3;
    private static final int ACTION_RIGHT = 4;
    private static final int ACTION_UP = 5;
    private static final int ACTION_DOWN = 6;
    private static final int ACTION_BACK = 7;
    private static final int ACTION_MENU = 8;

    public ControlListener controller;
    public StateCallback stateCallback;
    public InputCallback eventListener;
    public volatile PlaybackSession player;
    public boolean deferControls;
    public PlayerDelegate delegate;
    public boolean controlsVisible2;
    public boolean hasPendingFrame;
    public boolean controlsLocked2;
    public boolean enhancementFallback;
    public boolean isDoubleTapPending;
    public boolean isLoading;
    public ZoomState currentZoom;
    public boolean hasAudioTrack;
    /**
     * Bound to the main looper. Callbacks that arrive on other threads are re-posted through it,
     * so their bodies only run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final PlaybackControlHolder controlState;
    public final DummyPlayerComponents bufferPolicy;
    public final AudioWatchdog audioWatchdog;
    public final SelectionState touchController;
    public final PlayerTask hideOverlayTask;
    public final PlayerTask brightnessHandler;
    public final PlayerTask aspectHandler;
    public int playbackState2;
    public long lastTapTime;
    public String currentUrl;
    public String activeKey;
    public final DoubleTapDetector doubleTapDetector;
    public final DeferredSurfaceState gestureDetectorState;
    public volatile PlaybackUiDiagnostics lastSnapshot;
    public final TextStyle dragTracker;
    public final VideoSurfaceLayout surfaceContainer;
    public final SuperResolutionView videoView;
    public final FrameLayout imageContainer;
    public final ImageView coverImage;
    public final LinearLayout audioContainer;
    public final ImageView audioCover;
    public final FrameLayout bottomPanel;
    public final FrameLayout centerActionLayout;
    public final LoadingOverlay loadingController;
    public final AspectControl aspectControl;
    public final LinearLayout bottomBar;
    public final TimeBar timeBar;
    public final TextView titleText;
    public final TextView brandTextView;
    public final LinearLayout controlsPanel;
    public final OptionViewsBinder bottomBarController;
    public final TextView controlsSpeedView;
    public final ImageView backButton;
    public final TextView audioTrackButton;

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // A null event skips all mapping and goes straight to the framework.
        if (event == null) {
            return super.dispatchKeyEvent(event);
        }

        // Any key press on a shown image with visible, non-deferred controls clears the current
        // message first, even if the key is unmapped.
        if (event.getAction() == KeyEvent.ACTION_DOWN && isImage() && controlsVisible2 && !deferControls) {
            clearMessage();
        }

        boolean handled = true;
        int keyAction = ACTION_NONE;
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            keyAction = ACTION_SELECT;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE) {
            keyAction = ACTION_PLAY_PAUSE;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            keyAction = ACTION_LEFT;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            keyAction = ACTION_RIGHT;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            keyAction = ACTION_UP;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            keyAction = ACTION_DOWN;
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            keyAction = ACTION_BACK;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            keyAction = ACTION_MENU;
        }

        // Unmapped keys are left to the framework, so they never reach the panels, the overlay or
        // the player.
        if (keyAction == ACTION_NONE) {
            return super.dispatchKeyEvent(event);
        }

        // While the aspect panel is open it takes every mapped key. Presses are consumed, and only
        // key-up acts: select and back are turned into actions and checked by type.
        if (aspectControl.isOpen()) {
            AspectControl panel = aspectControl;
            if (!panel.isOpen()) {
                handled = false;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                int type = (keyAction == ACTION_SELECT ? PlaybackParams.playPause()
                        : keyAction == ACTION_BACK ? PlaybackParams.back() : PlaybackParams.NONE).type;
                if (type == 2 && panel.canDismiss()) {
                    PlayerView host = panel.owner.view;
                    host.resetViews();
                    panel.panelView.setVisibility(View.GONE);
                    ControlListener listener = host.controller;
                    if (listener != null) {
                        ((PlaybackCallbacks) listener).onPanelClosed();
                    }
                } else if (type == 8) {
                    panel.owner.view.hideControls();
                }
            }
            // Returns true for key-down as well, so the press never reaches the player behind the
            // panel.
            return handled;
        }

        // The overlay root is read under the playerHost lock. The key stops here when the overlay
        // root consumes it.
        InputCallback callback = eventListener;
        if (callback != null) {
            PlaybackCallbacks callbacks = (PlaybackCallbacks) callback;
            OverlayRootView overlayRoot;
            synchronized (callbacks.playerHost) {
                overlayRoot = callbacks.playerHost.overlayRoot;
            }
            if (overlayRoot != null && overlayRoot.handleKey(event)) {
                return true;
            }
        }

        // Mode 1 marks key input; dispatchTouchEvent sets mode 2 for touch.
        setControlMode(1);
        // On an image every mapped key is consumed. Down and up go to handleCommand as phases 1
        // and 2, and canceled events are dropped.
        if (isImage()) {
            if (!event.isCanceled()) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    handleCommand(new TransformEvent(1, keyAction, 0, -1, 0f, 0f, 0f, 0f));
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    handleCommand(new TransformEvent(2, keyAction, 0, -1, 0f, 0f, 0f, 0f));
                }
            }
            return true;
        }

        // Audio-only media: left and right go to handleKeyEvent on both down and up. Other keys
        // act only on key-up, but their key-down is still reported as handled.
        if (isAudioOnly()) {
            if (keyAction == ACTION_LEFT || keyAction == ACTION_RIGHT) {
                handleKeyEvent(event, keyAction);
                return true;
            }
            if (event.getAction() != KeyEvent.ACTION_UP) return handled;

            // Seeks need allowsPrefetch, and without it left and right leave the action as NONE.
            boolean canControl = getPlaybackState().allowsPrefetch;
            long pos = getCurrentPosition();
            long dur = getDuration();

            PlaybackParams action = PlaybackParams.NONE;
            if (keyAction == ACTION_SELECT || keyAction == ACTION_PLAY_PAUSE) {
                action = PlaybackParams.playPause();
            } else if (keyAction == ACTION_LEFT) {
                if (canControl) {
                    // Steps back 10 s without going below 0. For example, position 4000 gives 0.
                    action = PlaybackParams.seekTo(Math.max(0L, pos - 10000L));
                }
            } else if (keyAction == ACTION_RIGHT) {
                if (canControl) {
                    long target = pos + 10000L;
                    // Steps forward 10 s and stops at the duration when the duration is known. For
                    // example, position 55000 with duration 60000 gives 60000. With duration 0 or
                    // less the target is not clamped.
                    action = PlaybackParams.seekTo(dur > 0L ? Math.min(dur, target) : target);
                }
            } else if (keyAction == ACTION_BACK) {
                action = PlaybackParams.back();
            } else if (keyAction == ACTION_MENU || keyAction == ACTION_DOWN || keyAction == ACTION_UP) {
                action = PlaybackParams.showControls();
            }

            handlePlayerEvent(action);
            int type = action.type;
            // A type-1 result from menu, up or down refreshes the controls. From any other key it
            // returns false so the framework can handle the key.
            if (type == 1 && (keyAction == ACTION_MENU || keyAction == ACTION_DOWN || keyAction == ACTION_UP)) {
                refreshControls();
            } else if (type == 1) {
                return false;
            }
            return true;
        }

        // Video: left and right go to handleKeyEvent on both down and up. Every other key-down is
        // swallowed, and the action is taken on key-up.
        if (keyAction == ACTION_LEFT || keyAction == ACTION_RIGHT) {
            handleKeyEvent(event, keyAction);
            return true;
        }
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }

        int pState = playbackState2;
        boolean emptyOrImage = isImage();
        // State 6 on non-image media with the speed menu closed has its own key mapping.
        if (pState == 6 && !emptyOrImage && !((PlaybackSpeedState) controlState.buffer).active) {
            PlaybackSnapshot snapshot;
            // A snapshot is built only for menu and up, the only keys that map to openMenu and
            // need it.
            if (keyAction != ACTION_MENU && keyAction != ACTION_UP) {
                snapshot = null;
            } else {
                snapshot = buildSnapshot();
            }
            PlaybackParams action;
            if (keyAction == ACTION_SELECT || keyAction == ACTION_PLAY_PAUSE) {
                action = PlaybackParams.playPause();
            } else if (keyAction == ACTION_UP || keyAction == ACTION_MENU) {
                action = PlaybackParams.openMenu();
            } else if (keyAction == ACTION_BACK) {
                action = PlaybackParams.back();
            } else {
                action = PlaybackParams.NONE;
            }

            int type = action.type;
            // Type 2 hides all controls, type 6 opens the speed and quality menu, and type 8 hides
            // the controls. Other types return false unless the key was down.
            if (type == 2) {
                hideAllControls();
            } else if (type == 6) {
                if (snapshot != null) {
                    if (snapshot.state.controllable) {
                        // Opens the menu: mode 1, sub-state 2, and the speed index nearest the
                        // current speed.
                        PlaybackSpeedState p = (PlaybackSpeedState) controlState.buffer;
                        p.active = true;
                        p.mode = 1;
                        p.subState = 2;
                        p.speedIndex = PlaybackSpeedState.nearestSpeedIndex(p.speed);
                        // position of the current quality among the selectable ones, the first if absent
                        int q = p.qualityValue;
                        // The quality index is the position among the selectable values. For
                        // example, qualityValue 5 gives 1, and any value other than 3 or 5 gives
                        // 0.
                        int[] qs = {3, 5};
                        int qi = 0;
                        for (int i = 0; i < qs.length; i++) {
                            if (qs[i] == q) {
                                qi = i;
                                break;
                            }
                        }
                        p.qualityIndex = qi;
                        updateControlsForState(action, snapshot);
                        updateTrackViews(snapshot);
                        rescheduleAutoHide();
                        return true;
                    }
                    // Content that is not controllable resets the quality menu instead of opening
                    // it.
                    resetQualityMenu();
                }
            } else if (type == 8) {
                hideControls();
            } else if (keyAction != ACTION_DOWN) {
                return false;
            }
            return true;
        }

        // With the menu closed, non-menu keys are resolved from the live position and duration and
        // applied directly. The result returns false for type 1 so the framework still sees the
        // key.
        PlaybackControlHolder holder = controlState;
        if (!((PlaybackSpeedState) holder.buffer).active
                && keyAction != ACTION_MENU && keyAction != ACTION_DOWN && keyAction != ACTION_UP) {
            PlaybackParams action = holder.resolveAction(getCurrentPosition(), getDuration(), keyAction);
            handlePlayerEvent(action);
            refreshControls3();
            rescheduleAutoHide();
            return action.type != 1;
        }

        PlaybackSnapshot bs = buildSnapshot();
        boolean cv = bottomBar.getVisibility() == View.VISIBLE;
        PlaybackControlHolder bsm = controlState;
        PlaybackSpeedState p = (PlaybackSpeedState) bsm.buffer;
        boolean active = p.active;
        int p2 = playbackState2;
        // Up or menu opens the menu only when the bottom bar is visible, the menu is closed and
        // the state is not 10, the error state set by onPlaybackError.
        if (!active && cv && p2 != 10 && (keyAction == ACTION_UP || keyAction == ACTION_MENU)) {
            // Content that is not controllable hides the controls instead of opening a menu.
            if (!bs.state.controllable) {
                hideAllControls2();
                return true;
            }
            p.active = true;
            p.mode = 1;
            p.subState = 2;
            p.speedIndex = PlaybackSpeedState.nearestSpeedIndex(p.speed);
            // position of the current quality among the selectable ones, the first if absent
            int q = p.qualityValue;
            int[] qs = {3, 5};
            int qi = 0;
            for (int i = 0; i < qs.length; i++) {
                if (qs[i] == q) {
                    qi = i;
                    break;
                }
            }
            p.qualityIndex = qi;
            updateControlsForState(PlaybackParams.openMenu(), bs);
            updateTrackViews(bs);
            rescheduleAutoHide();
            return true;
        }

        // This branch covers keys sent while the menu is open, and menu, up or down on
        // controllable content. Track views are refreshed when the action opens the menu or leaves
        // it open.
        if (bs.state.controllable || keyAction != ACTION_DOWN && keyAction != ACTION_MENU && keyAction != ACTION_UP) {
            PlaybackParams action = bsm.resolveAction(bs.position, bs.duration, keyAction);
            updateControlsForState(action, bs);
            int type = action.type;
            if (type == 6 || type == 1 && ((PlaybackSpeedState) controlState.buffer).active) {
                updateTrackViews(bs);
            }
            rescheduleAutoHide();
            return action.type != 1;
        }
        // Menu, up or down on content that is not controllable hides the controls.
        hideAllControls2();
        return true;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first touch of a gesture switches to touch mode and restarts the auto-hide
        // timer. The event always continues to super so child views still get it.
        if (ev != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (isImage() && controlsVisible2 && !deferControls) {
                clearMessage();
            }
            setControlMode(2);
            rescheduleAutoHide();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final void onMediaInfoUpdated(ViewportConfig state) {
        // Off-thread calls are re-posted with code 14 and return at once, so the body below always
        // runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new DispatchTask(this, state, 14));
            return;
        }
        // currentUrl must be non-null here because equals is called on it.
        if (this.isDoubleTapPending) {
            DisplayMode cur = createDisplayState(null);
            String key = cur.mediaKey;
            if (!currentUrl.equals(key)) {
                TextStyle ms = dragTracker;
                // The text style is reset only when it belongs to other media: bold with a
                // different title, or a non-zero gravity with a different subtitle.
                if ((ms.bold && !key.equals(ms.title)) || (ms.gravity != 0 && !key.equals(ms.subtitle))) {
                    ms.bold = false;
                    ms.title = "";
                    ms.textSize = 1;
                    ms.lineCount = 0;
                    ms.italic = false;
                    ms.offsetX = 0f;
                    ms.offsetY = 0f;
                    ms.resetText();
                    ms.underline = false;
                }
                resetTouchState();
                controlsLocked2 = false;
            }
        }

        updateGroupSwitcher();

        rescheduleAutoHide();
    }

    public final ZoomState computeZoomState() {
        ViewportConfig viewport;
        // With no player the default viewport is used, and an empty playlist gives the default
        // zoom.
        if (player == null) {
            viewport = ViewportConfig.DEFAULT;
        } else {
            viewport = player.getViewport();
        }
        MediaItem item = (player == null ? PlaylistState.EMPTY : player.playlist.snapshot()).current();
        ZoomState current;
        if (item == null) {
            current = ZoomState.DEFAULT;
        } else {
            current = item.zoomState;
        }
        // If any content or view size is 0 or less, the stored zoom is returned unchanged.
        if (viewport.contentWidth > 0 && viewport.contentHeight > 0
                && viewport.viewWidth > 0 && viewport.viewHeight > 0) {
            int mode = viewport.mode;
            int fallbackMode = 4;
            // Mode 5 takes the item's own mode. If that is also 5 it falls back to 4, and with no
            // stored zoom the viewport default mode is used. Modes other than 2 to 5 become 1.
            if (mode == 5) {
                if (current == null) {
                    mode = viewport.defaultMode;
                } else {
                    int currentMode = current.mode;
                    mode = currentMode != 5 ? currentMode : fallbackMode;
                }
            } else if (mode != 2 && mode != 3 && mode != 4) {
                mode = 1;
            }
            float baseScale = computeScale(mode, viewport);
            // The scale is relative to the base scale of the mode. For example, viewport scale 3
            // with base 1.5 gives 2. A base of 0 or less keeps the stored scale.
            float scale = baseScale > 0.0F ? viewport.scale / baseScale : current.scale;
            Object defaultZoom = ZoomState.DEFAULT;
            // visible center as a fraction of the scaled content, 0.5 when there is no content
            float scaledWidth = viewport.scale * viewport.contentWidth;
            // For example, view width 1000, translateX 0, scale 2 and content width 1000 give
            // 500/2000 = 0.25. The result is clamped to the range 0 to 1.
            float pivotX = scaledWidth <= 0.0F ? 0.5F
                    : Math.max(0.0F, Math.min(1.0F, (viewport.viewWidth * 0.5F - viewport.translateX) / scaledWidth));
            float scaledHeight = viewport.scale * viewport.contentHeight;
            float pivotY = scaledHeight <= 0.0F ? 0.5F
                    : Math.max(0.0F, Math.min(1.0F, (viewport.viewHeight * 0.5F - viewport.translateY) / scaledHeight));
            // Offsets are carried over from the stored zoom, not derived from the viewport.
            return new ZoomState(mode, scale, pivotX, pivotY, current.offsetX, current.offsetY);
        }
        return current;
    }

    @Override
    public final void onCaptionsChanged(MediaSpan cues) {
    }

    @Override
    public final void onPlaybackError(AppInfo info) {
        // Off-thread calls are re-posted with code 15.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new DispatchTask(this, info, 15));
            return;
        }

        PlaybackSession p = this.player;
        // Errors are acted on only when there is no player or the player itself reports state 10.
        if (p != null && p.getPlayerState() != 10) {
            return;
        }

        // State 10 also blocks the menu from opening in dispatchKeyEvent.
        this.playbackState2 = 10;

        this.gestureDetectorState.updatePendingState(SystemClock.uptimeMillis(), false);
        this.centerActionLayout.setVisibility(View.GONE);

        this.loadingController.hideLoading("state", true);

        this.hideVideoLayer();

        if (this.getPlaybackState().useDirectPlay) {
            // info.code must be a String or null for these casts.
            String key = (String) info.code;
            OverlayMessage errorMsg = "MEDIA_SOURCE_UNAVAILABLE".equals(key)
                    ? OverlayMessage.error("media_source_unavailable",
                            "投屏源已不可用，请在发送端重新投屏")
                    : ("IMAGE_LOAD_TIMEOUT".equals(key)
                            ? OverlayMessage.error("image_load_timeout", "图片加载超时，请重试")
                            : ((ErrorCategory) info.category == ErrorCategory.NETWORK
                                    ? OverlayMessage.error("image_network_failed",
                                            "图片加载失败，请检查连接后重试")
                                    : OverlayMessage.error("image_load_failed", "图片加载失败，请重试")));
            this.handlePlaybackEvent(errorMsg, true);
        } else {
            if (this.isAudioOnly()) {
                String key = (String) info.code;
                OverlayMessage errorMsg;
                if ("MEDIA_SOURCE_UNAVAILABLE".equals(key)) {
                    errorMsg = OverlayMessage.error("media_source_unavailable",
                            "投屏源已不可用，请在发送端重新投屏");
                } else if ("MEDIA_SOURCE_INTERRUPTED".equals(key)) {
                    errorMsg = OverlayMessage.error("media_source_interrupted",
                            "投屏源连接已中断，请在发送端重试");
                } else {
                    ErrorCategory category = (ErrorCategory) info.category;
                    if (category == ErrorCategory.COMMAND_UNSUPPORTED) {
                        errorMsg = OverlayMessage.warning("operation_unsupported",
                                "当前视频暂不支持该操作");
                    } else if (category == ErrorCategory.FORMAT_UNSUPPORTED) {
                        errorMsg = OverlayMessage.error("audio_format_unsupported",
                                "当前音乐格式不支持");
                    } else if (category == ErrorCategory.NETWORK) {
                        errorMsg = OverlayMessage.error("audio_network_failed",
                                "音乐加载失败，请检查网络后重试");
                    } else {
                        errorMsg = OverlayMessage.error("audio_playback_failed",
                                "音乐播放失败，请换一个文件再试");
                    }
                }
                this.handlePlaybackEvent(errorMsg, true);
            } else if (this.getPlaybackState().useRemoteSource) {
                // Remote-source playback hands off to handleDisconnect and shows no message.
                this.handleDisconnect();
            } else {
                String key = (String) info.code;
                OverlayMessage errorMsg;

                // The specific codes are checked before the substring test for SPEED and before
                // the category fallback, so they keep their own messages.
                if ("LELINK_KEYFRAME_TIMEOUT".equals(key) ||
                    "LELINK_TIME_REBASE_TIMEOUT".equals(key) ||
                    "LELINK_VIDEO_OUTPUT_TIMEOUT".equals(key) ||
                    "LELINK_VIDEO_DRAIN_TIMEOUT".equals(key) ||
                    "LELINK_RETIREMENT_TIMEOUT".equals(key)) {
                    errorMsg = OverlayMessage.error("mirror_recovery_timeout",
                            "镜像恢复超时，请重新投屏");
                } else if ("LELINK_AUDIO_RECOVERY_TIMEOUT".equals(key) ||
                    "LELINK_AUDIO_DEVICE".equals(key) ||
                    "LELINK_AUDIO_OUTPUT_TIMEOUT".equals(key) ||
                    "LELINK_AUDIO_DRAIN_TIMEOUT".equals(key)) {
                    errorMsg = OverlayMessage.error("mirror_audio_recovery_failed",
                            "镜像声音恢复失败，请重新投屏");
                } else if (key != null && key.startsWith("WEB_PAGE_")) {
                    // Web page errors show info.detail as the message text.
                    errorMsg = OverlayMessage.error("web_page_failed", (String) info.detail);
                } else if (key != null && key.contains("SPEED")) {
                    errorMsg = OverlayMessage.warning("speed_unsupported_normal_speed",
                            "不支持倍速，已恢复 1.0x");
                } else if ("MEDIA_SOURCE_UNAVAILABLE".equals(key)) {
                    errorMsg = OverlayMessage.error("media_source_unavailable",
                            "投屏源已不可用，请在发送端重新投屏");
                } else if ("MEDIA_SOURCE_INTERRUPTED".equals(key)) {
                    errorMsg = OverlayMessage.error("media_source_interrupted",
                            "投屏源连接已中断，请在发送端重试");
                } else {
                    ErrorCategory category = (ErrorCategory) info.category;
                    if (category == ErrorCategory.COMMAND_UNSUPPORTED) {
                        errorMsg = OverlayMessage.warning("operation_unsupported",
                                "当前视频暂不支持该操作");
                    } else if (category == ErrorCategory.FORMAT_UNSUPPORTED) {
                        // H.265 gets its own message for format, decode and internal-player
                        // errors. Other decode errors fall through to the generic failure message.
                        if (OverlayMessage.isH265Unsupported(info)) {
                            errorMsg = OverlayMessage.error("h265_unsupported",
                                    "当前设备不支持 H.265 视频，请换一个片源再试");
                        } else {
                            errorMsg = OverlayMessage.error("format_unsupported",
                                    "当前视频格式暂不支持");
                        }
                    } else if ((category == ErrorCategory.DECODE
                            || category == ErrorCategory.PLAYER_INTERNAL)
                            && OverlayMessage.isH265Unsupported(info)) {
                        errorMsg = OverlayMessage.error("h265_unsupported",
                                "当前设备不支持 H.265 视频，请换一个片源再试");
                    } else if (category == ErrorCategory.NETWORK) {
                        errorMsg = OverlayMessage.error("network_failed",
                                "连接失败，请检查网络后重试");
                    } else {
                        errorMsg = OverlayMessage.error("playback_failed",
                                "播放失败，请换一个视频再试");
                    }
                }
                this.handlePlaybackEvent(errorMsg, true);
            }
        }
    }

    public final boolean isAudioOnly() {
        PlaybackSession p = this.player;
        CurrentMedia m = (p == null) ? null : p.getCurrentMedia();
        // Either test is enough. A visible audio container counts as audio-only even when the
        // session reports no media or another type.
        return m != null && m.type == MediaType.AUDIO
                || audioContainer != null && audioContainer.getVisibility() == View.VISIBLE;
    }

    public FrameLayout getContentOverlayHost() {
        return this.bottomPanel;
    }

    public FrameLayout getImageContainer() {
        return this.imageContainer;
    }

    public ImageView getImageSurface() {
        return this.coverImage;
    }

    public SurfaceView getVideoSurface() {
        return this.surfaceContainer.getSurfaceView();
    }

    public PlaybackUiDiagnostics getPlaybackUiDiagnostics() {
        // Volatile field, so it can be read from any thread.
        return this.lastSnapshot;
    }

}
