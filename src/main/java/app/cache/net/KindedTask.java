/*
 * Runs one of two actions chosen by kind. Kind 0 treats the target as a BitMatrix, wraps it and
 * the enabled flag in a SessionCleanupTask, and posts that task through the matrix's own task
 * queue delegate inside a DispatchRunnable. Any other kind treats the target as a PlayerView and
 * sets its completed-replay presentation flag.
 */
package app.cache.net;

import app.player.ui.PlayerView;
import app.update.BitMatrix;
import app.update.DispatchRunnable;
import app.queue.TaskQueue;
import session.SessionCleanupTask;

public final class KindedTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean enabled;

    public KindedTask(Object target, boolean enabled, int kind) {
        this.kind = kind;
        this.target = target;
        this.enabled = enabled;
    }

    @Override
    public void run() { 
        switch (kind) { 
        case 0: { 
            BitMatrix bm = (BitMatrix) target;
            SessionCleanupTask myTask = new SessionCleanupTask(bm, enabled, 1);
            TaskQueue tq = (TaskQueue) bm.taskQueue; 
            DispatchRunnable fin = new DispatchRunnable(tq, myTask, 6); 
            tq.delegate.post(fin);
            break; 
        } 
        // Every nonzero kind lands here, so a target that is not a PlayerView fails the cast with
        // a ClassCastException.
        default: { 
             PlayerView playerView = (PlayerView) target;
             playerView.setCompletedReplayPresentationEnabled(enabled);
            break; 
        } 
    } 
}}
