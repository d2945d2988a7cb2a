package render;

import app.capability.CanvasState;

/**
 * What the canvas renderer reports for one apply: whether it applied, for which apply generation,
 * and the canvas id, layout and revision it shows.
 */
public final class ApplyResult {
    public final boolean applied;
    public final long generation;
    public final Object canvasId;
    public final Object layoutKey;
    public final long revision;

    public ApplyResult(boolean applied, long generation, Object canvasId, Object layoutKey, long revision) {
        this.applied = applied;
        this.generation = generation;
        this.canvasId = canvasId;
        this.layoutKey = layoutKey;
        this.revision = revision;
    }

    /** The renderer was not ready: nothing was applied for the canvas. */
    public static ApplyResult skipped(long generation, CanvasState canvas) {
        return new ApplyResult(false, generation, canvas.canvasId, canvas.layout, canvas.revision);
    }
}
