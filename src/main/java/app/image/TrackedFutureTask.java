/*
 * A result-less FutureTask that refreshes its owner's queuedCount from the executor's queue size
 * just before the wrapped request runs.
 */
package app.image;

import cast.extension.RequestTask;

import java.util.concurrent.FutureTask;

public final class TrackedFutureTask extends FutureTask {
    public final TaskExecutor owner;

    public TrackedFutureTask(TaskExecutor owner, RequestTask task) {
        super(task, null);
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.queuedCount = owner.executor.getQueue().size();
        super.run();
    }
}
