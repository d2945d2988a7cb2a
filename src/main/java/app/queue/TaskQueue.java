package app.queue;

import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.Executor;

/**
 * Runs tasks on one thread's handler (the home screen's main thread) while it is active. A queue
 * may hand on to another one, its delegate; pending is a one-shot mark that coalesces refreshes.
 */
public final class TaskQueue implements Executor {
    public final Handler handler;
    public final TaskQueue delegate;
    public volatile boolean active = true;
    public volatile boolean pending;
    public Object listener;

    public TaskQueue(Handler handler) {
        this(handler, null);
    }

    /** A queue that runs on the same thread as the given one and hands on to it. */
    public TaskQueue(TaskQueue delegate) {
        this(delegate.handler, delegate);
    }

    public TaskQueue(Handler handler, TaskQueue delegate) {
        this.handler = handler;
        this.delegate = delegate;
    }

    /** Queues the task; false once the queue is closed or the thread is gone. */
    public boolean post(Runnable task) {
        return active && handler.postAtTime(task, this, SystemClock.uptimeMillis());
    }

    @Override
    public void execute(Runnable task) {
        post(task);
    }

    public void enqueue(Runnable task) {
        post(task);
    }

    /** Stops the queue: tasks already queued are dropped and later ones refused. */
    public void close() {
        active = false;
        handler.removeCallbacksAndMessages(this);
    }
}
