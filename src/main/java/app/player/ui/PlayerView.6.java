package app.player.ui;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cast.extension.CastHelpers;
import app.capability.CanvasState;
import app.capability.PlaybackConfig;
import app.capability.PlaybackSession;
import app.capability.PlayerListener;
import app.capability.VideoFormat;
import core.ViewStateCallback;
import app.capability.ViewportConfig;
import app.capability.ZoomState;
import app.playback.DummyPlayerComponents;
import receiver.support.ReceiverSupport;
import player.legacy.LegacyPlayerUtils;

/**
 * Player view that handles touch gestures, the on-screen controls, the action bar and the debug overlay.
 */
public final class PlayerView extends FrameLayout implements PlayerListener, ViewStateCallback {

    private static final int MODE_STACKED = 2;
    private static final int TOUCH_CARD_STACKED_DP = 86;

    public float gestureStartX;
    public float gestureStartY;
    public boolean debugOverlayEnabled;
    public DialogController controller;
    public ControlsOverlay controlsOverlay;
    public volatile PlaybackSession player;
    public int overlayMode;
    public float lastTouchX;
    public float lastTouchY;
    public boolean movedDuringTouch;
    public boolean scaleInProgress;
    public boolean pinchHandled;
    public boolean transformInProgress;
    public boolean transformChanged;
    public ZoomState pendingZoom;
    public fenribex.SyncEngine fenriBex;
    public boolean enhancedRendering;
    public boolean enhancementFallback;
    public Surface enhancedSurface;
    public int surfaceWidth;
    public int surfaceHeight;
    public Surface overlaySurface;
    public Surface previewSurface;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final RenderTargetState animator;
    public final DummyPlayerComponents playerComponents;
    public final TouchController touchController;
    public final DoubleTapDetector gestureHandler;
    public final DoubleTapDetector doubleTapDetector;
    public final PlayerTask hideControlsTask;
    public final PlayerTask hideOverlayTask;
    public final PlayerTask refreshTask;
    public int displayState;
    public String touchItemKey;
    public String activeKey;
    public long lastEventTime;
    public final StatusMonitor statusMonitor;
    public PlaybackConfig playbackState;
    public final DragTracker dragTracker;
    public final ScaleGestureDetector scaleDetector;
    public final EnhancedVideoView videoView;
    public final ImageView thumbnailView;
    public final FrameLayout videoContainer;
    public final CenterActionController aspectControl;
    public final LinearLayout bottomBar;
    public final TextView titleText;
    public final ProgressBarView progressBar;
    public final TextView elapsedText;
    public final TextView durationText;
    public final LinearLayout topBar;
    public final LinearLayout actionBar;
    public final TextView panelTitleText;
    public final LinearLayout bottomPanel;
    public final TextView mediaTitleText;
    public final TextView mediaSubtitleText;
    public final TextView mediaFormatText;
    public final TextView mediaSizeText;
    public final LinearLayout debugPanel;
    public final TextView debugTitle;
    public final TextView debugLabel;

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // A null event is passed to the superclass without any gesture handling.
        if (ev == null) return super.onTouchEvent(ev);

        if (isImageViewer()) {
            // Once a pinch is running or a second finger is down, the drag tracker is reset and
            // the event is left to the scale detector.
            if (isZoomEnabled()) {
                // The scale detector sees every event, including the down and pointer events that
                // start a pinch, before the pointer count is checked.
                scaleDetector.onTouchEvent(ev);
                // The drag tracker is fully reset, remembered swipe included, so a pinch breaks
                // any swipe continuation. When a finger lifts back to one pointer, the drag starts
                // from zero totals and not from stale ones.
                if (scaleInProgress || ev.getPointerCount() > 1) {
                    mainHandler.removeCallbacks(hideOverlayTask);
                    dragTracker.tracking = false;
                    dragTracker.itemKey = "";
                    dragTracker.axis = 1;
                    dragTracker.direction = 0;
                    dragTracker.continuingSwipe = false;
                    dragTracker.totalDx = 0.0F;
                    dragTracker.totalDy = 0.0F;
                    dragTracker.clearLastSwipe();
                    dragTracker.swipeFired = false;
                    cancelPendingAnimation();
                    int action = ev.getActionMasked();
                    // Pinch flags are cleared only when the whole gesture ends. Every event in
                    // between is consumed here.
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        scaleInProgress = false;
                        pinchHandled = false;
                        movedDuringTouch = false;
                    }
                    return true;
                }
            }

            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    setInteractionMode(2);
                    mainHandler.removeCallbacks(hideOverlayTask);
                    cancelPendingAnimation();
                    lastTouchX = ev.getX();
                    lastTouchY = ev.getY();
                    movedDuringTouch = false;
                    pinchHandled = false;
                    DisplayMode d1 = getDisplayMode(null);
                    String itemKey = d1.key;
                    touchItemKey = itemKey;
                    // A remembered swipe is kept only for the item it was made on.
                    if (!dragTracker.lastSwipeKey.equals(itemKey)) {
                        dragTracker.clearLastSwipe();
                    }
                    dragTracker.tracking = true;
                    dragTracker.itemKey = itemKey;
                    dragTracker.axis = 1;
                    dragTracker.direction = 0;
                    dragTracker.swipeFired = false;
                    dragTracker.totalDx = 0.0F;
                    dragTracker.totalDy = 0.0F;

                    // A new touch on the same item may continue the swipe remembered from the last one.
                    boolean sessionContinues = dragTracker.lastSwipeDirection != 0
                            && dragTracker.lastSwipeAxis != 1
                            && dragTracker.lastSwipeKey.equals(itemKey);
                    dragTracker.continuingSwipe = sessionContinues;

                    if (sessionContinues) {
                        int mode = dragTracker.lastSwipeAxis;
                        int edge = dragTracker.lastSwipeDirection;
                        // Axis 3 checks the X edges, otherwise the Y edges, and direction 2 picks
                        // the negative side. If the item can no longer move that way, the
                        // remembered swipe is dropped.
                        boolean blocked = (mode == 3)
                                ? ((edge == 2) ? !d1.canSwipeXNegative : !d1.canSwipeXPositive)
                                : ((edge == 2) ? !d1.canSwipeYNegative : !d1.canSwipeYPositive);
                        if (blocked) {
                            dragTracker.clearLastSwipe();
                            dragTracker.continuingSwipe = false;
                        }
                    }
                    // A synced transform starts only when both the sync engine and the player
                    // exist. If the engine refuses, transformInProgress stays false and the first
                    // pan begins the transform on the player instead.
                    if (fenriBex != null && player != null) {
                        CanvasState acceptedCanvas = player.mediaSessionHolder.acceptedCanvas();
                        ZoomState startZoom = currentZoom();
                        String commitId = newCommitId();
                        long seq = acceptedCanvas.sequence;
                        if (((fenribex.FenriBexEngine) fenriBex).beginLocalTransform(commitId, seq, startZoom)) {
                            activeKey = commitId;
                            pendingZoom = startZoom;
                            transformInProgress = true;
                            transformChanged = false;
                        }
                    }
                    mainHandler.removeCallbacks(hideControlsTask);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // Deltas are measured from the previous event, not from the touch-down,
                    // because the last position is updated after every move.
                    float dragDx = ev.getX() - lastTouchX;
                    float dragDy = ev.getY() - lastTouchY;
                    DisplayMode mode = getDisplayMode(null);
                    DragResult result;
                    track: {
                        if (!dragTracker.tracking) {
                            result = DragResult.NONE;
                        } else if (!dragTracker.itemKey.equals(mode.key)) {
                            dragTracker.tracking = false;
                            dragTracker.itemKey = "";
                            dragTracker.axis = 1;
                            dragTracker.direction = 0;
                            dragTracker.continuingSwipe = false;
                            dragTracker.totalDx = 0.0F;
                            dragTracker.totalDy = 0.0F;
                            dragTracker.clearLastSwipe();
                            dragTracker.swipeFired = false;
                            result = dragTracker.cancelResult();
                        } else {
                            float totalDx = dragTracker.totalDx + dragDx;
                            dragTracker.totalDx = totalDx;
                            float totalDy = dragTracker.totalDy + dragDy;
                            dragTracker.totalDy = totalDy;
                            if (dragTracker.axis == 1) {
                                float slop = dragTracker.touchSlop;
                                // The slop test compares squared lengths, so no square root is
                                // needed. With a slop of 8 px, a total of (5, 6) gives 61 <= 64
                                // and still counts as no movement.
                                if (totalDy * totalDy + totalDx * totalDx <= slop * slop) {
                                    result = dragTracker.result(0.0F, 0.0F, 1);
                                    break track;
                                }
                                // Axis: 5 free pan, 3 horizontal swipe, 4 vertical swipe, 2 plain pan.
                                int newAxis;
                                if (mode.freePan) {
                                    newAxis = 5;
                                } else {
                                    int layoutAxis = mode.layoutAxis;
                                    if (layoutAxis == 2 && mode.verticalSwipe) {
                                        newAxis = 4;
                                    } else if (layoutAxis == 3 && mode.horizontalSwipe) {
                                        newAxis = 3;
                                    } else {
                                        newAxis = 1;
                                    }
                                }
                                // A layout with no enabled swipe (1) always becomes plain pan (2)
                                // here, so axis 1 is only kept while the touch is still inside the
                                // slop.
                                if (newAxis != 5) {
                                    if (newAxis != 1) {
                                        float along = newAxis == 3 ? Math.abs(totalDx) : Math.abs(totalDy);
                                        // A swipe axis falls back to plain pan (2) when the
                                        // cross-axis distance is at least 1.2 times the distance
                                        // along the axis. With dx 10 and dy 12 on the horizontal
                                        // axis, 12 >= 12, so it becomes a pan.
                                        if (Math.abs(newAxis == 3 ? dragTracker.totalDy : dragTracker.totalDx) >= along * 1.2F) {
                                            newAxis = 2;
                                        }
                                    } else {
                                        newAxis = 2;
                                    }
                                }
                                dragTracker.axis = newAxis;
                                if (newAxis == 1) {
                                    result = dragTracker.result(0.0F, 0.0F, 1);
                                    break track;
                                }
                            }
                            int axis = dragTracker.axis;
                            // For plain pan (2) the first move past the slop emits one step in the
                            // dominant direction (4 when negative, 3 otherwise). Later moves emit
                            // action 1 until the finger lifts.
                            if (axis != 3 && axis != 4) {
                                if (axis == 5) {
                                    result = dragTracker.result(dragDx, dragDy, 2);
                                } else if (!dragTracker.swipeFired) {
                                    dragTracker.swipeFired = true;
                                    dragTracker.clearLastSwipe();
                                    boolean negative = Math.abs(dragTracker.totalDx) >= Math.abs(dragTracker.totalDy)
                                            ? dragTracker.totalDx < 0.0F : dragTracker.totalDy < 0.0F;
                                    result = dragTracker.result(0.0F, 0.0F, negative ? 4 : 3);
                                } else {
                                    result = dragTracker.result(0.0F, 0.0F, 1);
                                }
                            } else {
                                // Direction 2 means the total along the axis is negative; zero or
                                // positive gives 1.
                                int direction = (axis == 3 ? dragTracker.totalDx : dragTracker.totalDy) < 0.0F ? 2 : 1;
                                dragTracker.direction = direction;
                                boolean fired = dragTracker.swipeFired;
                                if (fired) {
                                    result = dragTracker.result(0.0F, 0.0F, 1);
                                } else {
                                    // A continued swipe in the same direction fires at once, with
                                    // no drag. Any other direction drops the remembered swipe and
                                    // the item is dragged normally.
                                    if (dragTracker.continuingSwipe) {
                                        if (direction == dragTracker.lastSwipeDirection && !fired) {
                                            dragTracker.swipeFired = true;
                                            dragTracker.clearLastSwipe();
                                            result = dragTracker.result(0.0F, 0.0F, dragTracker.direction == 2 ? 4 : 3);
                                            break track;
                                        }
                                        dragTracker.clearLastSwipe();
                                        dragTracker.continuingSwipe = false;
                                    }
                                    // Swipe axes move the content only along their own axis; the
                                    // other delta is zeroed.
                                    if (dragTracker.axis == 3) {
                                        result = dragTracker.result(dragDx, 0.0F, 2);
                                    } else {
                                        result = dragTracker.result(0.0F, dragDy, 2);
                                    }
                                }
                            }
                        }
                    }
                    // Any result other than action 1 counts as movement. It hides the controls and
                    // stops the release from being handled as a tap.
                    if (result.action != 1) {
                        movedDuringTouch = true;
                        mainHandler.removeCallbacks(hideOverlayTask);
                        dismissControls();
                    }
                    switch (result.action) {
                        case 2:
                            // Pan the current zoom by the drag delta.
                            if (player != null) {
                                // If the touch-down did not start a synced transform, one is
                                // started lazily on the first pan from the current zoom.
                                if (!transformInProgress) {
                                    pendingZoom = currentZoom();
                                    player.beginTransform();
                                    transformInProgress = true;
                                }
                                ZoomState pan = applyPanDelta(pendingZoom, player.viewportConfig(), result.dx, result.dy);
                                pendingZoom = pan;
                                transformChanged = true;
                                // When the sync engine refuses the update, the zoom is applied
                                // straight to the session.
                                if (fenriBex != null) {
                                    String activeKey = this.activeKey;
                                    if (!((fenribex.FenriBexEngine) fenriBex).updateLocalTransform(activeKey, pan)) {
                                        player.mediaSessionHolder.applyZoom(pan, 0L);
                                    }
                                } else {
                                    player.mediaSessionHolder.applyZoom(pan, 0L);
                                }
                            }
                            break;
                        case 3:
                        case 4:
                            // Swipe to another item.
                            cancelPendingAnimation();
                            // Any pending animation is cancelled before the swipe is sent, so the
                            // two do not overlap.
                            handleCommand(new TransformEvent(5, 0, 2, -1, 0.0F, 0.0F, result.x, result.y));
                            if (fenriBex != null) {
                                String activeId = newCommitId();
                                fenribex.FenriBexEngine gesture = (fenribex.FenriBexEngine) fenriBex;
                                if (fenribex.FenriBexEngine.isValidId(activeId)) {
                                    CanvasState acceptedCanvas = gesture.playbackSession
                                            .mediaSessionHolder.acceptedCanvas();
                                    // The accepted result is recorded under the engine lock. The
                                    // containsKey check means each commit id is stored and sent at
                                    // most once.
                                    synchronized (gesture.lock) {
                                        if (gesture.session != null) {
                                            if (!gesture.commitResults.containsKey(activeId)) {
                                                gesture.commitResults.put(activeId, new fenribex.CommitResult(true, "ACCEPTED", acceptedCanvas));
                                                String json = fenribex.FenriBexEngine
                                                        .acceptedCommitJson(gesture.session, activeId,
                                                                acceptedCanvas, gesture.nextLocalSeq());
                                                gesture.send(json);
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 5:
                            cancelPendingAnimation();
                            break;
                    }
                    // The last position is updated only after the result is applied, so the next
                    // move gets an incremental delta.
                    lastTouchX = ev.getX();
                    lastTouchY = ev.getY();
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // A touch that ended a pinch skips drag and transform completion and only
                    // clears the gesture flags.
                    if (pinchHandled) {
                        // Pinch ended. Reset local gesture flags.
                        movedDuringTouch = false;
                        scaleInProgress = false;
                        pinchHandled = false;
                        break;
                    }

                    // A cancel drops the drag without remembering any swipe.
                    if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        dragTracker.tracking = false;
                        dragTracker.itemKey = "";
                        dragTracker.axis = 1;
                        dragTracker.direction = 0;
                        dragTracker.continuingSwipe = false;
                        dragTracker.totalDx = 0.0F;
                        dragTracker.totalDy = 0.0F;
                        dragTracker.clearLastSwipe();
                        dragTracker.swipeFired = false;
                        cancelPendingAnimation();
                    } else {
                        // The display mode is read for the zoom still pending, so the key reflects
                        // the pan made during this touch.
                        DisplayMode d2 = getDisplayMode(pendingZoom);
                        DragResult release = DragResult.NONE;
                        if (dragTracker.tracking) {
                            if (!dragTracker.itemKey.equals(d2.key)) {
                                dragTracker.tracking = false;
                                dragTracker.itemKey = "";
                                dragTracker.axis = 1;
                                dragTracker.direction = 0;
                                dragTracker.continuingSwipe = false;
                                dragTracker.totalDx = 0.0F;
                                dragTracker.totalDy = 0.0F;
                                dragTracker.clearLastSwipe();
                                dragTracker.swipeFired = false;
                                release = dragTracker.cancelResult();
                            } else {
                                if (!dragTracker.swipeFired) {
                                    int axis = dragTracker.axis;
                                    if (axis == 3 || axis == 4) {
                                        int direction = dragTracker.direction;
                                        // Direction 0 means the drag never moved along its swipe
                                        // axis, so nothing is remembered.
                                        if (direction != 0) {
                                            // Remember an allowed swipe so the next touch on this item can continue it.
                                            if (axis == 3
                                                    ? direction == 2 ? d2.canSwipeXNegative : d2.canSwipeXPositive
                                                    : direction == 2 ? d2.canSwipeYNegative : d2.canSwipeYPositive) {
                                                dragTracker.lastSwipeKey = dragTracker.itemKey;
                                                dragTracker.lastSwipeAxis = axis;
                                                dragTracker.lastSwipeDirection = direction;
                                            } else {
                                                dragTracker.clearLastSwipe();
                                            }
                                        }
                                    }
                                }
                                dragTracker.tracking = false;
                                dragTracker.itemKey = "";
                                dragTracker.axis = 1;
                                dragTracker.direction = 0;
                                dragTracker.continuingSwipe = false;
                                dragTracker.totalDx = 0.0F;
                                dragTracker.totalDy = 0.0F;
                            }
                        }
                        // For action 5 the transform fields are left as they are and only the
                        // pending animation is cancelled.
                        if (release.action == 5) {
                            cancelPendingAnimation();
                        } else {
                            // The zoom is committed only when a pan really changed it. A transform
                            // with no change is cancelled and ended instead.
                            if (player != null && transformInProgress && transformChanged && pendingZoom != null) {
                                if (fenriBex != null) {
                                    String activeKey = this.activeKey;
                                    String commitId = newCommitId();
                                    ZoomState finalZoom = pendingZoom;
                                    // When the sync engine refuses the commit, it falls back to a
                                    // direct commit on the session.
                                    if (!((fenribex.FenriBexEngine) fenriBex).commitLocalTransform(activeKey, commitId, finalZoom)) {
                                        player.mediaSessionHolder.commitZoom(pendingZoom, -1L, "", "");
                                    }
                                } else {
                                    player.mediaSessionHolder.commitZoom(pendingZoom, -1L, "", "");
                                }
                            } else if (player != null && transformInProgress) {
                                // activeKey is empty when no synced transform was begun on
                                // touch-down.
                                if (fenriBex != null && activeKey.length() > 0) {
                                    String activeKey = this.activeKey;
                                    ((fenribex.FenriBexEngine) fenriBex).cancelLocalTransform(activeKey, "LOCAL_TOUCH_NO_CHANGE");
                                }
                                player.endTransform();
                            }
                            // Transform state is per gesture and is cleared after every release
                            // that is not action 5.
                            transformInProgress = false;
                            transformChanged = false;
                            pendingZoom = null;
                            activeKey = "";
                        }
                    }

                    if (movedDuringTouch) {
                        movedDuringTouch = false;
                        scaleInProgress = false;
                    } else if (!movedDuringTouch && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        // The tap slop is 48 dp. After a double tap the detector is cleared, so a
                        // third tap cannot pair with the second one.
                        if (doubleTapDetector.isDoubleTap(ev, dpToPx(48))) {
                            mainHandler.removeCallbacks(hideOverlayTask);
                            doubleTapDetector.lastTapTime = -1L;
                            doubleTapDetector.lastTapX = 0.0F;
                            doubleTapDetector.lastTapY = 0.0F;
                            dismissControls();
                            handleCommand(new TransformEvent(4, 0, 2, -1, ev.getX(), ev.getY(), 0.0F, 0.0F));
                        } else {
                            ViewportConfig cfg = player == null ? ViewportConfig.DEFAULT : player.viewportConfig();
                            // In this configuration a tap only dismisses the controls, and no
                            // delayed single-tap task is scheduled.
                            boolean zoomToggleFirst = cfg.flipped && cfg.maxZoom == 2;
                            if (zoomToggleFirst) {
                                dismissControls();
                            } else {
                                // Single tap: act after the double-tap timeout unless a second tap arrives.
                                doubleTapDetector.recordTap(ev);
                                gestureStartX = ev.getX();
                                gestureStartY = ev.getY();
                                mainHandler.removeCallbacks(hideOverlayTask);
                                // The pending task is cancelled when a double tap arrives within
                                // the timeout. The stored position is the one from the first tap.
                                mainHandler.postDelayed(hideOverlayTask, ViewConfiguration.getDoubleTapTimeout());
                            }
                        }
                    }
                    movedDuringTouch = false;
                    scaleInProgress = false;
                    break;
                }
            }
            // In the image viewer every event is consumed, so the gesture stream keeps arriving
            // here.
            return true;
        }

        if (isRemoteInputMode()) {
            // Only ACTION_UP is acted on. The first tap of a pair is already sent as a single tap
            // before the double tap is reported.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                float dtDistance = dpToPx(48);
                if (gestureHandler.isDoubleTap(ev, dtDistance)) {
                    gestureHandler.lastTapTime = -1L;
                    gestureHandler.lastTapX = 0.0F;
                    gestureHandler.lastTapY = 0.0F;
                    handlePlayerEvent(PlayerEvent.doubleTap());
                } else {
                    gestureHandler.recordTap(ev);
                    handlePlayerEvent(PlayerEvent.singleTap());
                }
            }
            return true;
        }

        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            // The aspect control gets first claim on a tap.
            if (aspectControl.consumeTap()) return true;

            boolean gridModeTap = (displayState == 6) && !isImageViewer();
            if (gridModeTap) {
                onGridModeTap();
                return true;
            }

            // This check comes after grid mode, so in grid mode a tap never closes the menu.
            if (isActionMenuShowing()) {
                // While the action menu is showing, a tap closes it and shows the controls.
                hideActionMenu();
                hideOverlays();
                showControls();
                return true;
            }

            // A double tap hides the panel and cancels the pending hide. A single tap shows the
            // controls only when canPreload is set, and otherwise hides both bars.
            if (gestureHandler.isDoubleTap(ev, dpToPx(48))) {
                gestureHandler.lastTapTime = -1L;
                gestureHandler.lastTapX = 0.0F;
                gestureHandler.lastTapY = 0.0F;
                handleDoubleTap();
                bottomPanel.setVisibility(GONE);
                mainHandler.removeCallbacks(hideControlsTask);
            } else if (getPlaybackState().canPreload) {
                gestureHandler.recordTap(ev);
                showControls();
            } else {
                gestureHandler.recordTap(ev);
                bottomPanel.setVisibility(GONE);
                bottomBar.setVisibility(GONE);
                mainHandler.removeCallbacks(hideControlsTask);
            }
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only transitions to visible are recorded.
        if (visibility == VISIBLE) recordVisibility("visibilityChanged");
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) recordVisibility("windowVisibilityChanged");
    }

    /** Hides the bars and panels and resets the controls. */
    public final void resetControls() {
        // The animator is reset first, so no running animation shows the bars again after they are
        // hidden.
        animator.reset();
        hideActionMenu();
        topBar.setVisibility(GONE);
        bottomBar.setVisibility(GONE);
        bottomPanel.setVisibility(GONE);
        hideOverlays();
        resetProgress();
        refreshLayout();
    }

    /**
     * Shows SDK, route, playback state, surface health, video metadata and render flow in the debug label
     * while the debug overlay is enabled.
     */
    public final void updateDebugInfo() {
        // Without a debug label there is nothing to update.
        if (debugLabel == null) {
            return;
        }
        // Turning the overlay off hides the label and skips building the text.
        if (!debugOverlayEnabled) {
            debugLabel.setVisibility(GONE);
            return;
        }
        // When no playback state has arrived yet, EMPTY stands in, so the fields read below are
        // never taken from null.
        PlaybackConfig snap = playbackState != null ? playbackState : PlaybackConfig.EMPTY;
        VideoFormat format = snap.format;
        String superResolution;
        // The enhanced label is active-sr, active-lightweight(reason), warming, ready or off.
        if (enhancedRendering) {
            if (videoView != null && videoView.renderer.superResolutionActive) {
                superResolution = "active-sr";
            } else {
                String fallback = videoView == null ? null : videoView.getSuperResolutionFallbackReason();
                superResolution = fallback == null || fallback.length() == 0
                        ? "warming"
                        : com.pelvilia.receiver.player.exolegacy.StringUtil.concat("active-lightweight(", fallback, ")");
            }
        } else if (enhancedSurface != null && enhancedSurface.isValid()
                && surfaceWidth > 0 && surfaceHeight > 0) {
            // "ready" means an enhanced surface exists, is valid and has a positive size, but
            // enhanced rendering is not on.
            superResolution = "ready";
        } else {
            superResolution = videoView == null || videoView.getVisibility() != VISIBLE ? "off" : "warming";
        }
        String info = "SDK " + Build.VERSION.SDK_INT
                + " | route=" + ReceiverSupport.displayNameForPlayer(snap.route)
                + " | state=" + CastHelpers.playbackStateLabel(snap.state)
                + " | enhanced=" + superResolution
                + " decision=" + snap.decision.label
                + "\nsurface gen=" + snap.surfaceGeneration
                + " valid=" + snap.surfaceValid
                + " size=" + snap.surfaceWidth + "x" + snap.surfaceHeight
                + " dispatch=" + snap.dispatchCount
                + "\nvideo=" + format.width + "x" + format.height
                + " par=" + format.pixelRatio
                + " rot=" + format.rotationDegrees
                + "\nflow=" + (videoView == null ? "-" : videoView.getRenderFlowStats())
                + "\nevent=" + snap.lastEvent;
        debugLabel.setText(info);
        debugLabel.setVisibility(VISIBLE);
    }

    /** Adds an icon-and-label action button to the action bar. */
    public final void addActionButton(String text, int action, int iconKey,
                                      boolean emphasised, boolean enabled, boolean accented) {
        // The accent applies only when the button asks for it and its action is the one currently
        // selected.
        boolean accentColor = accented && touchController.selectedAction == action;
        Context ctx = getContext();
        // Cards are 86 dp wide in the stacked layout and 70 dp otherwise, always 58 dp tall.
        int cardDp = touchController.layoutMode == MODE_STACKED ? TOUCH_CARD_STACKED_DP : 70;
        android.widget.LinearLayout b = new android.widget.LinearLayout(ctx);
        b.setOrientation(android.widget.LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER);
        b.setEnabled(enabled);
        b.setMinimumWidth(LegacyPlayerUtils.dpToPx(ctx, cardDp));
        b.setMinimumHeight(LegacyPlayerUtils.dpToPx(ctx, 58));

        android.widget.LinearLayout card = new android.widget.LinearLayout(ctx);
        card.setOrientation(android.widget.LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(LegacyPlayerUtils.dpToPx(ctx, 4),
                LegacyPlayerUtils.dpToPx(ctx, 4),
                LegacyPlayerUtils.dpToPx(ctx, 4),
                LegacyPlayerUtils.dpToPx(ctx, 4));
        card.setEnabled(enabled);
        if (emphasised) {
            card.setBackground(LegacyPlayerUtils.createBadgeBackground(ctx, true, accentColor));
        } else {
            card.setBackground(LegacyPlayerUtils.createBadgeBackground(ctx, false, accentColor));
        }

        android.widget.ImageView icon = new android.widget.ImageView(ctx);
        // Keys 0 to 4 and 6 have their own icons; any other key, including 5, gets the next-group
        // icon.
        String icName = iconKey == 0 ? "ic_image_fit_inside" :
                iconKey == 1 ? "ic_image_zoom" :
                        iconKey == 2 ? "ic_image_actual_size" :
                                iconKey == 3 ? "ic_image_pan" :
                                        iconKey == 4 ? "ic_image_previous_group" :
                                                iconKey == 6 ? "ic_image_return_grid" : "ic_image_next_group";
        // getIdentifier returns 0 for an unknown name, so the icon is then left empty.
        int icId = ctx.getResources().getIdentifier(icName, "drawable", ctx.getPackageName());
        if (icId != 0) icon.setImageResource(icId);
        // White is used for accented or emphasised buttons, a lighter white for the others, and a
        // faint white when disabled. Disabled icons are also dimmed to 0.65 alpha.
        icon.setColorFilter(enabled ? ((accentColor || emphasised) ? 0xFFFFFFFF : 0xCCFFFFFF) : 0x66FFFFFF);
        icon.setAlpha(enabled ? 1f : 0.65f);

        android.widget.LinearLayout.LayoutParams iconLp = new android.widget.LinearLayout.LayoutParams(LegacyPlayerUtils.dpToPx(ctx, 26), LegacyPlayerUtils.dpToPx(ctx, 26));
        card.addView(icon, iconLp);

        android.widget.TextView t = new android.widget.TextView(ctx);
        t.setText(text);
        t.setTextSize(11f);
        t.setSingleLine(true);
        t.setGravity(Gravity.CENTER);
        // The text colour follows the same three levels as the icon.
        t.setTextColor(enabled ? ((accentColor || emphasised) ? 0xFFFFFFFF : 0xCCFFFFFF) : 0x66FFFFFF);
        t.setTypeface(null, (accentColor || emphasised) ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, LegacyPlayerUtils.dpToPx(ctx, 2), 0, 0);
        card.addView(t, lp);

        android.widget.LinearLayout.LayoutParams cardLp = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int inset = LegacyPlayerUtils.dpToPx(ctx, 3);
        cardLp.setMargins(inset, inset, inset, inset);
        b.addView(card, cardLp);

        // Disabled buttons get no click listener, so taps on them do nothing.
        if (enabled) {
            b.setOnClickListener(new ActionClickListener(this, action, 0));
        }

        ViewGroup rp = actionBar;
        Context rCtx = getContext();
        int rCardDp = touchController.layoutMode == MODE_STACKED ? TOUCH_CARD_STACKED_DP : 70;
        // The fixed size here matches the minimums set on the button, so the card keeps the same
        // footprint in either layout mode.
        LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(LegacyPlayerUtils.dpToPx(rCtx, rCardDp), LegacyPlayerUtils.dpToPx(rCtx, 58));
        rLp.setMargins(LegacyPlayerUtils.dpToPx(rCtx, 4), 0, LegacyPlayerUtils.dpToPx(rCtx, 4), 0);
        rp.addView(b, rLp);
    }

}
