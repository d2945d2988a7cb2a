package app.legal;

import app.update.ContextHolder;
import app.update.LegalAcceptanceStore;

/**
 * The process-wide view of the legal consent state, read from the acceptance store: the last
 * state read (handshake) and the state an acceptance attempt is checking (request).
 */
public final class Callback {
    public final ContextHolder owner;
    public volatile HandshakeRequest handshake;
    public volatile HandshakeRequest request;

    public Callback(ContextHolder owner) {
        this.owner = owner;
    }

    public HandshakeRequest createHandshake() {
        return new LegalAcceptanceStore(owner.context).currentLegalState();
    }

    public HandshakeRequest createRequest() {
        return createHandshake();
    }

    /** Reads the state again. */
    public void reload() {
        handshake = createHandshake();
    }

    public void refresh() {
        reload();
    }

    /** The attempt is over: its state is dropped. */
    public void release() {
        request = null;
    }

    /** The locale changed: both states are read again when next needed. */
    public void flushCaches() {
        handshake = null;
        request = null;
    }
}
