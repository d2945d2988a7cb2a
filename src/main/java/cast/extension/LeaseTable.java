/*
 * Keeps up to eight leases in insertion order, each with an expiry: ten minutes after acquire,
 * Long.MAX_VALUE while pinned, and two minutes of grace after release. Changes made by pin,
 * acquire, clear and the release methods are published as a fresh unmodifiable copy of key to
 * expiry. isAllowed reads that copy without locking and rechecks the expiry, because removals made
 * by evictExpired alone are not republished. evictExpired prunes expired unpinned entries lazily
 * at the start of pin, acquire, markReleased and markAllReleased.
 */
package cast.extension;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Bounded lease registry; readers use the immutable snapshot of key to expiry. */
public final class LeaseTable implements LeasePolicy {
    public final LinkedHashMap leases = new LinkedHashMap();
    public volatile Map snapshot = Collections.emptyMap();
    public final long ttlMillis;
    public final long graceMillis;
    public final int maxEntries;
    public final ControlService clock;

    public LeaseTable() {
        ControlService clock = new ControlService(4);
        this.ttlMillis = 600000L; this.graceMillis = 120000L; this.maxEntries = 8; this.clock = clock;
    }

    @Override
    public final boolean isAllowed(String key) {
        String k = key == null ? "" : key.trim();
        if (k.length() == 0) return false;
        Long lease = (Long) snapshot.get(k);
        if (lease == null) return false;
        long expiry = lease.longValue();
        // Long.MAX_VALUE marks a pinned lease, which never expires here.
        return expiry == Long.MAX_VALUE || expiry > System.currentTimeMillis();
    }

    public final synchronized boolean pin(String key) {
        String k = key.trim();
        evictExpired();
        // evictExpired runs first, so an expired unpinned lease is already gone and cannot be
        // pinned; pinning never creates a lease.
        LeaseRecord r = (LeaseRecord) leases.get(k);
        if (r == null) return false;
        r.status = 2; r.expiresAt = Long.MAX_VALUE;
        publishSnapshot();
        return true;
    }

    /** Returns 1 when created, 2 when renewed, 3 when already pinned, 4 when no slot is free. */
    public final synchronized int acquire(String key) {
        String k = key.trim();
        // A blank key is reported as 4, the same as no free slot.
        if (k.length() == 0) return 4;
        evictExpired();
        LeaseRecord r = (LeaseRecord) leases.get(k);
        if (r != null) {
            // Pinned entries are neither renewed nor unpinned by acquire.
            if (r.status == 2) return 3;
            // Renewal returns a grace entry to alive and restarts the full ttl without moving its
            // position in the map.
            r.status = 1; r.expiresAt = System.currentTimeMillis() + ttlMillis;
            publishSnapshot();
            return 2;
        }
        if (leases.size() >= maxEntries) {
            // Evicts the oldest entry that is not pinned.
            boolean evicted = false;
            for (Iterator it = leases.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                if (((LeaseRecord) e.getValue()).status != 2) { it.remove(); evicted = true; break; }
            }
            if (!evicted) return 4;
        }
        leases.remove(k);
        leases.put(k, new LeaseRecord(System.currentTimeMillis() + ttlMillis));
        publishSnapshot();

        return 1;
    }

    @Override
    public final synchronized void clear() {
        leases.clear(); publishSnapshot();
    }

    public final synchronized boolean canAcquire(String key) {
        String k = key.trim();
        if (k.length() == 0) return false;
        long now = System.currentTimeMillis();
        LeaseRecord existing = (LeaseRecord) leases.get(k);
        // An existing live or pinned key can always be acquired, because acquire would renew it or
        // return 3.
        if (existing != null && (existing.status == 2 || existing.expiresAt > now)) return true;
        int alive = 0;
        int evictable = 0;
        for (Iterator it = leases.values().iterator(); it.hasNext(); ) {
            LeaseRecord r = (LeaseRecord) it.next();
            // Expired entries are not counted, matching what evictExpired would remove before
            // acquire checks the size.
            if (!(r != null && (r.status == 2 || r.expiresAt > now))) continue;
            alive++;
            if (r.status != 2) evictable++;
        }
        // Example: eight live entries that are all pinned give false; seven live entries, or eight
        // with one unpinned, give true.
        return alive < maxEntries || evictable > 0;
    }

    public final synchronized void markReleased(String key) {
        String k = key.trim();
        evictExpired();
        LeaseRecord r = (LeaseRecord) leases.get(k);
        // Only pinned leases enter grace; alive leases keep their ttl.
        if (r != null && r.status == 2) { r.status = 3; r.expiresAt = System.currentTimeMillis() + graceMillis; publishSnapshot(); }
    }

    public final synchronized void markAllReleased() {
        evictExpired();
        // All released leases share one expiry, computed once.
        long expiry = System.currentTimeMillis() + graceMillis;
        boolean changed = false;
        for (Iterator it = leases.values().iterator(); it.hasNext(); ) {
            LeaseRecord r = (LeaseRecord) it.next();
            if (r.status == 2) { r.status = 3; r.expiresAt = expiry; changed = true; }
        }
        if (changed) publishSnapshot();
    }

    /** Removes expired entries that are not pinned. */
    public final void evictExpired() {
        // Not synchronized itself; every caller in this class already holds the monitor.
        long now = System.currentTimeMillis();
        for (Iterator it = leases.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            LeaseRecord r = (LeaseRecord) e.getValue();
            if (r.status != 2 && r.expiresAt <= now) it.remove();
        }
    }

    public final void publishSnapshot() {
        // LinkedHashMap keeps the snapshot in the same order as the leases.
        LinkedHashMap copy = new LinkedHashMap();
        for (Iterator it = leases.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            copy.put((String) e.getKey(), Long.valueOf(((LeaseRecord) e.getValue()).expiresAt));
        }
        snapshot = Collections.unmodifiableMap(copy);
    }

}
