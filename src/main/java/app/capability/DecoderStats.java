package app.capability;

/** Decoder state reported with live stream statistics: status, reason text, pending keyframes and backlog. */
public final class DecoderStats {
    public static final DecoderStats EMPTY = new DecoderStats("", "", 0L, 0L);

    public final String status;
    public final String reason;
    public final long pendingKeyframes;
    public final long backlogMs;

    public DecoderStats(String status, String reason, long pendingKeyframes, long backlogMs) {
        this.status = status == null ? "" : status;
        this.reason = reason == null ? "" : reason;
        this.pendingKeyframes = pendingKeyframes;
        this.backlogMs = backlogMs;
    }
}
