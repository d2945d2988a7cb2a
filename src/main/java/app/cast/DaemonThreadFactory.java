/*
 * Creates daemon threads for executors, choosing by kind how to read the payload: as the thread
 * name, or as the owning SsdpExecutor.
 */
package app.cast;

import cast.extension.SsdpExecutor;
import java.util.concurrent.ThreadFactory;

/** Daemon thread factory; kinds 0-4 name the thread from the payload, any other kind makes the media probe thread. */
public final class DaemonThreadFactory implements ThreadFactory {
    public final int kind;
    public final Object payload;
    public DaemonThreadFactory(int kind, Object payload) { this.kind = kind; this.payload = payload; }

    @Override public Thread newThread(Runnable r) {
        switch (kind) {
            // Payload must be a String in kinds 0 to 4, or the cast throws ClassCastException.
            case 0: { Thread t = new Thread(r, (String) payload); t.setDaemon(true); return t; }
            case 1: { Thread t = new Thread(r, (String) payload); t.setDaemon(true); return t; }
            case 2: { Thread t = new Thread(r, (String) payload); t.setDaemon(true); return t; }
            case 3:
            case 4: {
                Thread t = new Thread(r, (String) payload);
                t.setDaemon(true);
                return t;
            }
            case 5:
            default:
                Thread t = ThreadUtils.newNamedThread(r, "cast-dlna-media-probe", true);
                SsdpExecutor owner = (SsdpExecutor) payload;
                // Records the thread in the owner's currentTask as it is created, before returning
                // it.
                owner.currentTask.set(t);
                return t;
        }
    }
}
