package image;

import app.capability.PlaybackThreadFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One background thread that runs the session's tasks in order: kind 2 the listener callbacks
 * ("PelviLiaPlaybackCallback"), kind 3 the seek work ("PelviLiaSeek").
 */
public final class SerialExecutor {
    public final int kind;
    public final ThreadPoolExecutor executor;

    public SerialExecutor(int kind) {
        this.kind = kind;
        this.executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new PlaybackThreadFactory(kind == 2 ? 0 : 1));
        this.executor.allowCoreThreadTimeOut(true);
    }

    /** False once the executor is shut down. */
    public boolean tryPost(Runnable task) {
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    public void post(Runnable task) {
        tryPost(task);
    }

    public void shutdown() {
        executor.shutdown();
    }
}
