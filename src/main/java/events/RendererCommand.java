package events;

import app.image.ImageRenderer;

/**
 * Moves an image renderer's session to a playback stage on the renderer's main thread (PlaybackSession
 * pauses an image with stage 3, ready); ImageRenderer.setState drops it for a stale generation.
 */
public final class RendererCommand implements Runnable {
    public final int state;
    public final ImageRenderer renderer;

    public RendererCommand(int state, ImageRenderer renderer) {
        this.state = state;
        this.renderer = renderer;
    }

    @Override
    public void run() {
        renderer.setState(state);
    }
}
