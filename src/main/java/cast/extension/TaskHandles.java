/*
 * Holds the timeout and refresh futures scheduled for one owning TaskScheduler; both start null.
 */
package cast.extension;

import java.util.concurrent.ScheduledFuture;

public final class TaskHandles {
    public final TaskScheduler owner;
    public ScheduledFuture<?> timeoutTask;
    public ScheduledFuture<?> refreshTask;

    public TaskHandles(TaskScheduler owner) {
        this.owner = owner;
    }
}
