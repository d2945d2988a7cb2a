/*
 * Immutable record of one cast request, covering identity, state, sender, session, consent and
 * conflict data. The full constructor puts empty strings in place of most nulls and FAILED in
 * place of a null state. isTerminal splits the RequestState values into final ones and ongoing
 * ones.
 */
package app.cast;

public final class RequestRecord {
    public final String requestId;
    public final RequestState state;
    public final String sender;
    public final String sessionId;
    public final boolean consentGiven;
    public final String reason;
    public final long conflictRevision;
    public final String hint;
    public final String extra;
    public final long expiresAtMillis;

    /**
     * No consent, empty reason and hint, zero revision and expiry.
     */
    public RequestRecord(String requestId, RequestState state, String sender, String sessionId) {
        this(requestId, state, sender, sessionId, false, "", 0L, "", "", 0L);
    }

    public RequestRecord(String requestId, RequestState state, String sender, String sessionId,
                         boolean consentGiven, String reason, long conflictRevision, String hint,
                         String extra, long expiresAtMillis) {
        this.requestId = requestId == null ? "" : requestId;
        // A null state becomes FAILED, so such a record counts as terminal.
        this.state = state == null ? RequestState.FAILED : state;
        // sender and hint are stored unchanged and may be null.
        this.sender = sender;
        this.sessionId = sessionId == null ? "" : sessionId;
        this.consentGiven = consentGiven;
        this.reason = reason == null ? "" : reason;
        // A negative revision or expiry is clamped to 0.
        this.conflictRevision = Math.max(0L, conflictRevision);
        this.hint = hint;
        this.extra = extra == null ? "" : extra;
        this.expiresAtMillis = Math.max(0L, expiresAtMillis);
    }

    public RequestState getState() {
        return state;
    }

    public boolean isTerminal() {
        // Ten of the seventeen states are final. The other seven, ACCEPTED_PREPARING_UI, the three
        // WAITING states, PREPARING_UI, READY_TO_RECEIVE and ACTIVE, return false.
        return state == RequestState.FAILED || state == RequestState.CANCELLED
                || state == RequestState.EXPIRED || state == RequestState.STOPPED
                || state == RequestState.ENDED || state == RequestState.PREEMPTED
                || state == RequestState.REJECTED_NOT_READY || state == RequestState.REJECTED_UNSUPPORTED_MEDIA
                || state == RequestState.REJECTED_BUSY
                || state == RequestState.UNKNOWN_REQUEST;
    }
}
