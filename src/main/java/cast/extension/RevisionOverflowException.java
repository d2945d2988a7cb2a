package cast.extension;

/**
 * A canvas revision cannot grow any further; the action is answered with
 * IMAGE_CANVAS_REVISION_EXHAUSTED.
 */
public final class RevisionOverflowException extends RuntimeException {
    public RevisionOverflowException() {
        super("image canvas revision exhausted");
    }
}
