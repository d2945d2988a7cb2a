package cast.route;

/**
 * What to do after a player failure: the decision kind the receiver switches on, its detail, and
 * whether it came from the DLNA service rather than from the player.
 */
public final class FallbackDecision {
    public final int kind;
    public final String detail;
    public final boolean fromPlayer;

    public FallbackDecision(int kind, String detail) {
        this(kind, detail, true);
    }

    public FallbackDecision(int kind, String detail, boolean fromPlayer) {
        this.kind = kind;
        this.detail = detail == null ? "" : detail;
        this.fromPlayer = fromPlayer;
    }
}
