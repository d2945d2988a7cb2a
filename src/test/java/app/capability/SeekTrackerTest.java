package app.capability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SeekTrackerTest {

    @Test
    public void confirmsADispatchedSeekOnlyNearItsTarget() {
        SeekTracker tracker = new SeekTracker();
        long id = tracker.beginSeek(10_000L, SeekSource.UNKNOWN, 1_000L, 7L).sequence;
        // PlaybackSession moves a dispatched seek to state 4 before it waits for the adapter.
        tracker.state = 4;
        assertNull(tracker.confirmSeek(id, 7L, 12_000L, 60_000L, "u", 2_000L, "test"));
        assertTrue(tracker.isSeekInProgress(11_000L, 2_000L));
        SeekResult result = tracker.confirmSeek(id, 7L, 11_100L, 60_000L, "u", 2_000L, "test");
        assertNotNull(result);
        assertEquals(SeekPhase.SEEK_CONFIRMED, result.phase);
        assertFalse(tracker.isSeekInProgress(11_000L, 2_000L));
    }

    @Test
    public void requestedPositionWinsWhileTheSeekIsFresh() {
        SeekTracker tracker = new SeekTracker();
        tracker.beginSeek(5_000L, SeekSource.UNKNOWN, 1_000L, 1L);
        assertEquals(5_000L, tracker.evaluateSeek(100L, 100L, 2_000L, false).position);
        assertEquals(100L, tracker.evaluateSeek(100L, 100L, 5_000L, false).position);
    }
}
