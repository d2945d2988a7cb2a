/*
 * Holds a session id, generation and start time in final fields, built through one of two
 * constructors, only one of which can validate.
 */
package app.access;

import receiver.support.ReceiverSupport;

/** Session identity with its generation and start time. */
public final class SessionInfo {
    public final String sessionId;
    public final long generation;
    public final String startedAt;

    /**
     * Variant 2 requires a non-empty sessionId and startedAt through ReceiverSupport before
     * storing them; every other variant stores the values as given.
     */
    public SessionInfo(String sessionId, String startedAt, long generation, int variant) {
        switch (variant) {
            case 2:
                // This variant validates its values before storing them.
                ReceiverSupport.requireNonEmpty(sessionId, "session.sessionId");
                this.sessionId = sessionId;
                ReceiverSupport.requireNonEmpty(startedAt, "session.startedAt");
                this.startedAt = startedAt;
                this.generation = generation;
                return;
            default:
                this.sessionId = sessionId;
                this.startedAt = startedAt;
                this.generation = generation;
                return;
        }
    }

    /**
     * Stores its arguments without validation; generation is the first parameter here, unlike the
     * other constructor.
     */
    public SessionInfo(long generation, String sessionId, String startedAt) {
        this.sessionId = sessionId;
        this.generation = generation;
        this.startedAt = startedAt;
    }
}
