package app.cache.net;

/**
 * Handle given to the transport registry when a transport is attached; reads the
 * controller's fields under its lock.
 *
 * <p>{@link #nextSequence} hands out the next report sequence number; {@link #currentTerm}
 * returns the current session state's received time, or 0 without a state.
 */
public final class SessionHandle2 {
    public final SessionController controller;

    public SessionHandle2(SessionController controller) {
        this.controller = controller;
    }

    public long nextSequence() {
        SessionController c = controller;
        synchronized (c.lock) {
            // Shares the controller's counter under its lock, so registry frames and status
            // reports do not reuse a sequence number.
            return c.nextSeq++;
        }
    }

    public long currentTerm() {
        SessionController c = controller;
        synchronized (c.lock) {
            // 0 right after a new invite, until a state is applied.
            return c.sessionState == null ? 0L : c.sessionState.receivedMs;
        }
    }
}
