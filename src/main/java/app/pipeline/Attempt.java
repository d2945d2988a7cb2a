package app.pipeline;

import app.castplayer.FramePayload;
import app.effect.FrameTask;

/** One submitted frame; run on the processing thread, it hands itself back to its consumer. */
public final class Attempt implements FrameTask {
    public final Action consumer;
    public final FramePayload frame;

    public Attempt(Action consumer, FramePayload frame) {
        this.consumer = consumer;
        this.frame = frame;
    }

    @Override
    public void run() {
        consumer.onAttempt(this);
    }
}
