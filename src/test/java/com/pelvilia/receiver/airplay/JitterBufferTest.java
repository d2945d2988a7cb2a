package com.pelvilia.receiver.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import org.junit.Test;

public class JitterBufferTest {

    @Test
    public void partialFramesAreRejected() {
        JitterBuffer buffer = new JitterBuffer(352);
        try {
            buffer.enqueue(ByteBuffer.allocate(6));
            fail("6 bytes are not whole 4-byte frames");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void nothingIsHandedOutBelowTheMinimumBacklog() {
        JitterBuffer buffer = new JitterBuffer(352);
        buffer.enqueue(ByteBuffer.allocate(160));
        assertNull(buffer.dequeue());
        buffer.enqueue(ByteBuffer.allocate(160));
        assertEquals(160, buffer.dequeue().remaining());
    }

    @Test
    public void anOverfullBacklogIsDroppedAndCountedAsConsumed() {
        // With 352 frames per packet the limit is 3,801 bytes and the low watermark 211.
        JitterBuffer buffer = new JitterBuffer(352);
        for (int i = 0; i < 4; i++) buffer.enqueue(ByteBuffer.allocate(1408));
        assertNull(buffer.dequeue());
        assertEquals(4 * 1408 / 4, buffer.framesConsumed);
        assertEquals(0, buffer.queuedBytes);
    }

    @Test
    public void aRunawayBacklogBypassesTheBuffer() {
        JitterBuffer buffer = new JitterBuffer(352);
        for (int i = 0; i < 648; i++) buffer.enqueue(ByteBuffer.allocate(16384));
        assertTrue(buffer.bypassed);
        long consumed = buffer.framesConsumed;
        buffer.enqueue(ByteBuffer.allocate(4));
        assertEquals(consumed + 1, buffer.framesConsumed);
        assertNull(buffer.dequeue());
    }
}
