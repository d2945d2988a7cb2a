package cast.extension;

/** The canvas revision-exhaustion precondition violation. */
public final class RevisionExhaustedException extends IllegalStateException {
  /**
   * Thrown once revision reaches Long.MAX_VALUE, so the counter never wraps to negative.
   */
  public RevisionExhaustedException() {
    super("IMAGE_CANVAS_REVISION_EXHAUSTED");
  }
}
