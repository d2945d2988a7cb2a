package app.player.ui;

import android.view.SurfaceHolder;

import app.cast.timer.DispatchTask;

/**
 * SurfaceHolder callback of the enhanced view's GLSurfaceView (kind 0). When the window surface
 * goes, the decoder surface is withdrawn from the player and the renderer's GL objects are
 * flushed on the GL thread. Kind 1 is PlayerView's ordinary SurfaceView: a created or resized
 * surface is handed to the player once it is laid out, and a destroyed one is withdrawn.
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
        if (kind == 1) {
            ((PlayerView) owner).scheduleSurfaceUpdate("surfaceCreated");
            return;
        }
        // The renderer publishes its decoder surface once its GL surface exists.
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (kind == 1) {
            ((PlayerView) owner).scheduleSurfaceUpdate("surfaceChanged");
            return;
        }
        ((SuperResolutionView) owner).updateLayout();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (kind == 1) {
            ((PlayerView) owner).updateSurface(null, 0, 0, "surfaceDestroyed", false);
            return;
        }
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
