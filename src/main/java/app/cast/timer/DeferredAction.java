package app.cast.timer;

/**
 * The main-thread half of a session_init handed over by another thread: runs the init task while
 * the caller still waits on the latch, redraws the overlay, and ends the wait with state 1 (applied)
 * or 2 (not applied). When the overlay has not been laid out yet, the action posts itself (self[0])
 * once more to the view, which runs it after the pending layout pass, and then tries the fallback
 * task. Once the caller has stopped waiting (state no longer 0) the action does nothing.
 */
public final class DeferredAction implements Runnable {
    public final DeadlineLatch latch;
    public final InitTask task;
    public final InitTask fallbackTask;
    public final Runnable viewTask;
    public final Runnable[] self;
    public boolean retried;

    public DeferredAction(DeadlineLatch latch, InitTask task, InitTask fallbackTask, Runnable viewTask, Runnable[] self) {
        this.latch = latch;
        this.task = task;
        this.fallbackTask = fallbackTask;
        this.viewTask = viewTask;
        this.self = self;
    }

    @Override
    public void run() {
        if (!latch.isPending()) {
            return;
        }
        InitTask current = retried ? fallbackTask : task;
        current.run();
        if (!current.applied && !retried && current.foundUnmeasured() && self[0] != null) {
            retried = true;
            if (current.view.post(self[0])) {
                return;
            }
        }
        viewTask.run();
        synchronized (latch.lock) {
            if (latch.state == 0) {
                latch.state = current.applied ? 1 : 2;
                latch.lock.notifyAll();
            }
        }
    }
}
