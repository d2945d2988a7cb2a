/*
 * Handles the outcome of a consent check for one request id and session generation. A result that
 * belongs to an older generation is dropped. Any other result is checked against the locally
 * stored acceptance, and then the coordinator either records it and subscribes a
 * PlayerBundleFactory, or subscribes a DeferredAction, through its dispatcher with the captured
 * ProductSource.
 */
package app.update;

import app.castplayer.NetworkMonitor;
import app.legal.ProductSource;
import app.legal.ResultCallback;
import playback.events.PlayerBundleFactory;

public final class ConsentResultCallback implements ResultCallback {
    public final Coordinator controller;
    public final long version;
    public final String requestId;
    public final ConsentSession state;
    public final ProductSource scheduler;

    public ConsentResultCallback(Coordinator controller, long version, String requestId, ConsentSession state, ProductSource scheduler) {
        this.controller = controller;
        this.version = version;
        this.requestId = requestId;
        this.state = state;
        this.scheduler = scheduler;
    }

    @Override
    public void onResult(NetworkMonitor result) {
        Coordinator controller = this.controller;      long version = this.version;
        String requestId = this.requestId;
        ConsentSession state = this.state;
        ProductSource scheduler = this.scheduler;
        synchronized (controller) {
            ConsentSession currentSession = controller.session;
            // The generation is compared under the coordinator's lock, so a result for a session
            // replaced since the request began is discarded.
            if (currentSession.generation != version) {
                return;
            }
        }

        boolean accepted;
        try {
            accepted = result.state == 1 && result.second != null
                    && new LegalAcceptanceStore(controller.context).matchesAcceptance((NetworkMonitor) result.second);
        } catch (RuntimeException error) {
            controller.recordResult(requestId, version, state, null);
            return;
        }

        if (accepted) {
            controller.recordResult(requestId, version, state, result);
            controller.dispatcher.subscribe(scheduler, new PlayerBundleFactory(21), false);
            return;
        }

        // Reached when the result is not accepted, which includes any state other than 1. Nothing
        // is recorded here; a DeferredAction carrying the same version, request id and session is
        // subscribed instead.
        controller.dispatcher.subscribe(scheduler, new DeferredAction(0, version, controller, requestId, state), false);
    }
}
