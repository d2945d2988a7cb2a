package playback.events;

import app.cache.net.ReceiverRuntime;
import app.cast.CastLog;
import app.view.AttachableView;

/**
 * Attaches a playback activity's host view to the shared receiver runtime, under an owner token
 * of its own, so a late detach from an old host cannot tear down a newer one. The activity sets
 * runtime and host, and clears attached/closed when either changes.
 */
public final class ControllerRouter {

    /** The activity's trace log (a CastLog). */
    public final Object log;

    /** The owner token this controller registers its host under. */
    public final Object token = new Object();

    /** The ReceiverRuntime the host is attached to, or null. */
    public Object runtime;

    public AttachableView host;

    public boolean attached;

    /** Set once the host was detached for the current runtime and host pair. */
    public boolean closed;

    public ControllerRouter(CastLog log) {
        this.log = log;
    }

    /** Registers the host with the runtime under this controller's token; needs runtime and host. */
    public void attach() {
        ReceiverRuntime current = (ReceiverRuntime) runtime;
        if (current == null || host == null) {
            return;
        }
        ((CastLog) log).debug("playback-shell", "attach", "");
        current.attachPlaybackHost(token, host);
        attached = true;
        closed = false;
    }

    /** The activity came to the foreground: the attached host resumes showing playback. */
    public void resume() {
        ReceiverRuntime current = (ReceiverRuntime) runtime;
        if (!attached || current == null) {
            return;
        }
        current.resumePlaybackHost(token);
    }
}
