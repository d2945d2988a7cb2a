/*
 * Replaces the proxy's engine with a fresh WebPageSession and starts a load on it. The previous
 * engine is detached and released first. The new engine inherits the proxy's listener. The proxy's
 * position is set to the one carried by the task.
 */
package app.system;

import android.view.Surface;

import app.cache.net.MatchCondition;
import app.capability.PlaybackRequest;

public final class EngineSwapTask implements Runnable {
    public final WebPageProxyPlayer owner;
    public final MatchCondition state;
    public final long position;
    public final PlaybackRequest frameInfo;
    public final Surface surface;
    public final long timestamp;

    /**
     * The constructor's parameter order differs from the call site's. WebPageProxyPlayer passes
     * (version, resolvedStartPositionUs) as (position, timestamp), and run hands them back in the
     * caller's original order.
     */
    public EngineSwapTask(
            WebPageProxyPlayer owner,
            MatchCondition state,
            long position,
            PlaybackRequest frameInfo,
            Surface surface,
            long timestamp) {
        this.owner = owner;
        this.state = state;
        this.position = position;
        this.frameInfo = frameInfo;
        this.surface = surface;
        this.timestamp = timestamp;
    }

     @Override
    public final void run() {
         WebPageProxyPlayer proxy = this.owner;
        MatchCondition sourceState = this.state;
        long position = this.position;
        PlaybackRequest frameInfo = this.frameInfo;
        Surface surface = this.surface;
        long version = this.timestamp;
        // Once release has begun, or if the source state is no longer ready, no engine is built or
        // replaced.
        if (proxy.released || !sourceState.isReady()) return;
        WebPageSession previous = proxy.engine;
        // The field is cleared before the old engine is released, so nothing reached from that
        // release can find and reuse it.
        proxy.engine = null;
        if (previous != null) previous.setReleaseCallback(null);
        ModuleHolder moduleHolder = proxy.moduleHolder;
        WebPageSession next = new WebPageSession(moduleHolder.module);
        next.listener = proxy.listener;
        proxy.engine = next;
        proxy.position = position;
        next.loadMediaWithAnalytics(frameInfo, surface, version, position, sourceState);
     }
}
