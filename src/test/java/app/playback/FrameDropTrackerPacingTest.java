package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Send pacing of opus units in the audio decode loop: when to wait, and when a unit is too late. */
public class FrameDropTrackerPacingTest {

    @Test
    public void nothingSentMeansNoWaitAndNothingLate() {
        FrameDropTracker tracker = new FrameDropTracker();
        assertEquals(0L, tracker.nextDelay(0L, System.nanoTime()));
        assertFalse(tracker.isDue(0L, 20_000L));
    }

    @Test
    public void waitsOnlyWhileMoreThanTheLeadIsBuffered() {
        FrameDropTracker tracker = new FrameDropTracker();
        tracker.markSent(0L, 100_000L);
        long now = System.nanoTime();
        assertEquals(FrameDropTracker.MAX_POLL_WAIT_US, tracker.nextDelay(0L, now));
        // 80 ms later only about 20 ms is left, under the 40 ms lead.
        assertEquals(0L, tracker.nextDelay(0L, now + 80_000_000L));
    }

    @Test
    public void sentUnitsQueueBehindEachOther() {
        FrameDropTracker tracker = new FrameDropTracker();
        long before = System.nanoTime();
        tracker.markSent(0L, 10_000L);
        tracker.markSent(0L, 10_000L);
        assertTrue(tracker.sentUntilNs - before >= 20_000_000L);
    }

    @Test
    public void unitIsLateOnlyWhenTheAudioRanOutMoreThanOneUnitAgo() {
        FrameDropTracker tracker = new FrameDropTracker();
        tracker.sentUntilNs = System.nanoTime() - 30_000_000L;
        assertTrue(tracker.isDue(0L, 20_000L));
        assertFalse(tracker.isDue(0L, 50_000L));
        // A clock offset of +20 ms moves the run-out to 10 ms ago: a 20 ms unit is still in time.
        assertFalse(tracker.isDue(20_000L, 20_000L));
    }
}
