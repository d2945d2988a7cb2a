package app.effect;

import app.player.ui.FrameProcessor;

import java.util.ArrayDeque;

/** Runs the oldest task enqueued on the processor, if any is still queued. */
public final class QueueDrainTask implements FrameTask {
    public final FrameProcessor owner;

    public QueueDrainTask(FrameProcessor owner) {
        this.owner = owner;
    }

    @Override
    public void run() throws Exception {
        FrameTask next;
        synchronized (owner.lock) {
            next = (FrameTask) ((ArrayDeque) owner.pending).poll();
        }
        if (next != null) {
            next.run();
        }
    }
}
