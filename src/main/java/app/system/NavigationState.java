package app.system;

import app.capability.ChannelResult;
import app.player.ui.SelectionState;

/**
 * One published state of the web page's navigation queue: generation, last control sequence,
 * revision, loading and closed flags, the scroll bounds and the command receipts. Its JSON is
 * built once and kept in cachedJson.
 */
public final class NavigationState {
    public final long navigationGeneration;
    public final long lastControlSequence;
    public final long stateRevision;
    public final boolean loading;
    public final boolean closed;
    public final SelectionState scrollBounds;
    public final ChannelResult[] receipts;
    public volatile String cachedJson;

    public NavigationState(long navigationGeneration, long lastControlSequence, long stateRevision, boolean loading,
            boolean closed, SelectionState scrollBounds, ChannelResult[] receipts) {
        this.navigationGeneration = navigationGeneration;
        this.lastControlSequence = lastControlSequence;
        this.stateRevision = stateRevision;
        this.loading = loading;
        this.closed = closed;
        this.scrollBounds = scrollBounds;
        this.receipts = receipts;
    }
}
