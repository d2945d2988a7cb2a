/*
 * Wraps a task so that running this Runnable hands it to UpdateCheckTask.runDeferred; every kind
 * value takes the same path.
 */
package app.update;

public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final UpdateCheckTask target;
    public final Runnable task;

    public CallbackRunnable(UpdateCheckTask target, Runnable task, int kind) {
        this.kind = kind;
        this.target = target;
        this.task = task;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                target.runDeferred(task);
                return;
            default:
                target.runDeferred(task);
                return;
        }
    }
}
