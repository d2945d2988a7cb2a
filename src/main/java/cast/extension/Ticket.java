package cast.extension;

/** One phone-visible authorization ticket. */
final class Ticket {
    final String code;
    /**
     * Absolute wall-clock millis; the store treats the ticket as expired once now is greater than
     * or equal to this value.
     */
    final long expiresAt;
    // Empty means no phone has claimed this ticket. A non-empty value is the only
    // client identity allowed to replay the claim idempotently before expiry.
    String claimedBy = "";

    /**
     * Takes the expiry first and the code second.
     */
    Ticket(long expiresAt, String code) { this.code = code; this.expiresAt = expiresAt; }
}
