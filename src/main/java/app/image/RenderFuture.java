package app.image;

import java.util.concurrent.FutureTask;

/** One queued render on the render executor; when it ends, the executor's queued count is refreshed. */
public final class RenderFuture extends FutureTask<Object> {
    public final TaskExecutor executor;

    public RenderFuture(TaskExecutor executor, Runnable task) {
        super(task, null);
        this.executor = executor;
    }

    @Override
    protected void done() {
        synchronized (executor.lock) {
            executor.queuedCount = executor.executor.getQueue().size();
        }
    }
}
