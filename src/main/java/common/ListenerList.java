package common;

import app.cache.net.MediaSpan;
import app.capability.CanvasState;
import app.capability.PlayerListener;
import app.capability.ViewportConfig;
import app.legal.ManifestIndex;

import java.util.ArrayList;

/**
 * The session's registered listeners. Writers lock the list itself; dispatch works on a copy
 * taken under that lock, so a listener may add or remove listeners while it is called.
 */
public final class ListenerList {
    public final Object items;

    public ListenerList(int capacity) {
        this.items = new ArrayList(capacity);
    }

    public final ArrayList snapshot() {
        synchronized (this) {
            return new ArrayList((ArrayList) items);
        }
    }

    /** A rendered frame (video or image) for the current media. */
    public final void dispatchFrame(MediaSpan span) {
        for (Object listener : snapshot()) {
            ((PlayerListener) listener).onSpan(span);
        }
    }

    /** A state event together with the viewport and canvas it leaves. */
    public final void dispatch(ManifestIndex event, ViewportConfig viewport, CanvasState canvas) {
        for (Object listener : snapshot()) {
            ((PlayerListener) listener).onManifestAttempt(event, viewport, canvas);
        }
    }
}
