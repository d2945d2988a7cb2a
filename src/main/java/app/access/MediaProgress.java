package app.access;

/** A create reply kept for one request id: the canonical request it answered and the reply sent. */
public final class MediaProgress {
    public final String canonicalRequest;
    public final String reply;

    public MediaProgress(String canonicalRequest, String reply) {
        this.canonicalRequest = canonicalRequest;
        this.reply = reply;
    }
}
