package app.update;

import app.cache.net.ReceiverRuntime;
import session.BackgroundSession;

/** Removes the background service's host from the runtime when the service lets it go. */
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
    }
}
