package cast.extension;

/**
 * The projection invite whose live configuration is staged: its request id, the token staged on
 * the session's live buffer and the token staged on the canvas host (0 when not staged there).
 */
public final class InviteReservation {
    public static final InviteReservation EMPTY = new InviteReservation("", 0L, 0L);

    public final String requestId;
    public final long token;
    public final long hostToken;

    public InviteReservation(String requestId, long token, long hostToken) {
        this.requestId = requestId == null ? "" : requestId;
        this.token = token;
        this.hostToken = hostToken;
    }
}
