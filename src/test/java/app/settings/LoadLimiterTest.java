package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.update.OverlayCard;

import org.junit.Test;

/** The message cards the overlay admits: 3 per anchor, 8 in all, a held message id replaces its card. */
public class LoadLimiterTest {

    private static OverlayCard card(String id, String anchor, long displayMillis) {
        return new OverlayCard(id, "", "text " + id, anchor, "opaque", displayMillis, 90, "#CC000000", "#FFFFFF", "#4C8DFF");
    }

    @Test
    public void cardsAreLimitedPerAnchorAndReplacedByMessageId() {
        LoadLimiter state = new LoadLimiter();
        for (int i = 0; i < 3; i++) {
            assertTrue(state.admitCard(card("m" + i, "topRight", 0L), 1000L).ready);
        }
        assertFalse(state.admitCard(card("m3", "topRight", 0L), 1000L).ready);
        // Same id: replaced, even though the anchor is full.
        assertTrue(state.admitCard(card("m1", "topRight", 0L), 1000L).connected);
        // Expired cards free their place: m4 shows for 500 ms.
        assertTrue(state.admitCard(card("m4", "bottomLeft", 500L), 1000L).ready);
        assertEquals(3, state.countActiveCards(1500L));
    }
}
