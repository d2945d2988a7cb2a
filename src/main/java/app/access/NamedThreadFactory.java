package app.access;

import java.util.concurrent.ThreadFactory;

/** Creates daemon threads named by a prefix and a running number. */
public final class NamedThreadFactory implements ThreadFactory {
    public final String prefix;

    /**
     * Incremented under the instance lock, so names are unique per factory; the first thread gets
     * suffix 1.
     */
    public int sequence;

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public synchronized Thread newThread(Runnable work) {
        Thread thread = new Thread(work, prefix + "-" + ++sequence);
        // Daemon threads do not keep the JVM alive.
        thread.setDaemon(true);
        return thread;
    }
}
