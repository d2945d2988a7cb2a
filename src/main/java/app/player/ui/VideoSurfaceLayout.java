/*
 * Black container that centres one SurfaceView at a size computed by
 * ReceiverSupport.computeAspectFitSize from the container size and video format. Layout size
 * changes and setVideoSize both call updateSurfaceLayout. It caches the computed size in
 * currentLayout and touches the holder and layout params only when they differ.
 */
package app.player.ui;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import app.capability.VideoFormat;
import receiver.support.ReceiverSupport;

public final class VideoSurfaceLayout extends FrameLayout {
    public final SurfaceView surfaceView;

    public VideoFormat videoSize = VideoFormat.DEFAULT;
    public SurfaceSize currentLayout;

    public VideoSurfaceLayout(Context context) {
        super(context, null);
        setBackgroundColor(0xFF000000);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
    }

    public final void updateSurfaceLayout() {
        int containerWidth = getWidth();
        int containerHeight = getHeight();
        // Before the first layout the size is zero, so the update waits for onSizeChanged.
        if (containerWidth <= 0 || containerHeight <= 0) return;

        SurfaceSize desired = ReceiverSupport.computeAspectFitSize(
                containerWidth, containerHeight, videoSize);
        SurfaceSize current = currentLayout;
        SurfaceView surface = surfaceView;
        boolean sizeChanged = current == null
                || current.width != desired.width
                || current.height != desired.height;
        if (sizeChanged) {
            currentLayout = desired;
            // The holder's fixed buffer size is set only on API 23 and above, and only when the
            // computed size changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                surface.getHolder().setFixedSize(desired.width, desired.height);
            }
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface.getLayoutParams();
        // Layout params are checked separately from currentLayout, so they are corrected even when
        // the cached size already matches.
        boolean paramsChanged = params.width != desired.width
                || params.height != desired.height
                || params.gravity != Gravity.CENTER;
        if (!paramsChanged) return;

        params.width = desired.width;
        params.height = desired.height;
        params.gravity = Gravity.CENTER;
        // setLayoutParams requests a layout pass, so unchanged params skip it.
        surface.setLayoutParams(params);
    }

    public SurfaceSize getCurrentSurfaceLayout() {
        return currentLayout;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateSurfaceLayout();
    }

    public void setVideoSize(VideoFormat format) {
        // A null format becomes DEFAULT, so the fit computation always receives a format.
        videoSize = format == null ? VideoFormat.DEFAULT : format;
        updateSurfaceLayout();
    }
}
