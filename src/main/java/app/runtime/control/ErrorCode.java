/*
 * Immutable error value that pairs a trimmed domain and code, which must be both empty or both
 * present, with a message and a retry flag; equality and hashing use all four fields.
 */
package app.runtime.control;

import java.util.Objects;

public final class ErrorCode {
    public static final ErrorCode EMPTY = new ErrorCode("", "", "", false);

    public final String authority;
    public final String reason;
    public final String debugMessage;
    public final boolean retryable;

    public ErrorCode(String domain, String code, String message, boolean retryable) {
        authority = domain.trim();
        // A null code becomes empty before trimming. For example, domain " net " with a null code
        // throws, because only the code side ends up empty.
        reason = (code == null ? "" : code).trim();
        this.debugMessage = message == null ? "" : message;
        this.retryable = retryable;
        if (authority.isEmpty() != reason.isEmpty()) {
            throw new IllegalArgumentException("error domain and code must be present together");
        }
    }

    @Override
    public final boolean equals(Object value) {
        if (this == value)
            return true;
        if (!(value instanceof ErrorCode))
            return false;
        ErrorCode other = (ErrorCode) value;
        return retryable == other.retryable && authority.equals(other.authority) && reason.equals(other.reason)
                && debugMessage.equals(other.debugMessage);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(authority, reason, debugMessage, retryable);
    }
}
