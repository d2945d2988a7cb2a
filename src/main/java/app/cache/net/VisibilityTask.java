/*
 * Sets the discovery visibility of the requested cast service for an epoch, updates the owner's
 * session concurrency when the request is still the owner's runtime shell, and reports the outcome
 * to the callback. The result starts as a default state and is replaced by the service's answer,
 * or by a state with code 5 on a stale request or a failure.
 */
package app.cache.net;

import app.cast.CastReceiver;
import app.playback.PlaybackAdapter;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import app.discovery.ServiceDiscoveryState;

public final class VisibilityTask implements Runnable {
    public final ReceiverRuntime owner;
    public final int epoch;
    public final int mode;
    public final CastReceiver request;
    public final PlaybackAdapter callback;

    public VisibilityTask(ReceiverRuntime owner, int epoch, int mode, CastReceiver request, PlaybackAdapter callback) { this.owner = owner; this.epoch = epoch; this.mode = mode; this.request = request; this.callback = callback; }

    @Override
    public void run() {
        // This default result stands when there is no service or its state is 1 or 6, so no
        // visibility call is made.
        ServiceDiscoveryState result = new ServiceDiscoveryState(4, epoch, mode, 4);
        try {
            CastReceiver service = request;
            int state = service == null ? 1 : service.state().state;
            if (service != null && state != 1 && state != 6) {
                result = service.setDiscoveryVisibility(epoch);
            }
            if (result.isSuccess()) {
                synchronized (owner) {
                    // The owner may have switched shells while the call ran; a stale request is
                    // turned into result 5 and leaves the config unchanged.
                    if (request != owner.runtimeShell) {
                        result = new ServiceDiscoveryState(5, epoch, mode, 4);
                    } else {
                        SessionConfig updated = owner.config.copy();
                        // Epoch 0 is stored as concurrency 1; the config is replaced by a new copy
                        // rather than edited in place.
                        updated.concurrency = epoch == 0 ? 1 : epoch;
                        owner.config = new SessionConfig(updated);
                    }
                }
            }
            if (result.isSuccess()) {
                owner.applyServiceHealth(owner.currentService());
                synchronized (owner) { owner.notifyState("discovery-visibility-applied"); }
            }
        } catch (RuntimeException | Error exception) {
            owner.diagnosticsLog.warn("runtime", "discovery-visibility-failed",
                    "mode=" + ReceiverConstants.modeName(epoch) +
                            " error=" + ReceiverRuntime.describeError(exception));
            result = new ServiceDiscoveryState(5, epoch, mode, 4);
            if (exception instanceof Error) {
                throw (Error) exception;
            }
        } finally {
            // The callback is posted on every path, including when an Error is being rethrown.
            owner.postCallback(callback, result);
        }
    }
}
