package app.render;

import java.util.Objects;

/** A frame-processor task on one stage: kind 0 flushes it, kind 1 ends its current input stream. */
public final class FrameTask implements app.effect.FrameTask {

    public final FrameSource source;

    public final int kind;

    public FrameTask(FrameSource source, int kind) {
        this.source = Objects.requireNonNull(source);
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            source.flush();
        } else {
            source.signalEndOfCurrentInputStream();
        }
    }
}
