/*
 * Records the identity of one media apply operation: the session, operation and receiver
 * generation from the request header, plus the presentation id, revision and payload fingerprint
 * from the parsed payload. It also precomputes the two map keys the controller files it under, so
 * later lookups and removals use the same strings.
 */
package app.media;

import app.access.SessionInfo;
import app.runtime.control.RequestContext;

public final class MediaBinding {
    /**
     * Kept whole because the controller rebuilds cancel commands from it and re-runs its session
     * check when evicting stale bindings.
     */
    public final RequestContext header;
    public final String sessionId;
    public final String operationId;
    public final long generation;
    public final String presentationId;
    public final long presentationRevision;
    public final String payloadFingerprint;
    /**
     * Key in the controller's per-operation map, built from the session id and the operation id.
     */
    public final String operationKey;
    /**
     * Key in the controller's per-presentation map, built from the session id and the receiver
     * generation, so one session generation has one owning binding.
     */
    public final String generationKey;
    /** Set once the delegate has accepted the apply command. */
    public boolean accepted;
    /** Set once a settled render status has been relayed for this binding. */
    public boolean rendered;

    public MediaBinding(RequestContext header, String presentationId, long presentationRevision, String payloadFingerprint) {
        this.header = header;
        sessionId = header.businessSessionId;
        operationId = header.operationId;
        generation = header.receiverGeneration;
        this.presentationId = presentationId;
        this.presentationRevision = presentationRevision;
        this.payloadFingerprint = payloadFingerprint;
        operationKey = MediaController.operationKey(sessionId, operationId);
        generationKey = MediaController.generationKey(generation, sessionId);
    }

    /**
     * True only when every identity field agrees; the SessionInfo carries the presentation id in
     * sessionId, the revision in generation and the fingerprint in startedAt, the same mapping the
     * controller uses when it builds a binding.
     */
    public boolean matches(RequestContext header, SessionInfo info) {
        return sessionId.equals(header.businessSessionId)
                && operationId.equals(header.operationId)
                && generation == header.receiverGeneration
                && presentationId.equals(info.sessionId)
                && presentationRevision == info.generation
                && payloadFingerprint.equals(info.startedAt);
    }
}
