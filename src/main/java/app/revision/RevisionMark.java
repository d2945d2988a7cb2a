package app.revision;

/**
 * The last image canvas revision announced to cast-extension subscribers: the revision, the
 * canvas it belongs to, and whether the event for it has gone out.
 */
public final class RevisionMark {
    public final long revision;
    public final String canvasId;
    public final boolean sent;

    public RevisionMark(long revision, String canvasId, boolean sent) {
        this.revision = revision;
        this.canvasId = canvasId == null ? "" : canvasId;
        this.sent = sent;
    }
}
