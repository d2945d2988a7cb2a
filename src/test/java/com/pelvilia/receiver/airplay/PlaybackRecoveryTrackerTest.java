package com.pelvilia.receiver.airplay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PlaybackRecoveryTrackerTest {

    @Test
    public void onlyLateAudioAboveTheFloorIsRecoverable() {
        assertFalse(PlaybackRecoveryTracker.shouldRecover(4, 100L, 100L, 0L, 10_000L, 1_000_000L));
        // Audio that ended 200 ms ago is late; one that ends now is not.
        assertTrue(PlaybackRecoveryTracker.shouldRecover(4, 200L, 100L, 780_000L, 20_000L, 1_000_000L));
        assertFalse(PlaybackRecoveryTracker.shouldRecover(4, 200L, 100L, 990_000L, 10_000L, 1_000_000L));
        // Anything that cannot be checked counts as recoverable.
        assertTrue(PlaybackRecoveryTracker.shouldRecover(3, 200L, 100L, 990_000L, 10_000L, 1_000_000L));
    }

    @Test
    public void recoveryStartsAfterThreeRecoverableChecksOver80Ms() {
        PlaybackRecoveryTracker tracker = new PlaybackRecoveryTracker(false);
        assertFalse(tracker.shouldStartRecovery(1_000_000L, true));
        assertFalse(tracker.shouldStartRecovery(1_040_000L, true));
        assertTrue(tracker.shouldStartRecovery(1_080_000L, true));
        assertTrue(tracker.isRecovering());
    }

    @Test
    public void aGoodCheckRestartsTheCount() {
        PlaybackRecoveryTracker tracker = new PlaybackRecoveryTracker(false);
        tracker.shouldStartRecovery(1_000_000L, true);
        tracker.shouldStartRecovery(1_040_000L, true);
        assertFalse(tracker.shouldStartRecovery(1_060_000L, false));
        assertFalse(tracker.shouldStartRecovery(1_080_000L, true));
        assertFalse(tracker.isRecovering());
    }

    @Test
    public void aFourthRecoveryAttemptFails() {
        PlaybackRecoveryTracker tracker = new PlaybackRecoveryTracker(false);
        tracker.startRecovery(1L);
        tracker.startRecovery(2L);
        tracker.startRecovery(3L);
        try {
            tracker.startRecovery(4L);
            fail("audio recovery did not converge");
        } catch (AirPlayStateException expected) {
        }
    }

    @Test
    public void recoveryWithoutProgressFailsAfter1500Ms() {
        PlaybackRecoveryTracker tracker = new PlaybackRecoveryTracker(false);
        tracker.startRecovery(1_000_000L);
        tracker.checkProgressDeadline(2_500_000L);
        try {
            tracker.checkProgressDeadline(2_500_001L);
            fail("audio recovery progress deadline exceeded");
        } catch (AirPlayStateException expected) {
        }
    }
}
