package com.pelvilia.receiver.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayoutPacerTest {

    @Test
    public void deepDecoderQueueDropsFramesAfterWarmUpUnlessAKeyFrameWasLost() {
        PlayoutPacer pacer = new PlayoutPacer();
        long frameUs = 16_666L;
        for (int i = 0; i < 6; i++) {
            assertTrue("warm-up frame " + i + " rendered", pacer.plan(i * frameUs, i * frameUs, 11).armed);
        }
        assertFalse(pacer.plan(6 * frameUs, 6 * frameUs, 11).armed);
        assertTrue(pacer.plan(7 * frameUs, 7 * frameUs, 1).armed);
        pacer.noteKeyFrame(8 * frameUs, 8 * frameUs, false);
        assertTrue(pacer.plan(8 * frameUs, 8 * frameUs, 11).armed);
    }

    @Test
    public void leadShrinksWithDecoderDepthAndBacklogAndStopsWhenDeep() {
        assertEquals(50_000L, PlayoutPacer.computeDelay(100L, 0, -1));
        assertEquals(18_000L, PlayoutPacer.computeDelay(100L, 6, 7));
        assertEquals(0L, PlayoutPacer.computeDelay(100L, 12, 0));
    }
}
