/*
 * Hosts the danmaku renderer inside a full-size frame. The constructor picks a backend and hands
 * it to setBackend, which tears down any previous backend, caches the new backend's renderer, adds
 * its view filling the frame, refreshes it and logs the switch. Callers reach the active backend
 * through backendView and its drawing code through renderer.
 */
package app.overlay;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;

import app.update.ShortLinkLogger;

import app.settings.LoadLimiter;

import java.util.Locale;

/**
 * Overlay 容器，承载弹幕渲染后端。
 */
public final class DanmakuOverlayView extends FrameLayout {
    /**
     * Options source passed on to every backend this view creates.
     */
    public final LoadLimiter settingsHolder;
    /**
     * Holds the active backend; setBackend casts it back to OverlayBackend, so it only ever holds
     * an object implementing that interface.
     */
    public View backendView;
    /** The backend's renderer; set with the backend. */
    public DanmakuRenderer renderer;
    /** Set once by OverlayRootView.release; a released view takes no more danmaku. */
    public boolean released;

    public DanmakuOverlayView(Context context, LoadLimiter settingsHolder) {
        super(context);
        this.settingsHolder = settingsHolder;

        OverlayBackend backend;
        // Both sides of this comparison are constants, and as written it evaluates to false, so
        // RenderView is the backend built here.
        if ("window_texture_648".equals("window_texture_648".equals("window_view".toLowerCase(Locale.ROOT)) ? "window_texture_648" : "window_view")) {
            backend = new TextureRenderView(getContext(), settingsHolder, this);
        } else {
            backend = new RenderView(getContext(), settingsHolder);
        }
        setBackend(backend, "configured");
    }

    /**
     * The old backend is paused, then released, then its view is removed, before the new one is
     * installed; the reason text is only logged.
     */
    public void setBackend(OverlayBackend backend, String reason) {
        if (backendView != null) {
            OverlayBackend old = (OverlayBackend) backendView;
            old.pause();
            old.release();
            removeView(old.getView());
        }
        backendView = (View) backend;
        // Only RenderView and TextureRenderView are expected here; any other backend type fails
        // this cast.
        renderer = backend instanceof RenderView ? ((RenderView) backend).renderer : ((TextureRenderView) backend).renderer;
        addView(backend.getView(), new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        backend.refresh();
        String message = "backend=" + backend.getBackendName() + " reason=" + reason;
        // Logging is skipped when no shared logger has been set.
        ShortLinkLogger receiver = LegacyMediaUtils.logger;
        if (receiver != null) {
            receiver.logger.debug("overlay-render", "danmaku-backend", message);
        }
    }
}
