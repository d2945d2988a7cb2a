/*
 * Runs one legal-acceptance check for an UpdateRequest, either inline or through LegalManager,
 * using the started and finished flags so execute acts at most once. Inline, store.acceptLegal
 * decides admission, and the handshake from the callback then chooses between accepted and
 * blocked. The async path hands the work to LegalManager and leaves the task open until
 * runDeferred or cancel closes it. All methods are synchronized, and cancelled is also volatile
 * for reads outside the lock.
 */
package app.update;

import app.legal.Callback;
import app.legal.HandshakeRequest;
import app.task.ListenerAdapter;

public final class UpdateCheckTask {
    public final UpdateRequest request;
    public boolean started;
    public boolean finished;
    public volatile boolean cancelled;
    /** Set once the launch decision of this check has been delivered. */
    public boolean handled;

    public UpdateCheckTask(UpdateRequest request) {
        this.request = request;
    }

    public final synchronized void execute(LegalAcceptanceStore store, int versionCode, long nowMs,
                              Callback callback, Runnable onAccepted, Runnable onBlocked,
                              Runnable onFailed) {
        if (finished || started) {
            return;
        }
        if (request.async) {
            started = true;
            LegalManager.request(store, request, versionCode, nowMs, callback,
                    new ListenerAdapter(18, this),
                    new CallbackRunnable(this, onAccepted, 0),
                    new CallbackRunnable(this, onFailed, 1));
            return;
        }
        finished = true;
        boolean admitted = store.acceptLegal(request, versionCode, nowMs);
        // The handshake is stored on the callback as well as used here, and is created only after
        // acceptLegal has run.
        HandshakeRequest policy = callback.handshake = callback.createHandshake();
        if (!admitted) {
            onFailed.run();
        } else if (policy.isAccepted()) {
            onAccepted.run();
        } else {
            onBlocked.run();
        }
    }

    public final synchronized boolean isOpen() {
        return !finished;
    }

    public final synchronized void cancel() {
        if (finished) {
            return;
        }
        finished = true;
        cancelled = true;
        // Only a started async check notifies LegalManager; a synchronous check is already
        // finished, so cancel returned above.
        if (started && request.async) {
            LegalManager.markAccepted(request);
        }
    }

    public final synchronized void runDeferred(Runnable accepted) {
        if (finished || !started) {
            return;
        }
        // Clearing started while setting finished keeps later execute calls returning early;
        // runDeferred acts only after an async execute has started the task.
        started = false;
        finished = true;
        accepted.run();
    }

    public final synchronized void markHandled() {
        handled = true;
    }
}
