package app.update;

import app.cache.net.ReceiverRuntime;
import session.BackgroundSession;

/**
 * The discovery service's stop: removes its host from the runtime when the service lets it go, and stops
 * the runtime when no host is left (the receiver says byebye on the LAN).
 */
public final class ProjectionStartTask implements Runnable {
    public final BackgroundSession session;
    public final ReceiverRuntime runtime;

    public ProjectionStartTask(BackgroundSession session, ReceiverRuntime runtime) {
        this.session = session;
        this.runtime = runtime;
    }

    @Override
    public void run() {
        if (session != null) {
            runtime.removePlaybackListener("background-service", session);
        }
        boolean lastHost;
        synchronized (runtime.hooks) {
            lastHost = runtime.hooks.hosts.isEmpty();
        }
        if (lastHost) {
            runtime.release();
        }
    }
}
