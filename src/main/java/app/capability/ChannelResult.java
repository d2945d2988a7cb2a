package app.capability;

/** The web page's receipt for one command: the request id, its status and the reason. */
public final class ChannelResult {
    public final String requestId;
    public final String status;
    public final String reason;

    public ChannelResult(String requestId, String status, String reason) {
        this.requestId = requestId == null ? "" : requestId;
        this.status = status == null ? "" : status;
        this.reason = reason == null ? "" : reason;
    }
}
