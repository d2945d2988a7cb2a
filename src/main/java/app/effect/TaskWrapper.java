package app.effect;

import app.player.ui.FrameProcessor;

/**
 * What the executor runs for a FrameProcessor task: ordinary tasks are skipped once the processor
 * is released, and a failure is reported through the processor (only the first one counts).
 */
public final class TaskWrapper implements Runnable {
    public final FrameProcessor owner;
    public final boolean release;
    public final FrameTask task;

    public TaskWrapper(FrameProcessor owner, boolean release, FrameTask task) {
        this.owner = owner;
        this.release = release;
        this.task = task;
    }

    @Override
    public void run() {
        if (!release) {
            synchronized (owner.lock) {
                if (owner.released) {
                    return;
                }
            }
        }
        try {
            task.run();
        } catch (Exception e) {
            owner.onError(e);
        }
    }
}
