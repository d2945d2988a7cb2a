package host;

import app.capability.CanvasState;
import app.capability.PlaybackSession;
import app.capability.SessionConfig;
import app.image.ImageRenderer;

/**
 * Work PlaybackSession hands to another thread, by kind: 2 applies a canvas state to an image
 * renderer, 22 runs a queued seek on the session's seek thread.
 */
public final class SessionTask implements Runnable {
    public final Object target;
    public final Object payload;
    public final int kind;

    public SessionTask(Object target, Object payload, int kind) {
        this.target = target;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                ImageRenderer.updateState((ImageRenderer) target, (CanvasState) payload);
                return;
            default:
                ((PlaybackSession) target).executeSeek((SessionConfig) payload, "async");
                return;
        }
    }
}
