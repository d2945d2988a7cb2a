package navigation;

/**
 * A request to move the image canvas: forward or back, or to a target image, with the sender's
 * identity, the fit mode and anchor to apply, and the canvas revision the sender last saw.
 */
public final class ImageNavigation {
    public final boolean forward;
    public final Object identity;
    public final Object targetId;
    public final int fitMode;
    public final int anchor;
    public final long expectedRevision;

    public ImageNavigation(boolean forward, String identity, String targetId, int fitMode, int anchor, long expectedRevision) {
        this.forward = forward;
        this.identity = identity == null ? "" : identity;
        this.targetId = targetId == null ? "" : targetId;
        this.fitMode = fitMode;
        this.anchor = anchor;
        this.expectedRevision = expectedRevision;
    }
}
