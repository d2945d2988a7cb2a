/*
 * Keeps one displayed ticket, claimed tickets keyed by code, and optional retired and pending
 * tickets, and classifies any presented code against them. Tickets are 32 lowercase hex characters
 * from 16 random bytes and live five minutes. Validation and pruning use a clock that never goes
 * backwards, and stale tickets are pruned when a ticket is ensured and when a lookup finds no
 * match.
 */
package cast.extension;

import app.cast.dispatch.CanvasState;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Issues and validates pairing tickets. */
final class TicketStore {
    static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();

    private final ControlService clock;
    private final SecureRandom random;
    final LinkedHashMap tickets = new LinkedHashMap();
    private long lastNow = Long.MIN_VALUE;
    private final long ttlMillis = 5L * 60L * 1000L;
    private final long claimWindowMillis = 60L * 1000L;
    Ticket activeTicket;
    Ticket retiredTicket;
    Ticket pendingTicket;

    TicketStore() {
        this.clock = new ControlService(10);
        this.random = new SecureRandom();
    }

    synchronized CanvasState ensureTicket() {
        expireStale();
        long now = System.currentTimeMillis();
        // The displayed ticket is replaced once 60 seconds or less remain: issued at t it expires
        // at t+300000, so from t+240000 on a new one is made, giving a phone at least a minute to
        // claim.
        if (activeTicket == null
                || activeTicket.expiresAt - now <= claimWindowMillis) {
            activeTicket = newTicket();
        }
        return new CanvasState(activeTicket.expiresAt, activeTicket.code, false);
    }

    synchronized void clear() {
        activeTicket = null;
        tickets.clear();
        retiredTicket = pendingTicket = null;
    }

    /** Claims the displayed ticket for a client and replaces it with a new one. */
    synchronized int claim(String code, String clientId) {
        // A blank client id returns 2 before any lookup; otherwise validation codes other than 1
        // are returned unchanged.
        String client = clientId.trim();
        if (client.length() == 0) return 2;
        int status = validateTicket(code, client);
        if (status != 1) return status;
        Ticket ticket = activeTicket;
        // Bind the ticket to the claiming client so a repeated claim can be recognized.
        ticket.claimedBy = client;
        // The claimed ticket moves to the map with its original expiry and a successful claim
        // returns 4, so a later claim of it by the same client reads as 5 and by another as 4.
        tickets.put(ticket.code, ticket);
        activeTicket = newTicket();
        return 4;
    }

    /** Reports the status of a ticket without claiming it. */
    synchronized int checkStatus(String code) {
        // An empty client id never matches claimedBy, so a claimed ticket reads as 4 here.
        return validateTicket(code, "");
    }

    int validateTicket(String code, String clientId) {
        // Returns 2 for anything but 32 lowercase hex characters, 1 or 3 for the displayed ticket
        // when live or expired, 4 or 5 for a claimed one, 6 for the retired and 7 for the pending
        // ticket; unmatched codes return 2 after pruning. claim and checkStatus call it under the
        // store's monitor.
        if (code.length() != 32) return 2;
        for (int i = 0; i < code.length(); i += 1) {
            char value = code.charAt(i);
            if ((value < '0' || value > '9') && (value < 'a' || value > 'f')) {
                return 2;
            }
        }
        long now = now();
        if (activeTicket != null && activeTicket.code.equals(code)) {
            return activeTicket.expiresAt <= now ? 3 : 1;
        }
        Ticket used = (Ticket) tickets.get(code);
        if (isValid(used, code, now)) {
            return clientId.length() > 0 && used.claimedBy.equals(clientId) ? 5 : 4;
        }
        if (isValid(retiredTicket, code, now)) {
            return 6;
        }
        if (isValid(pendingTicket, code, now)) {
            return 7;
        }
        expireStale();
        return 2;
    }

    private static boolean isValid(Ticket ticket, String code, long now) {
        return ticket != null && ticket.expiresAt > now && ticket.code.equals(code);
    }

    Ticket newTicket() {
        long now = now();
        byte[] randomBytes = new byte[16];
        random.nextBytes(randomBytes);
        char[] hex = new char[32];
        for (int i = 0; i < randomBytes.length; i += 1) {
            int raw = randomBytes[i] & 0xFF;
            hex[i * 2] = HEX_LOWER[raw >>> 4];
            hex[i * 2 + 1] = HEX_LOWER[raw & 0x0F];
        }
        return new Ticket(now + ttlMillis, new String(hex));
    }

    private void expireStale() {
        long now = now();
        if (activeTicket != null && activeTicket.expiresAt <= now) {
            activeTicket = null;
        }
        for (Iterator iterator = tickets.entrySet().iterator(); iterator.hasNext(); ) {
            Ticket ticket = (Ticket) ((Map.Entry) iterator.next()).getValue();
            if (ticket.expiresAt <= now) iterator.remove();
        }
        if (retiredTicket != null && retiredTicket.expiresAt <= now) {
            retiredTicket = null;
        }
        if (pendingTicket != null && pendingTicket.expiresAt <= now) {
            pendingTicket = null;
        }
    }

    /** Caps observed wall-clock time so a backwards jump cannot revive an expired ticket. */
    private long now() {
        long observed = System.currentTimeMillis();
        if (observed > lastNow) lastNow = observed;
        return lastNow;
    }
}
