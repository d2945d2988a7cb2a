package session;

import app.update.BitMatrix;

/**
 * Hands the outcome of a manual republish back to the screen that asked for it, on that screen's
 * queue (kind 1): the callback clears its busy state and shows the result.
 */
public final class SessionCleanupTask implements Runnable {
    public final Object target;
    public final boolean flag;
    public final int kind;

    public SessionCleanupTask(Object target, boolean flag, int kind) {
        this.target = target;
        this.flag = flag;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                ((BitMatrix) target).onRepublished(flag);
                return;
            default:
                throw new IllegalStateException("SessionCleanupTask kind " + kind + " has no task");
        }
    }
}
