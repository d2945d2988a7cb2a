package com.pelvilia.receiver.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

public class EventQueueTest {

    private static ByteBuffer event(int type, long stream, long time) {
        ByteBuffer buffer = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0, type).putLong(4, stream).putLong(12, time);
        return buffer;
    }

    @Test
    public void eventsGoOutInOrderAndOnlyOneIsOwnedAtATime() {
        EventQueue queue = new EventQueue();
        assertTrue(queue.offer(event(1, 5L, 10L), 0L, false));
        assertTrue(queue.offer(event(1, 5L, 20L), 0L, false));
        QueueEntry first = queue.take(0, false);
        assertEquals(10L, first.buffer.getLong(12));
        try {
            queue.take(0, false);
            fail("a second take while the first is owned");
        } catch (IllegalStateException expected) {
        }
        queue.releaseOutput(first);
        assertEquals(20L, queue.take(0, false).buffer.getLong(12));
    }

    @Test
    public void releasingAnEventThatIsNotTheOutputFails() {
        EventQueue queue = new EventQueue();
        queue.offer(event(1, 5L, 10L), 0L, false);
        QueueEntry taken = queue.take(0, false);
        try {
            queue.releaseOutput(new QueueEntry(0L, 0L, event(1, 5L, 10L)));
            fail("wrong output event");
        } catch (IllegalStateException expected) {
        }
        queue.releaseOutput(taken);
        assertFalse(queue.hasPending());
    }

    @Test
    public void closedQueueRefusesEvents() {
        EventQueue queue = new EventQueue();
        queue.close();
        assertFalse(queue.offer(event(1, 5L, 10L), 0L, false));
    }

    @Test
    public void audioDeadlineCountsFromTheLaterOfEventAndMediaTime() {
        assertEquals(1, EventQueue.kindOf(3));
        assertEquals(2, EventQueue.kindOf(17));
        assertEquals(0, EventQueue.kindOf(1));
        assertEquals(3_000_000_000L, EventQueue.computeDeadline(4, 5_000L, 7_000L, 6_000L));
        assertEquals(500_000_000L, EventQueue.computeDeadline(4, 5_000L, 7_000L, 8_000L));
        assertEquals(500_000_000L, EventQueue.computeDeadline(1, 5_000L, 7_000L, 6_000L));
    }

    @Test
    public void latestAudioPtsIsTheNewestQueuedForTheStream() {
        EventQueue queue = new EventQueue();
        queue.offer(event(4, 7L, 100L), 0L, false);
        queue.offer(event(4, 7L, 300L), 0L, false);
        queue.offer(event(4, 8L, 900L), 0L, false);
        assertEquals(300L, queue.latestPtsUs(7L));
        assertEquals(-1L, queue.latestPtsUs(9L));
    }
}
