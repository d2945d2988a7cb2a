package com.jalrobex.labi.cast.receiver.host;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part (registered in robolectric.properties, for the launcher and the tests): the system compositor
 * gives a SurfaceView in a window its surface. Robolectric's holder has none; here, once the attached view is laid
 * out, the holder gets a valid surface of the view's size (an ImageReader's) and its callbacks hear
 * surfaceCreated and surfaceChanged; a detach destroys it. A GLSurfaceView keeps Robolectric's empty holder (its
 * shadow below only stands where Robolectric's GLSurfaceView shadow stood, as the SurfaceView's shadow's subclass).
 */
@Implements(SurfaceView.class)
public class ShadowSystemSurfaceView extends ShadowSurfaceView {
    @RealObject private SurfaceView view;
    private final SystemHolder holder = new SystemHolder();
    private ImageReader buffers;

    /** Robolectric's holder with the surface and frame the compositor gave. */
    public static final class SystemHolder extends FakeSurfaceHolder {
        private volatile Surface surface;
        private final Rect frame = new Rect();

        @Override public Surface getSurface() {
            return surface;
        }

        @Override public Rect getSurfaceFrame() {
            return frame;
        }
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        view.post(this::create);
        view.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(android.view.View v) {
            }

            @Override public void onViewDetachedFromWindow(android.view.View v) {
                v.removeOnAttachStateChangeListener(this);
                destroy();
            }
        });
    }

    private void destroy() {
        if (buffers == null) {
            return;
        }
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceDestroyed(holder);
        }
        holder.surface = null;
        buffers.close();
        buffers = null;
    }

    /** GLSurfaceView's: pause and resume do nothing, as in Robolectric's own. */
    @Implements(GLSurfaceView.class)
    public static class ShadowSystemGLSurfaceView extends ShadowSystemSurfaceView {
        @Implementation
        protected void onPause() {
        }

        @Implementation
        protected void onResume() {
        }
    }

    private void create() {
        if (buffers != null || !view.isAttachedToWindow() || view instanceof GLSurfaceView) {
            return;
        }
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        buffers = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        holder.frame.set(0, 0, width, height);
        holder.surface = buffers.getSurface();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
    }
}
