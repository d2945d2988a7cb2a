package exec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tagged task queue backed by a single-threaded ThreadPoolExecutor.
 *
 * <p>The executor has a bounded 8-slot LinkedBlockingDeque. Operations:
 *
 * <ul>
 *   <li>{@link #post} — cancels queued tasks with the same tag, evicts the oldest tagged task if
 *       the queue is full, then offers the new task; on rejection increments the dropped counter
 *       and returns {@code false}
 *   <li>{@link #cancelTag} — removes and cancels tasks in the executor's input queue matching the
 *       supplied tag
 *   <li>{@link #drainPending} — invoked from the executor's {@code afterExecute} hook; advances
 *       one parked submission into the executor and shuts it down once closing with nothing parked
 * </ul>
 */

public final class TaskQueue {
  public final TaskExecutor executor;
  public final AtomicReference<Runnable> pendingRef = new AtomicReference<>();
  public final LinkedBlockingDeque<Runnable> queue;
  public final ArrayDeque<Runnable> pending = new ArrayDeque<>();
  public final Object lock = new Object();
  public boolean closing;
  public long droppedCount;
  public long cancelledCount;

  public TaskQueue() {
    RtspThreadFactory factory = new RtspThreadFactory(this);
    // Capacity 8 bounds the input queue; offers past it return false instead of blocking.
    this.queue = new LinkedBlockingDeque<>(8);
    this.executor = new TaskExecutor(this, TimeUnit.MILLISECONDS, queue, factory, new ThreadPoolExecutor.AbortPolicy());
    // Tasks are offered straight to the queue rather than through execute, which would otherwise
    // start the worker, so the worker is started here.
    this.executor.prestartCoreThread();
  }

  /**
   * Runs under the lock after every task and moves at most one parked task per call, so a backlog
   * drains one task at a time.
   */
  public static void drainPending(TaskQueue owner) {
    synchronized (owner.lock) {
      if (!owner.pending.isEmpty() && !owner.executor.isShutdown()) {
        // When the queue is full, the oldest tagged task is evicted so the parked task can get in.
        if (owner.queue.remainingCapacity() <= 0) {
          owner.cancelFirstTask();
        }
        Runnable pendingTask = owner.pending.peekFirst();
        // Peek first and remove only on success, so a failed offer leaves the task parked for the
        // next call.
        if (pendingTask != null && owner.offerAndRequeue(pendingTask)) {
          owner.pending.removeFirst();
        }
      }
      // Completes a close() that could not shut down earlier because tasks were still parked.
      if (owner.closing) {
        if (owner.pending.isEmpty()) {
          owner.executor.shutdown();
        }
      }
    }
  }

  public final boolean canAccept() {
    synchronized (this.lock) {
      // At most 2 parked submissions are allowed before callers are told to hold off.
      return !closing && !executor.isShutdown() && this.pending.size() < 2;
    }
  }

  public final void cancelTag(String tag) {
    // An empty tag is ignored; a null tag throws NullPointerException here.
    if (tag.length() == 0) {
      return;
    }
    synchronized (this.lock) {
      removeByTag(tag);
    }
  }

  public final void removeByTag(String tag) {
    // LinkedBlockingDeque iterators are weakly consistent, so removing while iterating does not
    // throw. A task is counted only if remove succeeds, which skips tasks the worker has already
    // taken.
    for (Runnable r : queue) {
      if (r instanceof TaggedTask) {
        TaggedTask tt = (TaggedTask) r;
        if (tt.tag.equals(tag) && queue.remove(r)) {
          tt.cancelled = true;
          cancelledCount++;
        }
      }
    }
  }

  /**
   * Evicts the oldest tagged task only; untagged runnables are never evicted.
   */
  public final void cancelFirstTask() {
    for (Runnable r : queue) {
      if (r instanceof TaggedTask && queue.remove(r)) {
        ((TaggedTask) r).cancelled = true;
        cancelledCount++;
        return;
      }
    }
  }

  public final long getCancelledCount() {
    synchronized (this.lock) {
      return cancelledCount;
    }
  }


  // Places the task ahead of all queued tagged tasks, re-adding those behind it.
  public final boolean offerAndRequeue(Runnable task) {
    // Untagged entries keep their place ahead of the task. Counters change here, so the caller
    // must hold the lock. Saved tasks that no longer fit are cancelled and counted.
    ArrayList<TaggedTask> saved = new ArrayList<>();
    for (Runnable r : queue) {
      if (r instanceof TaggedTask && queue.remove(r)) {
        saved.add((TaggedTask) r);
      }
    }
    boolean offered = queue.offerLast(task);
    for (TaggedTask tt : saved) {
      if (!queue.offerLast(tt)) {
        tt.cancelled = true;
        cancelledCount++;
      }
    }
    return offered;
  }


  /**
   * An empty tag returns false without counting as dropped. Only the newest task per tag stays
   * queued.
   */
  public final boolean post(String tag, Runnable task) {
    if (tag.length() == 0) {
      return false;
    }
    synchronized (this.lock) {
      if (closing || executor.isShutdown()) {
        droppedCount++;
        return false;
      }
      // Clearing same-tag tasks first makes a repost replace the older one, and may free a slot
      // before the capacity check.
      removeByTag(tag);
      // The executor's queue is the same deque as queue.
      if (executor.getQueue().remainingCapacity() == 0) {
        cancelFirstTask();
      }
      if (!queue.offerLast(new TaggedTask(tag, task))) {
        droppedCount++;
        return false;
      }
      return true;
    }
  }

  public final boolean hasPendingTasks() {
    synchronized (this.lock) {
      return !this.pending.isEmpty();
    }
  }

  public final long getDroppedCount() {
    synchronized (this.lock) {
      return droppedCount;
    }
  }

  /**
   * Shuts down now if nothing is parked; otherwise drainPending shuts down once pending is empty.
   * Tasks already queued still run.
   */
  public final void close() {
    synchronized (this.lock) {
      closing = true;
      if (this.pending.isEmpty()) {
        this.executor.shutdown();
      }
    }
  }
}
