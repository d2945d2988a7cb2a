/*
 * One session entry with a random UUID token and an expiry 30 seconds after the supplied
 * nowMillis. A destructive entry starts with status confirmationRequired, and any other starts as
 * ready. Only status and pendingAction can change later.
 */
package app.cast;

import java.util.UUID;

public final class SessionRecord {
    public final String sessionKey;
    public final String name;
    public final String token;
    public final long ownerRevision;
    public final long expiresAtMillis;
    public String status;
    public String pendingAction;
    public final String kind;
    public final String label;

    public SessionRecord(String sessionKey, String name, long ownerRevision, boolean destructive, String kind, String label, long nowMillis) {
        this.sessionKey = sessionKey;
        this.name = name;
        this.token = UUID.randomUUID().toString();
        this.ownerRevision = ownerRevision;
        // The expiry is relative to the caller's clock value; for example, nowMillis 1000 gives
        // 31000.
        this.expiresAtMillis = nowMillis + 30000L;
        this.status = destructive ? "confirmationRequired" : "ready";
        this.kind = kind;
        this.label = label;
    }
}
