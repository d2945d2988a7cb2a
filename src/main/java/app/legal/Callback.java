package app.legal;

import app.cast.CodeSource;
import app.update.ContextHolder;
import app.update.LegalAcceptanceStore;

/**
 * The process-wide view of the legal consent state, read from the acceptance store: the last
 * state read (handshake) and the state an acceptance attempt is checking (request).
 */
public final class Callback implements CodeSource {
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

    /**
     * The consent status the runtime admits by: 1 unavailable, 2 consent required, 3 accepted,
     * 4 re-acceptance due (the last state read, read now when there is none).
     */
    @Override
    public int code() {
        HandshakeRequest current = handshake;
        if (current == null) {
            current = handshake = createHandshake();
        }
        return current.status;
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
