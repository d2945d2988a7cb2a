package app.cache.net;

import app.cast.ThreadUtils;

import java.util.concurrent.ThreadFactory;

/**
 * Creates the named threads of the session controller: mode 0 for the reporter
 * scheduler, any other mode for the executor of retired sessions.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int mode;

    public NamedThreadFactory(int mode) {
        this.mode = mode;
    }

    @Override
    public Thread newThread(Runnable r) {
        // The distinct names tell the reporter and retired-session threads apart in thread dumps.
        switch (mode) {
        case 0:
            return ThreadUtils.newNamedThread(r, "receiver-session-reporter", true);
        default:
            return ThreadUtils.newNamedThread(r, "receiver-session-retired", true);
        }
    }
}
