package exec;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Single-thread {@link ThreadPoolExecutor} whose {@link #afterExecute} hook calls
 * {@link TaskQueue#drainPending(TaskQueue)} after every task, so parked submissions advance.
 * {@link TaskQueue} owns all admission and drain logic.
 */

public final class TaskExecutor extends ThreadPoolExecutor {

  public final TaskQueue taskQueue;

  public TaskExecutor(TaskQueue taskQueue, TimeUnit unit, LinkedBlockingDeque<Runnable> queue, ThreadFactory factory, AbortPolicy handler) {
    // Core and maximum size of one keep every task on a single worker, so queued tasks run
    // strictly one after another.
    super(1, 1, 0L, unit, queue, factory, handler);
    this.taskQueue = taskQueue;
  }

  @Override
  public final void afterExecute(Runnable r, Throwable t) {
    TaskQueue owner = this.taskQueue;
    // The finally block makes the drain run even if the superclass hook throws, so parked
    // submissions still advance.
    try {
      super.afterExecute(r, t);
    } finally {
      TaskQueue.drainPending(owner);
    }
  }
}
