package app.runtime.control;

/**
 * Identity of one runtime request: the receiver generation and sequence it was sent under, its
 * message id, the capability it addresses, its operation id and the BusinessSession it acts on.
 */
public final class RequestContext {
    public final long receiverGeneration;
    public final long sequence;
    public final String messageId;
    public final String capabilityId;
    public final String operationId;
    public final String businessSessionId;

    public RequestContext(long receiverGeneration, long sequence, String messageId, String capabilityId,
            String operationId, String businessSessionId) {
        this.receiverGeneration = receiverGeneration;
        this.sequence = sequence;
        this.messageId = requireNonEmpty(messageId, "messageId");
        this.capabilityId = requireNonEmpty(capabilityId, "capabilityId");
        this.operationId = requireNonEmpty(operationId, "operationId");
        this.businessSessionId = requireNonEmpty(businessSessionId, "businessSessionId");
    }

    /** Returns the trimmed value, or throws when it is null or blank. */
    public static String requireNonEmpty(String value, String name) {
        if (value == null || value.trim().length() == 0) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
        return value.trim();
    }
}
