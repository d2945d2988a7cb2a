package app.cache.net;

import app.cast.SessionRecord;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Kind 1: an analytics parameter map built entry by entry (put takes the value first, then the
 * key). Kind 2: the screen-admission gate behind the TV's QR pairing: issue hands out a proof
 * (admission id, token, binding) for 30 s, admit confirms one that replaces a live projection,
 * consume spends it once when the projection starts and cancel withdraws it. In kind 2 the map
 * holds the records by admission id.
 */
public final class ParamsBuilder {
    public final int kind;
    public final LinkedHashMap entries;

    public ParamsBuilder(int kind) {
        this.kind = kind;
        this.entries = new LinkedHashMap();
    }

    public ParamsBuilder put(Object value, String key) {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("parameter key must not be empty");
        }
        entries.put(key, value);
        return this;
    }

    public Map build() {
        return new LinkedHashMap(entries);
    }

    /** The error an admission step fails with; the message goes back to the sender as is. */
    public static IllegalArgumentException failure(String code) {
        return new IllegalArgumentException("SCREEN_ADMISSION_" + code);
    }

    /**
     * A new proof for the given binding. With a live projection (active) it must be confirmed
     * before it can be consumed; it records the owner revision it was issued under.
     */
    public synchronized SessionRecord issue(String admissionId, String binding, long revision, boolean active,
            String activeMediaKind, String activeSenderName, long nowMillis) {
        dropExpired(nowMillis);
        String id = admissionId == null || admissionId.length() == 0 ? UUID.randomUUID().toString() : admissionId;
        SessionRecord record = new SessionRecord(id, binding == null ? "" : binding, revision, active,
                activeMediaKind, activeSenderName, nowMillis);
        entries.put(id, record);
        return record;
    }

    /** The user confirmed the replacement of the live projection. */
    public synchronized SessionRecord admit(long revision, long nowMillis, String admissionId, String token, String binding) {
        SessionRecord record = find(nowMillis, admissionId, token, binding);
        if (record.ownerRevision != revision) {
            throw failure("OWNER_CHANGED");
        }
        if ("confirmationRequired".equals(record.status)) {
            record.status = "ready";
        }
        return record;
    }

    /**
     * Spends the proof for a starting projection. False when it was already consumed or the
     * owner changed since it was issued; an unknown, expired, unconfirmed or cancelled proof fails.
     */
    public synchronized boolean consume(long revision, long nowMillis, String admissionId, String token, String binding,
            String appId) {
        SessionRecord record = find(nowMillis, admissionId, token, binding);
        if ("consumed".equals(record.status) || record.ownerRevision != revision) {
            return false;
        }
        if ("confirmationRequired".equals(record.status)) {
            throw failure("CONFIRMATION_REQUIRED");
        }
        if (!"ready".equals(record.status)) {
            throw failure("CANCELLED");
        }
        record.status = "consumed";
        record.pendingAction = appId;
        return true;
    }

    /** Withdraws a proof that has not been consumed; a consumed one is returned as it is. */
    public synchronized SessionRecord cancel(long nowMillis, String admissionId, String token, String binding) {
        SessionRecord record = find(nowMillis, admissionId, token, binding);
        if (!"consumed".equals(record.status)) {
            record.status = "cancelled";
        }
        return record;
    }

    public SessionRecord find(long nowMillis, String admissionId, String token, String binding) {
        dropExpired(nowMillis);
        SessionRecord record = admissionId == null ? null : (SessionRecord) entries.get(admissionId);
        if (record == null) {
            throw failure("EXPIRED_OR_UNKNOWN");
        }
        if (!record.token.equals(token) || !record.name.equals(binding == null ? "" : binding)) {
            throw failure("INVALID");
        }
        return record;
    }

    public void dropExpired(long nowMillis) {
        Iterator iterator = entries.values().iterator();
        while (iterator.hasNext()) {
            if (((SessionRecord) iterator.next()).expiresAtMillis < nowMillis) {
                iterator.remove();
            }
        }
    }
}
