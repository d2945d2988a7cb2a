package app.player.ui;

/**
 * GL-thread work for the enhanced video view, tagged with the media generation it was queued for
 * (SrGlRenderer.pendingGeneration). Kind 0 runs when the enhanced layer takes over: for the
 * current generation the frame counters restart, so the starvation check counts only frames
 * drawn on the enhanced path. Work queued for older media does nothing.
 */
public final class GlFrameTask implements Runnable {
    public final SuperResolutionView view;
    public final long generation;
    public final int kind;

    public GlFrameTask(SuperResolutionView view, long generation, int kind) {
        this.view = view;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0 && view.renderFlow.pendingGeneration == generation) {
            view.resetFrame();
        }
    }
}
