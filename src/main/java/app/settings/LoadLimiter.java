package app.settings;

import app.update.OverlayCard;

import cast.extension.CardEntry;

import com.jalrobex.labi.cast.receiver.analytics.ConnectionState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Danmaku overlay state shared by the overlay views, the danmaku model and the DLNA overlay
 * service: the current options (swapped whole under this object's lock), the number of danmaku
 * on screen (limit, written by the model), the info cards shown (cards, by message id) and a
 * generation that moves on each media change or settings change.
 */
public final class LoadLimiter {
    public DanmakuOptions options = DanmakuOptions.DEFAULT;
    public int limit;
    public long generation;
    public final LinkedHashMap<String, CardEntry> cards = new LinkedHashMap<>();

    public synchronized DanmakuOptions getOptions() {
        return options;
    }

    public DanmakuOptions currentOptions() {
        return getOptions();
    }

    public DanmakuOptions currentState() {
        return getOptions();
    }

    /** Starts a new generation for new media; work tagged with an older one is stale. */
    public synchronized long advance() {
        return ++generation;
    }

    /** Marks a settings change that readers must not take as the same generation. */
    public void dispatchChange() {
        advance();
    }

    /** Drops cards whose display time has run out; a display time of 0 or less never runs out. */
    public synchronized void pruneExpired(long nowMs) {
        ArrayList<String> expired = new ArrayList<>();
        for (Map.Entry<String, CardEntry> entry : cards.entrySet()) {
            CardEntry card = entry.getValue();
            if (card.card.displayMillis > 0L && nowMs - card.addedAtMs >= card.card.displayMillis) {
                expired.add(entry.getKey());
            }
        }
        for (String key : expired) {
            cards.remove(key);
        }
    }

    public synchronized int countActiveCards(long nowMs) {
        pruneExpired(nowMs);
        return cards.size();
    }

    /** The card removed, or null when none is held under msgId. */
    public synchronized OverlayCard removeCard(String msgId) {
        CardEntry removed = cards.remove(msgId);
        return removed == null ? null : removed.card;
    }

    /**
     * A card with a message id already held replaces it. Otherwise it is refused when 8 cards are
     * shown or 3 already share its anchor. ready is acceptance, connected is replacement.
     */
    public synchronized ConnectionState admitCard(OverlayCard card, long nowMs) {
        pruneExpired(nowMs);
        if (cards.containsKey(card.messageId)) {
            cards.put(card.messageId, new CardEntry(card, nowMs));
            return new ConnectionState(true, true);
        }
        if (cards.size() >= 8) {
            return new ConnectionState(false, false);
        }
        int sameAnchor = 0;
        for (CardEntry entry : cards.values()) {
            if (entry.card.anchor != null && entry.card.anchor.equals(card.anchor)) {
                sameAnchor++;
            }
        }
        if (sameAnchor >= 3) {
            return new ConnectionState(false, false);
        }
        cards.put(card.messageId, new CardEntry(card, nowMs));
        return new ConnectionState(true, false);
    }
}
