/*
 * A pinch-zoom listener that acts only on image items. onScaleBegin turns down non-image content,
 * returns drag and touch tracking to idle, and sets hasPendingFrame and fullscreen. onScale passes
 * each scale step, with its focus point, to the session's ImageRenderer. onScaleEnd clears
 * hasPendingFrame, so the flag is held from begin to end.
 */
package app.player.ui;

import android.view.ScaleGestureDetector;

import app.capability.LoaderParams;
import app.capability.PlaybackSession;
import app.cast.SessionEndpoint;
import app.image.ImageRenderer;
import app.image.PositionUpdate;
import delegate.Delegate;

public final class ScaleGestureHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final PlayerView host;

    public ScaleGestureHandler(PlayerView host) {
        this.host = host;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        if (!host.isImage()) {
            return false;
        }
        host.setControlMode(2);
        // The drag tracker is returned to its idle values (not tracking, empty itemKey, axis 1,
        // zero totals, no swipe fired) so the pinch starts from a known touch state.
        host.dragTracker.tracking = false;
        host.dragTracker.itemKey = "";
        host.dragTracker.axis = 1;
        host.dragTracker.direction = 0;
        host.dragTracker.continuingSwipe = false;
        host.dragTracker.totalDx = 0.0F;
        host.dragTracker.totalDy = 0.0F;
        host.dragTracker.clearLastSwipe();
        host.dragTracker.swipeFired = false;
        host.resetTouchState();
        host.hasPendingFrame = true;
        host.fullscreen = true;
        host.resetQualityMenu();
        // Pending hideControlsTask callbacks are dropped when the pinch starts.
        host.mainHandler.removeCallbacks(host.hideControlsTask);
        return true;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        if (host.isImage() && host.player != null) {
            PlaybackSession session = host.player;
            float scaleFactor = detector.getScaleFactor();
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            Delegate matrix = session.mediaSessionHolder;
            LoaderParams params = ((SessionEndpoint) matrix.host).snapshot();
            // When the snapshot is not primed the step is skipped, yet true is still returned, so
            // ScaleGestureDetector treats the step as consumed and measures the next factor from
            // here.
            if (params.primed) {
                matrix.claim(params);
                ImageRenderer renderer = params.source;
                // With a full-screen window the scale goes to that window's slot, posted through
                // runOnMain, rather than applied here.
                if (renderer.viewModel.fullscreenWindowId.length() > 0) {
                    renderer.runOnMain(new PositionUpdate(renderer, scaleFactor, focusX, focusY));
                } else {
                    // Without a full-screen window the zoom is applied straight to the renderer's
                    // transform and the viewport is reapplied at once.
                    renderer.transform.zoomTo(scaleFactor, focusX, focusY);
                    renderer.applyViewport(true);
                }
                // Every claim above is paired with this refresh on the same params.
                matrix.refresh(params);
            }
            return true;
        }
        return false;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
        // Only hasPendingFrame is undone here; fullscreen, set in onScaleBegin, stays true.
        host.hasPendingFrame = false;
    }
}
