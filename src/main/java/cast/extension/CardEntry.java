package cast.extension;

import app.update.OverlayCard;

/** A card on screen and when it was added; its TTL counts from addedAtMs. */
public final class CardEntry {
    public final OverlayCard card;
    public final long addedAtMs;

    public CardEntry(OverlayCard card, long addedAtMs) {
        this.card = card;
        this.addedAtMs = addedAtMs;
    }
}
