package app.update;

import java.util.concurrent.ThreadFactory;

/** The startup-evidence writer: one low-priority daemon thread. */
public final class StartupThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable task) {
        Thread thread = new Thread(task, "startup-evidence");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }
}
