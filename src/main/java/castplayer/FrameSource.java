package castplayer;

import java.util.concurrent.ThreadFactory;

/** Makes threads with one given name. */
public final class FrameSource implements ThreadFactory {

    public final String threadName;

    public FrameSource(String threadName) {
        this.threadName = threadName;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, threadName);
    }
}
