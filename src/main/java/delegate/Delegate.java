package delegate;

import app.capability.CanvasState;
import app.capability.ErrorInfo;
import app.capability.LoaderParams;
import app.capability.PlaybackSession;
import app.capability.WindowState;
import app.capability.ZoomState;
import app.cast.SessionEndpoint;
import app.image.CommandTask;
import app.image.ImageRenderer;
import app.image.PendingFrame;
import app.task.PlayerTaskRunnable;
import host.SessionTask;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The image-canvas holder of a PlaybackSession (its mediaSessionHolder). host is the session's
 * SessionEndpoint, whose snapshot() gives the LoaderParams that callers claim, then publish a new
 * canvas for or refresh from the renderer. state is set once the image is dismissed.
 */
public final class Delegate {
    public final Object host;
    public final AtomicBoolean state = new AtomicBoolean();

    public Delegate(Object host) {
        this.host = host;
    }

    /** Takes the canvas for the caller: a dismissed image is in use again. */
    public final void claim(LoaderParams session) {
        state.set(false);
    }

    /**
     * Records canvas as the session's canvas and applies it to the renderer on its main thread,
     * only while the params still match the session's renderer and generation; done (may be null)
     * runs on the main thread after it.
     */
    public final void publish(LoaderParams session, CanvasState canvas, long generation, Runnable done) {
        SessionEndpoint endpoint = (SessionEndpoint) host;
        PlaybackSession owner = endpoint.session;
        ImageRenderer renderer = session.source;
        if (renderer == null || canvas == null) {
            return;
        }
        synchronized (owner) {
            if (renderer != owner.imageRenderer || generation != owner.mediaGeneration) {
                return;
            }
            owner.canvasState = canvas;
        }
        Object token = session.listener != null ? session.listener : owner.imageToken(renderer, generation, false);
        renderer.runOnMain(new PlayerTaskRunnable(29, renderer, token, new SessionTask(renderer, canvas, 2)));
        if (done != null) {
            renderer.runOnMain(done);
        }
        owner.publishState();
    }

    /** Publishes the canvas the renderer itself now holds, after a change made on the renderer. */
    public final void refresh(LoaderParams session) {
        SessionEndpoint endpoint = (SessionEndpoint) host;
        PlaybackSession owner = endpoint.session;
        ImageRenderer renderer = session.source;
        if (renderer == null || !endpoint.isCurrent(session)) {
            return;
        }
        synchronized (owner) {
            owner.canvasState = renderer.canvasState();
        }
        // The renderer's transform (options menu, zoom, pan) is what getViewportConfig reads.
        endpoint.updateViewport(session, renderer.computeRenderTransform());
        owner.publishState();
    }

    /** The canvas last published for the session (CanvasState.EMPTY when none). */
    public final CanvasState currentCanvas() {
        return ((SessionEndpoint) host).session.canvasState;
    }

    public final CanvasState canvas() {
        return currentCanvas();
    }

    /** The canvas a commit was accepted against: the one last published. */
    public final CanvasState acceptedCanvas() {
        return currentCanvas();
    }

    /**
     * Shows zoom on the renderer while a gesture runs, without publishing it. A positive seq is the
     * sender's sync sequence that the zoom answers: it is drawn on the next display frame, which
     * reports it applied (viewport_applied); 0 draws it at once.
     */
    public final void applyViewport(final ZoomState zoom, long seq) {
        LoaderParams session = ((SessionEndpoint) host).snapshot();
        final ImageRenderer renderer = session.source;
        if (!session.primed || renderer == null || zoom == null) {
            return;
        }
        if (seq > 0L) {
            renderer.active = true;
            renderer.queuedFrame.set(new PendingFrame(zoom, seq));
            if (renderer.framePostScheduled.compareAndSet(false, true)) {
                renderer.mainHandler.post(new CommandTask(renderer, 1));
            }
            return;
        }
        renderer.runOnMain(new Runnable() {
            @Override
            public void run() {
                ImageRenderer.applyMatrix(renderer, zoom);
            }
        });
    }

    public final void applyZoom(ZoomState zoom, long seq) {
        applyViewport(zoom, seq);
    }

    /**
     * Commits target as the zoom of the shown window. A revision below 0 and empty window or image
     * ids skip the matching checks; a mismatch is refused with the current canvas. retryable is
     * true for an accepted commit.
     */
    public final ErrorInfo applyViewportTarget(ZoomState target, long revision, String windowId, String imageId) {
        LoaderParams session = ((SessionEndpoint) host).snapshot();
        CanvasState canvas = currentCanvas();
        ImageRenderer renderer = session.source;
        if (!session.primed || renderer == null || target == null) {
            return ErrorInfo.of("NO_IMAGE", canvas);
        }
        if (revision >= 0L && revision != canvas.revision) {
            return ErrorInfo.of("STALE_REVISION", canvas);
        }
        WindowState focused = canvas.getFocusedWindow();
        if (windowId != null && windowId.length() > 0 && (focused == null || !windowId.equals(focused.windowId))) {
            return ErrorInfo.of("WINDOW_MISMATCH", canvas);
        }
        if (imageId != null && imageId.length() > 0 && (focused == null || !imageId.equals(focused.imageId))) {
            return ErrorInfo.of("IMAGE_MISMATCH", canvas);
        }
        claim(session);
        if (canvas.fullscreenWindowId.length() > 0 && focused != null) {
            CanvasState next = canvas.withUpdatedWindow(target);
            publish(session, next, session.positionUs, null);
            return new ErrorInfo(true, "ACCEPTED", next, 0);
        }
        renderer.transform.applyTransform(target);
        renderer.applyViewport(true);
        refresh(session);
        return new ErrorInfo(true, "ACCEPTED", currentCanvas(), 0);
    }

    public final ErrorInfo commitZoom(ZoomState target, long revision, String windowId, String imageId) {
        return applyViewportTarget(target, revision, windowId, imageId);
    }

    /** Focuses windowId (and makes it the fullscreen one when a window is fullscreen). */
    public final void selectWindow(String windowId) {
        LoaderParams session = ((SessionEndpoint) host).snapshot();
        CanvasState canvas = currentCanvas();
        if (!session.primed || canvas.findWindow(windowId) == null) {
            return;
        }
        String fullscreen = canvas.fullscreenWindowId.length() > 0 ? windowId : "";
        CanvasState next = new CanvasState(canvas.canvasId, canvas.layout, canvas.windowCount, windowId, fullscreen,
                canvas.currentPageStart, canvas.itemCount, canvas.pageCount, canvas.effectiveWindowCountReason,
                canvas.revision + 1L, canvas.windows);
        claim(session);
        publish(session, next, session.positionUs, null);
    }

    /** A tap on a window's view selects that window. */
    public final void dispatchTap(String windowId) {
        selectWindow(windowId);
    }
}
