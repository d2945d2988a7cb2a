package fenribex;

import app.capability.CanvasState;

/**
 * The answer to one commit or page request, kept by operation id so a retry gets the same answer.
 */
public final class CommitResult {
    public final boolean accepted;
    public final String reason;
    public final CanvasState canvasState;

    public CommitResult(boolean accepted, String reason, CanvasState canvasState) {
        this.accepted = accepted;
        this.reason = reason;
        this.canvasState = canvasState;
    }
}
