/*
 * Gates discovery keys by lease whenever state is not 1. isAllowed and isLeased consult the
 * LeaseTable, onUpnpAction pins or releases leases according to the UPnP action name, and
 * requestLease checks and claims a ticket in the TicketStore before acquiring a lease. Keys pass
 * through scopedKey, using hostScope and scopeTag, before they reach either store. bumpEpoch and
 * bumpModeEpoch drop all leases and rotate the active ticket, and buildResponse hands out the
 * current ticket for directed responses. Lease outcomes are returned as AdaptiveCodecFactory
 * values whose mode holds an outcome code.
 */
package cast.extension;

import app.cast.CastLog;
import app.cast.dispatch.CanvasState;
import com.pelvilia.receiver.player.exolegacy.PublishDescriptor;

import java.util.Collection;

public final class AudioWatchdog implements LeasePolicy {
    public LifecycleListener listener;
    public long epoch = 1L;
    public long modeEpoch = 1L;
    public String hostScope = "";
    public String scopeTag = "";
    public volatile int state;
    public final LeaseTable leaseTable; public final TicketStore counter; public final CastLog reporter;

    public AudioWatchdog(int state, CastLog reporter) {
        // Zero is treated as state 1, the state in which no leases are enforced.
        if (state == 0) state = 1;
        this.leaseTable = new LeaseTable(); this.counter = new TicketStore();
        this.state = state;
        // A null reporter is replaced, so the debug calls below never receive null.
        this.reporter = reporter != null ? reporter : new CastLog(false);
    }

    public final boolean isActive() { return state != 1; }

    /**
     * Not synchronized; it reads only the lease table's volatile snapshot. The key is scoped with
     * an empty external key, so when a host scope is set it always resolves to the prefixed form.
     */
    @Override
    public final boolean isAllowed(String key) {
        if (isActive()) {
            String leaseKey = scopedKey(key, "");
            if (!leaseTable.isAllowed(leaseKey)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike isAllowed, the external key takes part in scoping. An external key that names another
     * scope yields an empty scoped key, which the lease table never allows.
     */
    public final synchronized boolean isLeased(String key, String externalKey) {
        return !isActive() || leaseTable.isAllowed(scopedKey(key, externalKey));
    }

    /** Pins the lease on SetAVTransportURI/Play and starts its grace period on Stop. */
    public final synchronized void onUpnpAction(String key, String externalKey, String targetUrl, boolean receiverBinding) {
        // Receiver-bound actions and the inactive state leave leases untouched.
        if (receiverBinding || !isActive()) return;
        String leaseKey = scopedKey(trimOrEmpty(key), externalKey);
        if (leaseKey.length() == 0) return;
        // The action name is taken from this string: quotes are stripped and everything up to a
        // '#' is dropped, so "\"service#Play\"" yields Play.
        String act = targetUrl == null ? "" : targetUrl.replace("\"", "").trim();
        int h = act.indexOf('#'); if (h >= 0) act = act.substring(h + 1);

        if ("SetAVTransportURI".equals(act) || "Play".equals(act)) {
            // pin succeeds only for an existing lease, so Play without an earlier requestLease
            // creates nothing. The log records a hex hash of the trimmed source rather than the
            // key itself.
            if (leaseTable.pin(leaseKey)) reporter.debug("directed-discovery", "lease-active", "source=" + Integer.toHexString(trimOrEmpty(key).hashCode()));
        } else if ("Stop".equals(act)) {
            // markReleased changes only pinned leases, but the grace message is logged either way.
            leaseTable.markReleased(leaseKey);
            reporter.debug("directed-discovery", "lease-grace", "source=" + Integer.toHexString(trimOrEmpty(key).hashCode()));
        }
    }

    @Override
    public final synchronized void clear() { leaseTable.clear(); counter.clear(); }

    public final AdaptiveCodecFactory requestLease(String opaqueToken, String source, String externalKey) {
        String key = trimOrEmpty(source);
        // Outcome codes on this path: 2 when inactive, 7 for an empty source or scoped key, and 8
        // when the table has no room. Other codes come from mapped ticket results.
        if (!isActive()) return denyLeaseResult(2);
        String leaseKey = scopedKey(key, externalKey);
        if (key.length() == 0 || leaseKey.length() == 0) return denyLeaseResult(7);

        // Ticket validation runs under the counter's monitor, the same lock bumpEpoch and
        // bumpModeEpoch hold while rotating tickets.
        int ticketDecision; synchronized (counter) {
            char[] chars = TicketStore.HEX_LOWER;
            ticketDecision = counter.validateTicket(opaqueToken, leaseKey.trim());
        }
        // A ticket result of 5 short-circuits. A live or pinned lease gives mode 1 with the flag
        // set; otherwise the request is denied with 5.
        if (ticketDecision == 5) return leaseTable.isAllowed(leaseKey) ? new AdaptiveCodecFactory(1, true) : denyLeaseResult(5);
        // Only result 1 can reach the lease steps here, because 5 was handled above. For example,
        // a result of 3 is denied as 4.
        int mapped = mapDenyReason(ticketDecision);
        if (mapped != 1) return denyLeaseResult(mapped);

        // Capacity is checked before claim, so a full table is reported as 8 without calling
        // claim.
        if (!leaseTable.canAcquire(leaseKey)) return denyLeaseResult(8);
        int claim = counter.claim(opaqueToken, leaseKey);
        if (claim == 5) return leaseTable.isAllowed(leaseKey) ? new AdaptiveCodecFactory(1, true) : denyLeaseResult(5);
        if (claim != 4) return denyLeaseResult(mapDenyReason(claim));
        int leaseDecision = leaseTable.acquire(leaseKey);
        // canAcquire has just reported room for this key, so a 4 from acquire is treated as a
        // broken invariant rather than as a denial.
        if (leaseDecision == 4) {
            throw new IllegalStateException("Lease authorize commit failed after successful capacity preflight.");
        }
        String outcome = leaseDecision == 1
                ? "lease-created"
                : leaseDecision == 2 ? "lease-renewed" : "lease-active-unchanged";
        String details = "source=" + Integer.toHexString(trimOrEmpty(key).hashCode()) + " epoch=" + epoch + " modeEpoch=" + modeEpoch + " count=";
        // Counts leases that are pinned or not yet expired.
        long now = System.currentTimeMillis();
        int live = 0;
        // Uses the same liveness test as LeaseTable.isAllowed, so pinned entries, with expiry
        // Long.MAX_VALUE, always count.
        for (Long expiry : (Collection<Long>) leaseTable.snapshot.values()) {
            if (expiry.longValue() != Long.MAX_VALUE && expiry <= now) {
                continue;
            }
            live++;
        }
        reporter.debug("directed-discovery", outcome, details + live);
        // Success is mode 1 with the flag clear, which distinguishes it from the short-circuit
        // results above.
        return new AdaptiveCodecFactory(1, false);
    }

    /**
     * A mode change drops all leases and claimed tickets. It issues a new displayed ticket and
     * keeps the old one as the retired ticket.
     */
    public final void bumpModeEpoch() {
        // ModeController calls this while holding this object's monitor. The new modeEpoch appears
        // in requestLease's log details.
        modeEpoch += 1L;
        leaseTable.clear();
        TicketStore counter = this.counter;
        synchronized (counter) {
            // Dropping the stored tickets together with the leases means nothing claimed before
            // the change is kept after it.
            counter.tickets.clear();
            counter.retiredTicket = counter.activeTicket;
            counter.activeTicket = counter.newTicket();
        }
    }

    /**
     * A network change does the same, but keeps the old ticket as the pending one.
     */
    public final void bumpEpoch() {
        epoch += 1L;
        leaseTable.clear();
        TicketStore counter = this.counter;
        synchronized (counter) {
            counter.tickets.clear();
            counter.pendingTicket = counter.activeTicket;
            counter.activeTicket = counter.newTicket();
        }
        // Only the network epoch is logged; bumpModeEpoch logs nothing.
        reporter.debug("directed-discovery", "network-epoch", "epoch=" + epoch);
    }

    public static String trimOrEmpty(String value) { return value == null ? "" : value.trim(); }

    public static AdaptiveCodecFactory denyLeaseResult(int denyReason) { return new AdaptiveCodecFactory(denyReason, false); }

    /**
     * Maps a ticket-store result to an outcome code: 1 and 5 to 1, 3 to 4, 4 to 5, 6 to 6, 7 to 2,
     * and anything else to 3.
     */
    public static int mapDenyReason(int result) { switch (result) {
        case 1: return 1;
        case 3: return 4;
        case 4: return 5;
        case 5: return 1;
        case 6: return 6;
        case 7: return 2;
    } return 3; }

    /** Prefixes the key with the host scope and scope tag; empty when the external key names another scope. */
    public final String scopedKey(String key, String externalKey) {
        // Example: with hostScope "h" and scopeTag "t", key " a " and external key "" give
        // "h|t|a", and external key "x" gives "". With an empty hostScope the trimmed key is
        // returned and the external key is ignored.
        String k = trimOrEmpty(key); if (k.length() == 0) return "";
        if (hostScope.length() == 0) return k;
        String ext = trimOrEmpty(externalKey);
        if (ext.length() > 0 && !scopeTag.equals(ext)) return "";
        return hostScope + "|" + scopeTag + "|" + k;
    }

    public final synchronized PublishDescriptor buildResponse(String key, boolean park) {
        String k = trimOrEmpty(key);
        // Directed only when park is requested and either a key is given or no host scope is set.
        boolean directed = park && (k.length() > 0 || hostScope.length() == 0);
        // When inactive, the response is public, carries no ticket and echoes the key.
        if (!isActive()) return new PublishDescriptor("public", directed, "", 0L, k);
        if (!directed) return new PublishDescriptor("directed", false, "", 0L, "");
        // A directed response carries the store's current ticket token and its expiry time.
        CanvasState ticket = counter.ensureTicket();
        return new PublishDescriptor("directed", true, ticket.token, ticket.expiresAt, k);
    }

}
