package app.legal;

/** One legal manifest request of ManifestFetcher: its source, who waits for it, and whether it was cancelled. */
public final class PendingCallback {
    public final ProductSource task;
    public ResultCallback listener;
    public final boolean cancellable;
    public volatile boolean cancelled;

    public PendingCallback(ProductSource task, ResultCallback listener, boolean cancellable) {
        this.task = task;
        this.listener = listener;
        this.cancellable = cancellable;
    }
}
