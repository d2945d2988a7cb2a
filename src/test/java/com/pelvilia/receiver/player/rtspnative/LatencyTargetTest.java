package com.pelvilia.receiver.player.rtspnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LatencyTargetTest {
    @Test
    public void idleWithoutPendingChange() {
        LatencyTarget target = new LatencyTarget();
        target.reset(3L);
        assertEquals(LatencyTarget.IDLE_POLL_MS, target.pollTimeoutMs(3L, 1000L));
    }

    @Test
    public void requestFromOtherGenerationIsIgnored() {
        LatencyTarget target = new LatencyTarget();
        target.reset(3L);
        target.request(2L, 150L);
        assertEquals(-1L, target.pendingTarget);
        target.request(3L, 150L);
        assertEquals(150L, target.pendingTarget);
    }

    @Test
    public void pendingChangeShortensPollUntilSpacingPassed() {
        LatencyTarget target = new LatencyTarget();
        target.reset(1L);
        target.request(1L, 200L);
        // Never applied before: poll almost at once.
        assertEquals(1, target.pollTimeoutMs(1L, 5000L));
        assertTrue(target.markApplied(1L, 200L, 5000L));
        target.request(1L, 250L);
        // 30 ms after the last change: waits at most the pending poll, never past the 100 ms spacing.
        assertEquals(LatencyTarget.PENDING_POLL_MS, target.pollTimeoutMs(1L, 5030L));
        assertEquals(5, target.pollTimeoutMs(1L, 5095L));
        assertEquals(1, target.pollTimeoutMs(1L, 5200L));
    }

    @Test
    public void markAppliedChecksGeneration() {
        LatencyTarget target = new LatencyTarget();
        target.reset(4L);
        assertFalse(target.markApplied(5L, 100L, 10L));
        assertTrue(target.markApplied(4L, 100L, 10L));
        assertEquals(100L, target.appliedTarget);
        assertEquals(10L, target.lastUpdateMs);
        // Applied equals pending: back to the idle poll.
        target.request(4L, 100L);
        assertEquals(LatencyTarget.IDLE_POLL_MS, target.pollTimeoutMs(4L, 20L));
    }
}
