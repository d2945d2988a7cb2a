/*
 * Immutable error description with a retry flag, a message and a canvas state.
 */
package app.capability;

public final class ErrorInfo {
    public final boolean retryable;
    public final String message;
    public final CanvasState state;

    /**
     * Builds a non-retryable error.
     */
    public static ErrorInfo of(String str, CanvasState canvasState) {
        return new ErrorInfo(false, str, canvasState, 0);
    }

    public ErrorInfo(boolean z, String str, CanvasState canvasState, int i) {
        this.retryable = z;
        this.message = str;
        // A null state becomes CanvasState.EMPTY, so state is never null.
        this.state = canvasState != null ? canvasState : CanvasState.EMPTY;
    }
}
