/*
 * Immutable outcome of an operation, with shared NOT_FOUND and NONE instances. The constructor
 * clamps timestamp to at least 0, turns null strings into empty ones and stores code 0 as 1.
 * withReason and finish return copies that differ only in code 9 and the reason.
 */
package app.cast;

public final class OperationResult {
    public static final OperationResult NOT_FOUND = new OperationResult(
            null, 0L, "", 8, "operationNotFound", "", false
    );
    /** No recorded result, e.g. for a request of an older runtime generation. */
    public static final OperationResult NONE = new OperationResult(
            null, 0L, "", 0, "", "", false
    );

    public final OperationKey key;
    public final long timestamp;
    public final String message;
    public final int code;
    public final String reasonCode;
    public final String detail;
    public final boolean retryable;

    public OperationResult(OperationKey key, long timestamp, String message, int code,
                           String reasonCode, String detail, boolean retryable) {
        this.key = key;
        this.timestamp = Math.max(0L, timestamp);
        this.message = message == null ? "" : message;
        // Because of this mapping, NONE carries code 1 even though it is built with 0.
        this.code = code == 0 ? 1 : code;
        this.reasonCode = reasonCode == null ? "" : reasonCode;
        this.detail = detail == null ? "" : detail;
        this.retryable = retryable;
    }

    public final OperationResult withReason(String reason) {
        // A result already at code 8, 9 or 10 is returned unchanged, so NOT_FOUND.withReason gives
        // back NOT_FOUND itself.
        return (code == 8 || code == 10 || code == 9) ? this :
                new OperationResult(key, timestamp, message, 9, reason, detail, retryable);
    }

    /**
     * A copy finished with code 9 and the given reason, whatever the current code.
     */
    public final OperationResult finish(String reason) {
        return new OperationResult(key, timestamp, message, 9, reason, detail, retryable);
    }
}
