/*
 * Identifies one operation by a validated operation id, an optional session id, a positive sender
 * generation and a time-to-live. The constructor throws IllegalArgumentException on bad input
 * instead of storing it, so every instance holds a trimmed id of 1 to 64 printable, non-space
 * ASCII characters. toKey joins the four parts into one string, and equals and hashCode compare
 * the same four fields.
 */
package app.cast;

public final class OperationKey {
    public final String operationId;
    public final String sessionId;
    public final long senderGeneration;
    public final long ttlMillis;

    public OperationKey(long generation, String operationId) {
        // This form has no session and a zero ttl, so isBound is false for it.
        this(operationId, "", generation, 0L);
    }

    public OperationKey(String operationId, String sessionId, long senderGeneration, long ttlMillis) {
        String normalized = operationId == null ? "" : operationId.trim();
        if (normalized.length() == 0 || normalized.length() > 64) {
            throw new IllegalArgumentException("OperationId must contain 1-64 characters.");
        }
        for (int index = 0; index < normalized.length(); index++) {
            char ch = normalized.charAt(index);
            // The range '!' to '~' excludes space and control characters, so an inner space such
            // as "op 1" is rejected even though outer spaces were trimmed.
            if (ch < '!' || ch > '~') {
                throw new IllegalArgumentException("OperationId must be printable ASCII.");
            }
        }
        if (senderGeneration <= 0L) {
            throw new IllegalArgumentException("SenderGeneration must be positive.");
        }
        this.operationId = normalized;
        this.sessionId = sessionId == null ? "" : sessionId.trim();
        if (this.sessionId.length() > 128) {
            throw new IllegalArgumentException("SessionId exceeds 128 characters.");
        }
        this.senderGeneration = senderGeneration;
        this.ttlMillis = Math.max(0L, ttlMillis);
    }

    public final boolean isBound() {
        return sessionId.length() > 0 && ttlMillis > 0L;
    }

    public final String toKey() {
        // Length prefixes keep ids that contain ':' unambiguous: id "a:b" with no session,
        // generation 3 and ttl 0 gives "3:a:b:0::3:0".
        return operationId.length() + ":" + operationId + ":" + sessionId.length() + ":" + sessionId + ":" + senderGeneration + ":" + ttlMillis;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OperationKey)) {
            return false;
        }
        OperationKey other = (OperationKey) obj;
        return senderGeneration == other.senderGeneration && ttlMillis == other.ttlMillis
                && operationId.equals(other.operationId) && sessionId.equals(other.sessionId);
    }

    @Override
    public final int hashCode() {
        int result = operationId.hashCode();
        result = 31 * result + sessionId.hashCode();
        // Each long is folded to an int by XOR of its high and low halves, which matches
        // Long.hashCode.
        result = 31 * result + (int)(senderGeneration ^ (senderGeneration >>> 32));
        result = 31 * result + (int)(ttlMillis ^ (ttlMillis >>> 32));
        return result;
    }
}
