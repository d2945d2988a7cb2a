package app.player.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.canvas.CanvasController;
import app.capability.CanvasConfig;
import app.capability.CanvasState;
import app.capability.OverlayTiming;
import app.capability.PlaybackDecision;
import app.capability.PlaybackObserver;
import app.capability.PlaybackSession;
import app.capability.PlaybackSnapshot2;
import app.capability.PlayerListener;
import app.capability.RemoteMediaItem;
import app.capability.SeekSource;
import app.capability.StreamFormat;
import app.capability.StreamSource;
import app.capability.ViewportConfig;
import app.capability.ZoomState;
import app.cast.CastSessionHolder;
import app.cast.PlaybackCallbacks;
import app.media.QualityMenu;
import app.media.QualitySettings;
import app.navigation.PageNavigator;
import app.request.PendingRequest;
import app.session.ProjectionSession;
import app.task.OverlayMessage;
import app.touch.TouchEventLog;
import app.touch.TouchReporter;
import player.legacy.LegacyPlayerUtils;

public final class PlayerView extends FrameLayout implements PlayerListener, PlaybackObserver {
    public boolean overlayPinned;
    public int retryCount;
    public EventDispatcher controlListener;
    public MessageListener messageListener;
    public PendingRequest pendingRequest;
    public boolean isPrepared;
    public volatile PlaybackSession player;
    public boolean deferControls;
    public PreDrawHandler preDrawListener;
    public boolean controlsVisible2;
    public boolean preDrawPending;
    public boolean hasAudioTrack;
    public int currentState;
    public boolean touchDown;
    public boolean touchMoved;
    public boolean touchForwarded;
    public boolean zooming;
    public ZoomState gestureZoom;
    public TouchReporter touchReporter;
    public Surface pendingSurface;
    public int pendingSurfaceWidth;
    public int pendingSurfaceHeight;
    public Surface previewSurface;
    public int previewSurfaceWidth;
    public int previewSurfaceHeight;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final PlaybackControlHolder controlState;
    public final PendingAction primaryAction;
    public final PendingAction secondaryAction;
    public final PlayerTask autoHideTask;
    public final PlayerTask hideOverlayTask;
    public final PlayerTask refreshTask;
    public final PlayerTask hideMessageTask;
    public final PlayerTask projectionEndedTask;
    public final PlayerTask commitSeekTask;
    public final PlayerTask layoutTask;
    public final PlayerTask retryTask;
    public final PlayerTask statusTask;
    public final PlayerTask hideOverlayPanelTask;
    public int selectedSpeed;
    public long lastTapTime;
    public long lastSeekTime;
    public String currentUrl;
    public String touchId;
    public OverlayTiming overlayTiming;
    public final Object surfaceLock;
    public final PlayerTask pendingRequestTask;
    public final GestureHelper gestureHelper;
    public final VideoSurfaceLayout surfaceContainer;
    public final SuperResolutionView videoView;
    public final FrameLayout imageContainer;
    public final ImageView coverImage;
    public final LinearLayout audioContainer;
    public final ImageView audioCover;
    public final TextView audioTitle;
    public final TextView audioSubtitle;
    public final FrameLayout bottomOverlay;
    public final FrameLayout centerActionLayout;
    public final FrameLayout topOverlay;
    public final LoadingOverlay loadingController;
    public final InfoOverlay infoOverlay;
    public final LinearLayout bottomBar;
    public final TextView timeText;
    public final TextView durationText;
    public final TextView titleText;
    public final TextView infoLabel;
    public final TextView speedText;
    public final TextView qualityText;
    public final SeekBarView seekBar;
    public final LinearLayout topBar;
    public final LinearLayout qualityPanel;
    public final TextView messageText;
    public final LinearLayout trackPanel;
    public final TextView trackTitle;
    public final SpeedMenu speedMenu;
    public final TextView detailLabel;
    public final SeekBarView trackSeekBar;
    public final LinearLayout controlsRowContent;
    public final LinearLayout bottomPanel2;
    public final ImageView overlayIcon;
    public final TextView overlayLabel;

    /**
     * Picks the fit scale for a zoom mode. Mode 2 fits width, mode 3 fits height, modes 4 and 5
     * use 1, and any other mode fits the whole content by taking the smaller ratio. For example, a
     * 1920x1080 view with 1000x1000 content gives min(1.92, 1.08) = 1.08. A zero content size
     * gives an infinite or NaN float, so callers must check sizes first, as computeZoomState does.
     */
    public static float baseScale(int i, ViewportConfig viewportConfig) {
        if (i == 2) {
            return (float) viewportConfig.viewWidth / viewportConfig.contentWidth;
        }
        if (i == 3) {
            return (float) viewportConfig.viewHeight / viewportConfig.contentHeight;
        }
        if (i != 4 && i != 5) {
            float f = (float) viewportConfig.viewWidth / viewportConfig.contentWidth;
            float f2 = (float) viewportConfig.viewHeight / viewportConfig.contentHeight;
            return Math.min(f, f2);
        }
        return 1.0F;
    }

    /**
     * Returns the left or top offset of content of scaled size f, centred at the normalized point
     * f2, inside a view of size i.
     */
    public static float centerOffset(float f, float f2, int i) {
        float size = i;
        float f3;
        // Content no larger than the view is centred and f2 is ignored.
        if (f <= size) {
            return (size - f) * 0.5F;
        }
        float f4 = 0.5F * size;
        float f5 = f2 * f;
        // A larger offset is clamped to the range [size - f, 0] so no gap opens at either edge.
        // With size 1000 and f 2000: a center of 0.5 gives -500, and a center of 0.1 gives 300,
        // which is clamped to 0.
        f5 = Math.min(0.0F, f4 - f5);
        f3 = size - f;
        return Math.max(f3, f5);
    }

    // Recomputes the normalized view center after the content was moved by (f, f2).
    public static ZoomState computeZoomState(ZoomState zoomState, ViewportConfig viewportConfig, float f, float f2) {
        // A null state is treated as the default, and the result is then never null.
        if (zoomState == null) {
            zoomState = ZoomState.DEFAULT;
        }
        if (viewportConfig != null) {
            int contentWidth = viewportConfig.contentWidth;
            // If any size is zero or negative, the state is returned unchanged rather than
            // dividing by zero.
            if (contentWidth > 0 && viewportConfig.contentHeight > 0 && viewportConfig.viewWidth > 0 && viewportConfig.viewHeight > 0) {
                float fitScale = baseScale(zoomState.mode, viewportConfig);
                float scale = zoomState.scale;
                float fittedScale = fitScale * scale;
                // Mode 5 uses the zoom scale alone, without the fit scale.
                float effectiveScale = zoomState.mode != 5 ? fittedScale : scale;
                float width = (float) contentWidth * effectiveScale;
                // The drag is added after clamping, so the offset may move past an edge here. The
                // center computed below is clamped to [0, 1] instead.
                float left = centerOffset(width, zoomState.centerX, viewportConfig.viewWidth) + f;
                float height = (float) viewportConfig.contentHeight;
                float f5 = height * effectiveScale;
                float f6 = zoomState.centerY;
                float top = centerOffset(f5, f6, viewportConfig.viewHeight) + f2;
                float centerX;
                if (width <= 0.0F) {
                    centerX = 0.5F;
                } else {
                    // With a view width of 1000 and a scaled width of 2000 at center 0.5, left is
                    // -500. A drag of +100 makes it -400, so the center becomes (500 + 400) / 2000
                    // = 0.45.
                    float rawCenterX = ((float) viewportConfig.viewWidth * 0.5F - left) / width;
                    centerX = Math.max(0.0F, Math.min(1.0F, rawCenterX));
                }
                float centerY;
                if (f5 <= 0.0F) {
                    centerY = 0.5F;
                } else {
                    float rawCenterY = ((float) viewportConfig.viewHeight * 0.5F - top) / f5;
                    centerY = Math.max(0.0F, Math.min(1.0F, rawCenterY));
                }
                // Mode, scale and pan are carried over, and only the center changes.
                return new ZoomState(zoomState.mode, zoomState.scale, centerX, centerY, zoomState.panX, zoomState.panY);
            }
        }
        return zoomState;
    }

    /**
     * Coordinates are local to the view, and the bounds check includes the edges. It returns ""
     * when nothing matches, never null.
     */
    public static String findTagAt(View view, float f, float f2) {
        String text = "";
        if (view != null && view.getVisibility() == View.VISIBLE && !(f < 0.0F) && !(f2 < 0.0F) && !(f > (float) view.getWidth())) {
            if (f2 > (float) view.getHeight()) {
                return text;
            }
            Object tag = view.getTag();
            // The view's own non-empty String tag wins over any tag on its children.
            if ((tag instanceof String) && ((String) tag).length() > 0) {
                return (String) tag;
            }
            if (!(view instanceof ViewGroup)) {
                return text;
            }
            ViewGroup group = (ViewGroup) view;
            // Children are searched last to first, so the child drawn on top is checked first.
            int i = group.getChildCount() - 1;
            while (i >= 0) {
                View child = group.getChildAt(i);
                float left = child.getLeft();
                float top = child.getTop();
                // The point is moved into the child's coordinates using only getLeft and getTop.
                String found = findTagAt(child, f - left, f2 - top);
                if (found.length() > 0) {
                    return found;
                }
                i--;
            }
            return text;
        } else {
            return text;
        }
    }

    public static boolean isPlayableItem(RemoteMediaItem item) {
        boolean bool;
        // An item is playable only with a non-empty title and url and a state other than "empty".
        if (item == null || item.title.length() <= 0 || item.url.length() <= 0) {
            bool = false;
        } else {
            boolean empty = "empty".equals(item.state);
            bool = !empty;
        }
        return bool;
    }

    public static void toggleMenuView(PlayerView playerView, int i) {
        // If the overlay list is already open, this call closes it and does nothing else.
        if (playerView.isOverlayListShown()) {
            playerView.clearOverlayItems();
            playerView.updateProgressViews();
            return;
        }
        boolean menuSupported = playerView.playbackDecision().menuSupported;
        View panel = playerView.trackPanel;
        if (!menuSupported) {
            // The unsupported message is shown only for live streams. The panel is hidden in every
            // case.
            playerView.showUnsupportedMenu();
            panel.setVisibility(View.GONE);
            return;
        }
        PlaybackControlHolder holder = playerView.controlState;
        // Choosing the action that is already current sets it back to 1, which is the value
        // clearOverlayItems also sets.
        holder.menuAction = holder.menuAction == i ? 1 : i;
        playerView.rebuildSpeedOptions();
        panel.setVisibility(View.VISIBLE);
        playerView.bottomBar.setVisibility(View.GONE);
        if (playerView.isMenuFocused()) {
            playerView.mainHandler.removeCallbacks(playerView.autoHideTask);
            playerView.rescheduleAutoHide();
        } else {
            playerView.cancelAutoHideIfIdle();
            playerView.updateProgressViews();
        }
        playerView.updateSeekBar();
    }

    /**
     * Maps a seek bar value in 0..1000 to a position clamped to [0, duration]. A duration of zero
     * or less gives 0.
     */
    public static long progressToPosition(PlayerView playerView, int i) {
        long totalDuration = playerView.getDuration();
        long position = 0L;
        if (totalDuration > 0L) {
            i = Math.max(0, Math.min(1000, i));
            // The product is done in long so a long duration cannot overflow. For example, 250 *
            // 90000 / 1000 = 22500.
            long scaled = ((long) i * totalDuration) / 1000L;
            position = Math.max(0L, scaled);
            if (totalDuration > 0L) {
                position = Math.min(totalDuration, position);
            }
        }
        return position;
    }

    public static void scheduleRetry(PlayerView playerView) {
        if (playerView.player != null) {
            int i = playerView.retryCount;
            // At most 30 retries are made, 100 ms apart. Removing the task before posting keeps at
            // most one retry queued. This method never resets the counter.
            if (i < 30) {
                playerView.retryCount = i + 1;
                playerView.mainHandler.removeCallbacks(playerView.retryTask);
                playerView.mainHandler.postDelayed(playerView.retryTask, 100L);
            }
        }
    }

    public final boolean isImageReady() {
        boolean ready = false;
        if (isImage() && this.player != null) {
            CanvasState state = this.player.canvas.getState();
            // An image counts as ready when it has no layers, or has a background, or has a
            // caption.
            if (state.layers.isEmpty() || state.hasBackground() || state.caption.length() > 0) {
                ready = true;
            }
        }
        return ready;
    }

    public final void goNextPage(int i) {
        if ((this.player == null ? CanvasState.EMPTY : this.player.canvas.getState()).hasNext()) {
            EventDispatcher supplier = this.controlListener;
            if (supplier != null) {
                // controlListener must be a PlaybackCallbacks, or this cast throws.
                PlaybackCallbacks callbacks = (PlaybackCallbacks) supplier;
                ProjectionSession session;
                // The session is read under the controller's lock, and the navigation call is made
                // after the lock is released.
                synchronized (callbacks.controller) {
                    session = callbacks.controller.session;
                }
                if (session != null) {
                    PageNavigator navigator = session.getNavigator();
                    // If the navigator refuses the move, the method falls through to the
                    // "unavailable" message.
                    if (navigator != null && navigator.next(i)) {
                        return;
                    }
                }
            }
            showMessage("下一张暂不可用");
            return;
        }
        showMessage("已经到了最后一页");
    }

    public final void clearPreDrawListener() {
        // The pending flag is cleared even when no listener is registered.
        this.preDrawPending = false;
        PreDrawHandler listener = this.preDrawListener;
        if (listener == null) {
            return;
        }
        this.preDrawListener = null;
        ViewTreeObserver viewTreeObserver = this.getViewTreeObserver();
        // Removing a listener from a ViewTreeObserver that is no longer alive throws
        // IllegalStateException.
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnPreDrawListener(listener);
        }
    }

    public final void goPreviousGroup() {
        int i;
        // The check uses pageIndex > 0, and the navigator is always asked to step back by 1.
        if (((this.player == null ? CanvasState.EMPTY : this.player.canvas.getState()).pageIndex > 0)) {
            i = 1;
        } else {
            i = 0;
        }
        if (i == 0) {
            showMessage("已经到第一组");
            return;
        }
        int step;
        EventDispatcher supplier = this.controlListener;
        if (supplier != null) {
            PlaybackCallbacks callbacks = (PlaybackCallbacks) supplier;
            ProjectionSession session;
            synchronized (callbacks.controller) {
                session = callbacks.controller.session;
            }
            if (session != null) {
                PageNavigator navigator = session.getNavigator();
                if (navigator != null) {
                    step = 1;
                    if (navigator.previous(step)) {
                        return;
                    }
                }
            }
        }
        showMessage("上一组暂不可用");
    }

    public final void resetTouchState() {
        TouchReporter reporter = this.touchReporter;
        // A cancel is reported only while a touch id is active. Clearing touchId below stops it
        // from being reported twice.
        if (reporter != null && this.touchId.length() > 0) {
            String id = this.touchId;
            ((TouchEventLog) reporter).report(id, "LOCAL_TOUCH_CANCELLED");
        }
        // The session is told to cancel only if this touch was forwarded to it.
        if (this.player != null && this.touchForwarded) {
            this.player.cancelTouch();
        }
        this.touchForwarded = false;
        this.zooming = false;
        this.gestureZoom = null;
        this.touchId = "";
    }

    public final void goPreviousPage(int groupIdx) {
        final boolean hasPrev = (player == null
                ? CanvasState.EMPTY
                : player.canvas.getState())
                .pageIndex > 0;

        if (!hasPrev) {
            showMessage("已经到了第一页");
            return;
        }

        final EventDispatcher listener = controlListener;
        if (listener != null) {
            final PlaybackCallbacks callbacks = (PlaybackCallbacks) listener;
            final ProjectionSession session;
            synchronized (callbacks.controller) {
                session = callbacks.controller.session;
            }
            if (session != null) {
                final PageNavigator navigator = session.getNavigator();
                if (navigator != null && navigator.previous(groupIdx)) {
                    return;
                }
            }
        }

        showMessage("上一张暂不可用");
    }

    public final void clearProjectionEnded() {
        this.mainHandler.removeCallbacks(this.projectionEndedTask);
        // lastSeekTime holds the session id whose disconnect was handled. The ended message is
        // cleared only if it is still the text on screen.
        if (this.lastSeekTime > 0L && "投屏已结束".contentEquals(this.messageText.getText())) {
            this.clearMessage();
        }

        this.lastSeekTime = -1L;
    }

    public final void hideAllControls() {
        this.controlState.reset();

        this.topBar.setVisibility(View.GONE);
        this.qualityPanel.setVisibility(View.GONE);
        this.bottomBar.setVisibility(View.GONE);
        this.trackPanel.setVisibility(View.GONE);

        this.hideVideoLayer();
        this.clearOverlayItems();
        this.centerActionLayout.setVisibility(View.GONE);

        Handler handler = this.mainHandler;
        handler.removeCallbacks(this.autoHideTask);
        handler.removeCallbacks(this.hideOverlayTask);

        this.resetViews();
    }

    public final void cancelAutoHideIfIdle() {
        // The hide task is kept while the panel is active, a frame is pending, or the menu has
        // focus.
        PanelState state = (PanelState) controlState.buffer;
        if (state.active || hasPendingFrame() || isMenuFocused()) {
            return;
        }
        mainHandler.removeCallbacks(hideOverlayTask);
    }

    public final void scheduleAutoHide() {
        Handler handler = this.mainHandler;
        PlayerTask task = this.autoHideTask;
        handler.removeCallbacks(task);
        handler.postDelayed(task, 5000L);
    }

    public final PlaybackSnapshot2 createStatusSnapshot() {
        Surface surface = this.previewSurface;
        // Preview width and height are reported as 0 unless the surface is valid and both sizes
        // are positive.
        boolean previewSurfaceReady = surface != null && surface.isValid() && this.previewSurfaceWidth > 0 && this.previewSurfaceHeight > 0;
        StreamSource source;
        if (player == null) {
            source = null;
        } else {
            source = player.getSource();
        }
        LoadingOverlay loading = this.loadingController;
        boolean loadingVisible = loading.visible;
        String loadingReason = loading.reason;
        boolean framePresented = loading.presented;
        long shownAt = loading.shownAt;
        long hiddenAt = loading.hiddenAt;
        int width = previewSurfaceReady ? this.previewSurfaceWidth : 0;
        int height = previewSurfaceReady ? this.previewSurfaceHeight : 0;
        long sessionId = player == null ? 0L : player.sessionId;
        long startedAt = player == null ? 0L : player.getStartedAt();
        long updatedAt = player == null ? 0L : player.getUpdatedAt();
        String sourceUrl = source == null ? "" : source.url;
        StreamFormat format;
        String formatName;
        if (source != null && (format = source.format) != null) {
            formatName = String.valueOf(format);
        } else {
            formatName = "";
        }
        return new PlaybackSnapshot2(
                loadingVisible,
                loadingReason,
                framePresented,
                shownAt,
                hiddenAt,
                previewSurfaceReady,
                width,
                height,
                sessionId,
                startedAt,
                updatedAt,
                sourceUrl,
                formatName
        );
    }

    public final boolean areControlsShowing() {
        return player != null &&
                !isImage() &&
                playbackDecision().progressSupported &&
                (bottomBar.getVisibility() == VISIBLE ||
                        topBar.getVisibility() == VISIBLE ||
                        trackPanel.getVisibility() == VISIBLE);
    }

    public final ControlsSnapshot buildSnapshot() {
        // The session is read once, so every field of the snapshot comes from the same session.
        final PlaybackSession session = this.player;
        return new ControlsSnapshot(
                session == null
                        ? PlaybackDecision.create(0L, null)
                        : session.getDecision(),
                session == null
                        ? 0L
                        : session.getProgress().position,
                session != null
                        ? Math.max(0L, session.getDuration())
                        : 0L,
                session == null
                        ? 1.0F
                        : session.getSpeed(),
                session == null ? 0 : session.getState()
        );
    }

    /**
     * Unlike areControlsShowing, this check uses the decision from the snapshot and does not
     * exclude images.
     */
    public final boolean shouldShowControls(ControlsSnapshot state) {
        return this.player != null &&
                state.decision.progressSupported &&
                (bottomBar.getVisibility() == VISIBLE ||
                        topBar.getVisibility() == VISIBLE ||
                        trackPanel.getVisibility() == VISIBLE);
    }

    public final void resetSurface() {
        this.pendingSurface = null;
        this.pendingSurfaceWidth = 0;
        this.pendingSurfaceHeight = 0;
    }

    public final void showOverlay(boolean autoHide) {
        Handler handler = this.mainHandler;
        PlayerTask task = this.hideOverlayPanelTask;
        // The earlier hide is cancelled first, so a pinned overlay is not hidden by a timer from
        // an auto-hide call.
        handler.removeCallbacks(task);
        if (autoHide) {
            this.overlayPinned = false;
        }
        View panel = bottomPanel2;
        panel.setVisibility(VISIBLE);
        panel.bringToFront();
        overlayLabel.bringToFront();

        if (autoHide) {
            long delay = this.overlayTiming.durationMs;
            // A duration of zero or less falls back to 3000 ms.
            if (delay <= 0L) {
                delay = 3000L;
            }
            handler.postDelayed(task, delay);
        }
    }

    public final void hideInfoLabels() {
        infoLabel.setText("");
        infoLabel.setVisibility(GONE);

        detailLabel.setText("");
        detailLabel.setVisibility(GONE);
    }

    public final void refreshControls() {
        if (!this.playbackDecision().progressSupported) {
            bottomBar.setVisibility(View.GONE);
            trackPanel.setVisibility(View.GONE);
            updateSeekBar();
            return;
        }
        if (!((PanelState) this.controlState.buffer).active) {
            bottomBar.setVisibility(View.VISIBLE);
        }
        updateModeButtons();
        // A non-negative lastTapTime is a drag target that has not yet been committed, and it is
        // shown in place of the live position.
        long osdPositionMs = this.lastTapTime >= 0L ? this.lastTapTime : this.getCurrentPosition();
        long durationMs = this.getDuration();
        updateProgress(osdPositionMs, durationMs);
        updateSeekBar();

        scheduleAutoHide();
    }

    public final void clearPendingRequest() {
        this.mainHandler.removeCallbacks(this.pendingRequestTask);
        // pendingRequest and isPrepared are always changed together under surfaceLock.
        synchronized (this.surfaceLock) {
            this.pendingRequest = null;
            this.isPrepared = false;
        }
    }

    public final void showMessage(String message) {
        this.handlePlaybackEvent(OverlayMessage.create("message", message), true);
        // This must follow handlePlaybackEvent, because showTemporaryMessage resets
        // controlsVisible2 to false.
        this.controlsVisible2 = message.length() > 0;
    }

    /**
     * 移除消息/错误覆盖层并重置控制器状态
     */
    public final void clearMessage() {
        // 停止所有待执行的消息/覆盖层队列任务
        this.mainHandler.removeCallbacks(hideMessageTask);

        // 重置状态标记
        controlsVisible2 = false;
        hasAudioTrack = false;

        // 隐藏信息标签
        hideInfoLabels();

        deferControls = false;

        // 清除消息并隐藏
        messageText.setText("");
        messageText.setVisibility(GONE);
    }

    /**
     * 处理远程设备的断开连接
     */
    public final void handleDisconnect() {
        long sessionId = (player == null) ? -1L : player.sessionId;

        // 如果此会话的断开连接已处理，则忽略
        if (sessionId > 0L && lastSeekTime == sessionId) {
            return;
        }

        OverlayMessage message = OverlayMessage.create("live_disconnected", "投屏已结束");

        MessageListener listener = messageListener;
        if (listener != null) {
            ((PlaybackCallbacks) listener).onMessage(message);
        }

        // This resets lastSeekTime to -1, so the new session id must be stored after this call.
        clearProjectionEnded();
        lastSeekTime = sessionId;

        showTemporaryMessage(5000L, (String) message.text);

        // The ended task is posted only for a real session, after the same 5000 ms for which the
        // message stays up.
        if (lastSeekTime > 0L) {
            mainHandler.postDelayed(projectionEndedTask, 5000L);
        }
    }

    public final void resetQualityMenu() {
        if (this.player != null) {
            CanvasController controller = this.player.canvas;
            CastSessionHolder holder = (CastSessionHolder) controller.source;
            CanvasConfig config = holder.getConfig();
            QualitySettings quality = config.quality;

            // Without quality settings, nothing is applied, but the panel is still hidden.
            if (quality != null) {
                QualityMenu menu = quality.menu;
                menu.open = false;
                menu.selection = 0;
                controller.apply(config);
            }
        }
        this.qualityPanel.setVisibility(GONE);
        this.cancelAutoHideIfIdle();
    }

    public final void showUnsupportedMenu() {
        if (this.playbackDecision().live) {
            OverlayMessage message = OverlayMessage.create("live_menu_unsupported", "直播流不支持进度和倍速控制");
            this.handlePlaybackEvent(message, true);
        }
    }

    public final void clearOverlayItems() {
        controlState.menuAction = 1;

        LinearLayout container = controlsRowContent;
        if (container != null) {
            container.setVisibility(GONE);
            container.removeAllViews();
        }
        updateScaleButtons();
    }

    public final void showPendingProjection() {
        // Ensure UI updates happen on the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread, the call is reposted and returns before the overlay changes.
            this.mainHandler.post(new PlayerTask(this, 4));
            return;
        }

        LoadingOverlay loading = this.loadingController;
        boolean framePresented = loading.presented;
        PlayerControlBridge host = loading.host;
        boolean isImageView = host.playerView.isImage();

        // Once a frame has been presented, or the content is an image, the overlay is hidden
        // instead of shown.
        if (!framePresented && !isImageView) {
            loading.cancelTimers();
            loading.resetState();
            // This is computed before reason is overwritten, so onLoadingStarted fires only when
            // the overlay was not already up for this reason.
            boolean wasShowing = loading.visible
                    && TextUtils.equals(loading.reason, "pending-projection");
            loading.reason = "pending-projection";
            loading.retryCount = 0;
            loading.stallCount = 0;
            View overlay = loading.layout;
            // shownAt is stamped only when the overlay becomes visible, so repeated calls keep the
            // first start time.
            if (overlay.getVisibility() != View.VISIBLE) {
                loading.shownAt = SystemClock.uptimeMillis();
                loading.startedAt = loading.shownAt;
                LegacyPlayerUtils.log("loading-show", "reason=pending-projection");
            }
            loading.text.setText("正在加载...");
            overlay.setVisibility(View.VISIBLE);
            loading.visible = true;
            loading.errorView.setVisibility(View.GONE);
            loading.handler.removeCallbacks(loading.showTask);
            loading.handler.removeCallbacks(loading.timeoutTask);
            // The show task runs after 500 ms and the timeout after 8000 ms. Both are removed
            // first, so each is queued once.
            loading.handler.postDelayed(loading.showTask, 500L);
            loading.handler.postDelayed(loading.timeoutTask, 8000L);
            loading.updateDebugInfo();
            host.onLoadingUpdated();
            if (!wasShowing) {
                host.onLoadingStarted();
            }
        } else {
            loading.hide("pending-projection-presented-frame", true);
        }
    }

    public final void commitPendingSeek() {
        this.mainHandler.removeCallbacks(this.commitSeekTask);
        // A negative lastTapTime means no seek is pending.
        if (this.lastTapTime < 0L) return;

        long positionMs = this.lastTapTime;
        // The pending position is cleared before seeking, so a second call cannot seek again.
        this.lastTapTime = -1L;
        this.currentState = 0;

        if (this.controlListener != null) {
            ((PlaybackCallbacks) this.controlListener).controller.playback.seekTo(positionMs, SeekSource.LOCAL_UI);
        }

        PanelState state = (PanelState) controlState.buffer;
        if (!state.active) {
            this.bottomBar.setVisibility(View.VISIBLE);
        }
        // The progress shows the target position at once instead of reading it back from the
        // session.
        this.updateProgress(positionMs, this.getDuration());
        this.updateSeekBar();
        this.scheduleAutoHide();
    }

    public final void showTemporaryMessage(long durationMs, String message) {
        Handler handler = this.mainHandler;
        handler.removeCallbacks(this.hideMessageTask);

        this.controlsVisible2 = false;
        this.hasAudioTrack = false;
        this.hideInfoLabels();

        this.deferControls = false;
        this.messageText.setText(message);
        // An empty message hides the text, and no hide task is posted.
        this.messageText.setVisibility(message.length() == 0 ? View.GONE : View.VISIBLE);
        this.messageText.bringToFront();

        if (message.length() > 0) {
            // A negative duration is clamped to 0, so the message is hidden on the next loop.
            handler.postDelayed(this.hideMessageTask, Math.max(0L, durationMs));
        }
    }

    public final PlaybackDecision playbackDecision() {
        return player == null ? PlaybackDecision.create(0L, null) : player.getDecision();
    }

    public final void updateProgressViews() {
        boolean progressAllowed = playbackDecision().progressSupported;
        if (!progressAllowed) {
            trackPanel.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            updateSeekBar();
            return;
        }
        trackPanel.setVisibility(View.VISIBLE);
        // The bottom bar is hidden while the track panel takes its place.
        bottomBar.setVisibility(View.GONE);
        SpeedMenu menu = this.speedMenu;
        if (menu != null) {
            menu.select(this.selectedSpeed);
            this.rebuildSpeedOptions();
        }

        // 使用播放会话中的权威值更新进度
        long realtimePositionMs = getCurrentPosition();
        long realtimeDurationMs = getDuration();
        updateProgress(realtimePositionMs, realtimeDurationMs);
        updateSeekBar();
        scheduleAutoHide();
    }

    public final long getCurrentPosition() {
        return player == null ? 0L : this.player.getProgress().position;
    }

    public final void handlePlaybackEvent(OverlayMessage event, boolean forward) {
        final int EVENT_TOAST = 1;
        final int EVENT_ERROR = 3;

        int type = event.type;

        // Type 1 events are dropped completely and are not forwarded.
        if (type == EVENT_TOAST) {
            return;
        }

        // The event is forwarded before it is shown, and only when forward is true.
        if (forward) {
            MessageListener listener = messageListener;
            if (listener != null) {
                ((PlaybackCallbacks) listener).onMessage(event);
            }
        }

        String msg = (String) event.text;
        // Errors stay on screen with no hide task, use a default text when empty, and set
        // deferControls. Other types are shown for 3000 ms.
        if (type == EVENT_ERROR) {
            mainHandler.removeCallbacks(hideMessageTask);
            controlsVisible2 = false;
            hasAudioTrack = false;
            if (msg.length() == 0) {
                msg = "播放失败，请换一个视频再试";
            }
            hideInfoLabels();
            hidePlaybackViews();
            deferControls = true;
            messageText.setText(msg);
            messageText.setVisibility(View.VISIBLE);
            messageText.bringToFront();
        } else {
            showTemporaryMessage(3000L, msg);
        }
    }
}
