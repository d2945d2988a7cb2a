package delegate;

import app.capability.CanvasState;
import app.capability.LoaderParams;
import app.capability.PlaybackSession;
import app.cast.SessionEndpoint;
import app.image.ImageRenderer;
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
        owner.publishState();
    }

    /** The canvas last published for the session (CanvasState.EMPTY when none). */
    public final CanvasState currentCanvas() {
        return ((SessionEndpoint) host).session.canvasState;
    }

    public final CanvasState canvas() {
        return currentCanvas();
    }
}
