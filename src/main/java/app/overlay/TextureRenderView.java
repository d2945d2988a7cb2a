/*
 * Draws danmaku overlay items into a transparent TextureView whose buffer is scaled down to fit
 * within 1152 by 648 pixels. drawFrame locks the surface canvas, clears it, scales it to the
 * buffer size and lets DanmakuRenderer paint. It does nothing unless canDraw holds, which requires
 * started, a surface, the release gate allowing and no earlier error. A TextureViewTask with id 0
 * is posted for the time ThrottleController reports until its next expiry; it prunes that state,
 * draws and reposts itself, while the id 1 task given to ConnectionGuard only draws. A failure
 * while configuring, locking, drawing or posting goes through fail, which latches errored, stops
 * scheduling and reports a token to the host view once.
 */
package app.overlay;

import app.access.CastSessionOwner;
import app.cast.TaskRunner;
import app.image.FrameDispatcher;
import app.playback.Resolution;
import app.settings.LoadLimiter;
import app.throttle.ThrottleController;
import app.update.ConnectionGuard;
import cast.extension.CastHandler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * TextureView backend. Draws into a buffer of at most 1152x648 and reports drawing failures to the
 * host view.
 */
public final class TextureRenderView extends TextureView implements OverlayBackend, TextureView.SurfaceTextureListener {
    public final CastHandler releaseGate;
    public final LoadLimiter settingsProvider;
    public final DanmakuOverlayView hostView;
    public final ThrottleController renderState;
    public final ConnectionGuard scheduler;
    public final DanmakuRenderer renderer;
    public final FrameDispatcher frameCallback;
    public final TextureViewTask delayedTask;
    /**
     * Set by refresh and start, cleared by pause and release; canDraw requires it.
     */
    public boolean started;
    public boolean surfaceAvailable;
    /**
     * Latched by fail and never cleared in this class, so after the first failure drawFrame and
     * scheduleFrame stop doing work.
     */
    public boolean errored;
    public boolean callbackScheduled;
    /** Set while a Choreographer frame callback is posted (FrameDispatcher kind 1). */
    public boolean paused;
    public int frameCount;
    /**
     * Buffer size in pixels, 1x1 until configureSurface runs.
     */
    public int bufferWidth = 1;
    public int bufferHeight = 1;
    /**
     * Screen density kept for configureSurface, which multiplies it by the buffer-to-view ratio.
     */
    public final float density;

    public TextureRenderView(Context context, LoadLimiter settingsProvider, DanmakuOverlayView hostView) {
        super(context);
        this.frameCallback = new FrameDispatcher(1, this);
        this.delayedTask = new TextureViewTask(this, 0);
        this.releaseGate = new CastHandler(12);
        CastHandler guardCallback = new CastHandler(13, this);
        this.settingsProvider = settingsProvider;
        this.hostView = hostView;
        density = getResources().getDisplayMetrics().density;
        renderState = new ThrottleController(settingsProvider);
        renderer = new DanmakuRenderer(density, settingsProvider, renderState);
        scheduler = new ConnectionGuard(renderState, guardCallback, new TextureViewTask(this, 1));
        // A non-opaque TextureView lets content beneath show through the pixels cleared each
        // frame.
        setOpaque(false);
        setSurfaceTextureListener(this);
        setFocusable(false);
    }

    @Override
    public void refresh() {
        // refresh sets started without checking the release gate, but canDraw still checks the
        // gate before any drawing.
        started = true;
        if (isAvailable()) {
            // When a surface is already available it is configured here rather than waiting for
            // the listener callback.
            SurfaceTexture texture = getSurfaceTexture();
            if (texture != null) {
                surfaceAvailable = true;
                configureSurface(texture, getWidth(), getHeight());
            }
        }
        scheduler.acquire();
        scheduleFrame();
        drawFrame();
    }

    @Override
    public void start() {
        if (!releaseGate.isAllowed()) {
            return;
        }
        // Undoes pause, so drawing resumes.
        started = true;
        // speedPercent is a percentage, so 150 gives a factor of 1.5.
        float speed = settingsProvider.getOptions().speedPercent / 100.0f;
        renderState.setSpeedFactor(speed);
        renderer.rebuild();
        renderState.prune();
        scheduler.acquire();
        scheduleFrame();
        drawFrame();
    }

    @Override
    public void pause() {
        scheduler.reset();
        cancelFrame();
        renderState.clear();
        // Drawn while still started, so the cleared state reaches the surface.
        drawFrame();
        started = false;
    }

    @Override
    public void release() {
        ((AtomicBoolean) releaseGate.payload).set(true);
        started = false;
        scheduler.reset();
        cancelFrame();
        renderState.clear();
        renderer.clearCaches();
        // Detaching the listener stops later surface callbacks from reconfiguring, scheduling or
        // drawing after release.
        setSurfaceTextureListener(null);
    }

    @Override
    public String getBackendName() {
        return "window_texture_648";
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void addItem(CastSessionOwner comment) {
        if (!releaseGate.isAllowed()) {
            return;
        }
        this.post(new TaskRunner(this, comment, 18));
    }

    @Override
    public void setTopPadding(int timelinePosition) {
        if (!releaseGate.isAllowed()) {
            return;
        }
        // Same buckets as RenderView: 5 → 1, 10 or 20 → 2, other values from 15 up → 3, the rest →
        // 0; an unchanged level skips the rebuild.
        int bucket = timelinePosition == 5 ? 1 : (timelinePosition == 10 || timelinePosition == 20 ? 2 : (timelinePosition >= 15 ? 3 : 0));
        if (bucket == renderState.getLoadLevel()) {
            return;
        }
        synchronized (renderState) {
            renderState.loadLevel = Math.max(0, Math.min(3, bucket));
        }
        renderer.rebuild();
        // Draws at once instead of waiting for the scheduled callback.
        drawFrame();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceAvailable = true;
        // configureSurface runs first, so the buffer size and renderer scale are set before the
        // first frame.
        configureSurface(surface, width, height);
        scheduler.acquire();
        scheduleFrame();
        drawFrame();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        configureSurface(surface, width, height);
        drawFrame();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceAvailable = false;
        scheduler.reset();
        // Returning true lets the TextureView release the surface after this call, and
        // surfaceAvailable false keeps canDraw false until a new surface arrives.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public boolean canDraw() {
        return started && surfaceAvailable && releaseGate.isAllowed() && !errored;
    }

    public void configureSurface(SurfaceTexture surface, int viewWidth, int viewHeight) {
        Resolution resolution;
        if (viewWidth > 0 && viewHeight > 0) {
            float width = viewWidth;
            float height = viewHeight;
            // Shrink to fit 1152x648, never enlarge.
            float factor = Math.min(1.0f, Math.min(1152.0f / width, 648.0f / height));
            // For a 1920x1080 view the factor is 0.6 and the buffer 1152x648; for 2400x1000 it is
            // 0.48, giving 1152x480; an 800x600 view stays 800x600. Math.max keeps each side at
            // least 1.
            resolution = new Resolution(Math.max(1, Math.round(width * factor)), Math.max(1, Math.round(height * factor)), false);
        } else {
            // A zero or negative view size gets a 1x1 buffer.
            resolution = new Resolution(1, 1, false);
        }
        bufferWidth = resolution.width;
        bufferHeight = resolution.height;
        try {
            surface.setDefaultBufferSize(bufferWidth, bufferHeight);
            // Items are sized with density times the buffer-to-view ratio, so they keep their
            // on-screen size once the buffer is stretched to the view; a ratio of 0.6 with density
            // 3 gives a renderer scale of 1.8.
            float scale = viewWidth > 0 ? (float) bufferWidth / (float) viewWidth : 1f;
            float scrollWidth = bufferWidth;
            synchronized (renderState) {
                if (scrollWidth > 0.0f) {
                    // Scroll positions are in buffer pixels, so the start position is the buffer
                    // width rather than the view width.
                    renderState.scrollPosition = scrollWidth;
                }
            }
            renderer.setScale(density * scale);
            renderer.layout(bufferWidth, bufferHeight);
        } catch (RuntimeException exception) {
            // The token names the stage and the exception class, such as
            // configure-IllegalArgumentException.
            fail("configure-" + exception.getClass().getSimpleName());
        }
    }

    public void scheduleFrame() {
        cancelFrame();
        long delay = renderState.timeUntilNextExpiry();
        // No callback is posted when nothing is waiting to expire or drawing is impossible, and a
        // delay of 0 becomes 1 ms.
        if (delay == Long.MAX_VALUE || !canDraw()) {
            return;
        }
        callbackScheduled = true;
        delay = Math.max(1L, delay);
        postDelayed(delayedTask, delay);
    }

    public void cancelFrame() {
        if (!callbackScheduled) {
            return;
        }
        removeCallbacks(delayedTask);
        callbackScheduled = false;
    }

    public void drawFrame() {
        if (!canDraw()) {
            return;
        }
        int width = bufferWidth;
        int height = bufferHeight;
        // Layout uses the buffer size, matching configureSurface, not the view size.
        renderer.layout(width, height);
        Canvas canvas = null;
        try {
            canvas = lockCanvas();
            if (canvas == null) {
                fail("lock-canvas-null");
                return;
            }
            // Colour 0 with CLEAR mode wipes the previous frame to fully transparent pixels before
            // painting.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            // A locked canvas of the buffer size gives a scale of 1; if its size differs, the
            // renderer's buffer coordinates are stretched to fit it.
            float scaleX = (float) canvas.getWidth() / (float) bufferWidth;
            float scaleY = (float) canvas.getHeight() / (float) bufferHeight;
            int saveCount = canvas.save();
            canvas.scale(scaleX, scaleY);
            renderer.draw(canvas, settingsProvider.getOptions());
            // Restoring the save count removes the scale before the canvas is posted.
            canvas.restoreToCount(saveCount);
        } catch (RuntimeException exception) {
            fail("draw-" + exception.getClass().getSimpleName());
        } finally {
            // The canvas is posted whenever it was locked, even after a drawing exception, so the
            // surface is not left locked.
            if (canvas != null) {
                try {
                    unlockCanvasAndPost(canvas);
                } catch (RuntimeException exception) {
                    fail("post-" + exception.getClass().getSimpleName());
                }
            }
        }
    }

    public void fail(String token) {
        if (errored) {
            return;
        }
        // Setting errored first makes any nested failure return at the top. Only the first token
        // reaches the host, such as draw-NullPointerException rather than a following post- token.
        errored = true;
        scheduler.reset();
        cancelFrame();
        // The host is told only when it is not released and its current backend is not the one
        // named "window_view"; a null token is sent as an empty string.
        if (hostView != null && !hostView.released && !"window_view".equals(((OverlayBackend) hostView.backendView).getBackendName())) {
            String selectedToken = token == null ? "" : token;
            hostView.post(new TaskRunner(hostView, selectedToken, 17));
        }
    }
}
