package handlers;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/** Runs tasks on a Handler's thread (kind 1: the main looper's handler of the legal flow). */
public final class HandlerExecutor implements Executor {
    public final Handler handler;
    public final int kind;

    public HandlerExecutor(Handler handler, int kind) {
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public void execute(Runnable task) {
        // A handler whose looper has quit refuses the task.
        if (!handler.post(task)) {
            throw new RejectedExecutionException("handler is no longer running");
        }
    }
}
