/*
 * A web view that, after each scroll change, builds the session's scroll state and stores it in
 * the navigation queue. It publishes the queue state only when some field differs from the stored
 * one. The queue's monitor guards the stored bounds against the page callbacks that also update
 * them, and a closed queue is left untouched.
 */
package app.system;

import app.player.ui.SelectionState;

import android.app.Activity;
import android.webkit.WebView;

public final class ScrollAwareWebView extends WebView {
    public final WebPageSession owner;

    public ScrollAwareWebView(WebPageSession owner, Activity activity) {
        super(activity);
        this.owner = owner;
    }

    @Override
    public final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.owner.pendingTask != null) {
            NavigationQueue queue = this.owner.pendingTask;
            // The state is computed before locking, so only the compare-and-store step is held
            // under the queue's lock.
            SelectionState state = WebPageSession.scrollState(this.owner);
            synchronized (queue) {
                if (!queue.closed) {
                    SelectionState previous = queue.scrollBounds;
                    queue.scrollBounds = state;
                    // Publish only when the reported scroll state actually changed.
                    if (previous.mode != state.mode || previous.index != state.index
                            || previous.optionA != state.optionA || previous.optionB != state.optionB
                            || previous.unused != state.unused || previous.hasExtra != state.hasExtra
                            || previous.compact != state.compact) {
                        queue.publishState();
                    }
                }
            }
        }
    }
}
