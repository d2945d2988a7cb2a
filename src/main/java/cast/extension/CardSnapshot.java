package cast.extension;

/** One line of ListOverlayCards: the card's id, title, anchor, sender and remaining TTL. */
public final class CardSnapshot {
    public final String msgId;
    public final String title;
    public final String anchor;
    public final String userId;
    public final long ttlRemainingMs;

    public CardSnapshot(String msgId, String title, String anchor, String userId, long ttlRemainingMs) {
        this.msgId = msgId;
        this.title = title;
        this.anchor = anchor;
        this.userId = userId;
        this.ttlRemainingMs = ttlRemainingMs;
    }
}
