/*
 * Creates cast worker threads, naming each one by threadKind. Kinds 0 to 2 are built by
 * ThreadUtils.newNamedThread with true as its third argument.
 */
package cast.extension;

import app.cast.ThreadUtils;
import app.cast.timer.DispatchTask;

import java.util.concurrent.ThreadFactory;

public final class CastThreadFactory implements ThreadFactory {
    public final int threadKind;

    public CastThreadFactory(int threadKind) {
        this.threadKind = threadKind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        switch (threadKind) {
            case 0: return ThreadUtils.newNamedThread(runnable, "cast-dlna-gena-throttle", true);
            case 1: return ThreadUtils.newNamedThread(runnable, "cast-system-volume", true);
            case 2: return ThreadUtils.newNamedThread(runnable, "cast-dlna-gena", true);
            default:
                // Any other kind wraps the runnable in a DispatchTask and marks the thread as a
                // daemon, so it does not keep the JVM from exiting.
                Thread thread = new Thread(new DispatchTask(29, runnable),
                        "cast-diagnostics-snapshot");
                thread.setDaemon(true);
                return thread;
        }
    }
}
