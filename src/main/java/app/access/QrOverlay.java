package app.access;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import audio.NativeRtspAudioOutput;
import control.DisplayTarget;

/**
 * The Screen Runtime's display surface host: a full-size layer, tagged with its overlay id, that
 * it places in the playback container on attach, hides on detach and removes on close. It holds
 * nothing while the display router it serves is closed.
 */
public final class QrOverlay implements AutoCloseable {

    public final NativeRtspAudioOutput surfaceRouter;
    public FrameLayout layer;
    public DisplayTarget target;
    public String overlayId;

    public QrOverlay(NativeRtspAudioOutput surfaceRouter) {
        this.surfaceRouter = surfaceRouter;
    }

    /** Places the layer in container (moving it from an earlier one) and shows it. */
    public synchronized void attach(ViewGroup container, DisplayTarget target, String overlayId) {
        if (container == null || this.surfaceRouter == null || this.surfaceRouter.closed) {
            return;
        }
        if (this.layer == null) {
            this.layer = new FrameLayout(container.getContext());
        }
        ViewGroup parent = (ViewGroup) this.layer.getParent();
        if (parent != container) {
            if (parent != null) {
                parent.removeView(this.layer);
            }
            container.addView(this.layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        this.target = target;
        this.overlayId = overlayId;
        this.layer.setTag(overlayId);
        this.layer.setVisibility(View.VISIBLE);
    }

    public synchronized void hide() {
        if (this.layer != null) {
            this.layer.setVisibility(View.GONE);
        }
    }

    @Override
    public synchronized void close() {
        if (this.layer != null && this.layer.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.layer.getParent()).removeView(this.layer);
        }
        this.layer = null;
    }
}
