package timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimestampCacheTest {
    @Test
    public void headWrapWhilePlayingExtendsPast32Bits() {
        TimestampCache head = new TimestampCache();
        assertFalse(head.update(0xFFFFFF00L, true));
        assertTrue(head.update(0x10L, true));
        assertEquals((1L << 32) + 0x10L, head.value);
    }

    @Test
    public void lowerReadingWhileStoppedRestartsTheCount() {
        TimestampCache head = new TimestampCache();
        head.update(5000L, true);
        assertFalse(head.update(100L, false));
        assertEquals(100L, head.value);
    }
}
