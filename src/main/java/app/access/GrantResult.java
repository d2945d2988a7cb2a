/*
 * Holds the outcome of a grant attempt in final fields. EMPTY is a shared ungranted value, while
 * forSession builds a granted result and rejects a null or empty session id.
 */
package app.access;

/** Referenced business Session after an authority decision, or empty when nothing was granted. */
public final class GrantResult {
    public static final GrantResult EMPTY = new GrantResult(false, "");

    public final boolean granted;
    public final String businessSessionId;

    public GrantResult(boolean granted, String businessSessionId) {
        this.granted = granted;
        this.businessSessionId = businessSessionId;
    }

    /**
     * Any result built here is granted and carries a non-empty session id.
     */
    public static GrantResult forSession(String businessSessionId) {
        if (businessSessionId == null || businessSessionId.length() == 0) {
            throw new IllegalArgumentException("businessSessionId must not be empty");
        }
        return new GrantResult(true, businessSessionId);
    }
}
