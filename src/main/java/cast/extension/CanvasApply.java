package cast.extension;

import java.util.concurrent.CountDownLatch;
import render.ApplyResult;

/**
 * One pending image-canvas apply of CastExtensionService.applyImageCanvas: the canvas it starts
 * from, the changed copy it asks the renderer to show, and the renderer's answer or failure.
 */
public final class CanvasApply {
    public final long generation;
    public final ImageGroup source;
    public final ImageGroup target;
    public final CountDownLatch completion = new CountDownLatch(1);
    public volatile ApplyResult result;
    public volatile String failure = "";

    public CanvasApply(long generation, ImageGroup source, ImageGroup target) {
        this.generation = generation;
        this.source = source;
        this.target = target;
    }

    /** The renderer's answer; the waiting apply wakes up. */
    public void complete(ApplyResult applied) {
        result = applied;
        completion.countDown();
    }

    /** The first failure reason is kept; the waiting apply wakes up. */
    public synchronized void fail(String reason) {
        if (failure.length() == 0) {
            failure = reason;
        }
        completion.countDown();
    }
}
