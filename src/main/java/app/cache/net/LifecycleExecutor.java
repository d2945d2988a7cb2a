package app.cache.net;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the receiver's start and reconfigure tasks one after another on one background thread.
 * Tasks are keyed (ReceiverRuntime uses "receiver-start:GEN" / "receiver-reconfigure:GEN") so that
 * release() can cancel those still queued. submit/submitLatest answer 1 (accepted), 2 (queue full)
 * or 3 (executor stopped).
 */
public final class LifecycleExecutor {
    public static final int QUEUE_CAPACITY = 16;

    public final int kind;
    public final Map<String, Future<?>> pending = new HashMap<>();
    public final ThreadPoolExecutor executor;

    public LifecycleExecutor(int kind) {
        this.kind = kind;
        this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(QUEUE_CAPACITY), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "receiver-lifecycle-" + LifecycleExecutor.this.kind);
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }

    public synchronized int submit(final String key, final Runnable task) {
        if (executor.isShutdown()) {
            return 3;
        }
        FutureTask<Void> future = new FutureTask<Void>(task, null) {
            @Override
            public void run() {
                synchronized (LifecycleExecutor.this) {
                    if (pending.get(key) == this) {
                        pending.remove(key);
                    }
                }
                super.run();
            }
        };
        try {
            executor.execute(future);
        } catch (RejectedExecutionException e) {
            return executor.isShutdown() ? 3 : 2;
        }
        pending.put(key, future);
        return 1;
    }

    /** Like submit, but a task still queued under the same key is cancelled first. */
    public synchronized int submitLatest(String key, Runnable task) {
        cancel(key);
        return submit(key, task);
    }

    public synchronized void cancel(String key) {
        Future<?> future = pending.remove(key);
        if (future != null) {
            future.cancel(false);
        }
    }
}
