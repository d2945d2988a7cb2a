package app.player.ui;

import android.view.SurfaceHolder;

import app.cast.timer.DispatchTask;

/**
 * SurfaceHolder callback of the enhanced view's GLSurfaceView (kind 0). When the window surface
 * goes, the decoder surface is withdrawn from the player and the renderer's GL objects are
 * flushed on the GL thread.
 */
public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final Object owner;
    public final int kind;

    public SurfaceCallback(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The renderer publishes its decoder surface once its GL surface exists.
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        ((SuperResolutionView) owner).updateLayout();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        SuperResolutionView view = (SuperResolutionView) owner;
        view.surfaceReady = false;
        view.surface = null;
        view.resetSurface();
        try {
            view.glView.queueEvent(new DispatchTask(9, this));
        } catch (RuntimeException ignored) {
            // The GL thread is already gone.
        }
    }
}
