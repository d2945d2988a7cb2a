package lifecycle;

import app.cache.net.ReceiverRuntime;

/** After the background service let go of the runtime: clears the service flag it had set, if it had started. */
public final class SessionCleanupTask implements Runnable {
    public final boolean sessionStarted;
    public final ReceiverRuntime runtime;

    public SessionCleanupTask(boolean sessionStarted, ReceiverRuntime runtime) {
        this.sessionStarted = sessionStarted;
        this.runtime = runtime;
    }

    @Override
    public void run() {
        if (!sessionStarted) return;
        synchronized (runtime) {
            runtime.backgroundServiceActive = false;
            runtime.notifyState("background-service-stopped");
        }
    }
}
