package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AudioBufferQueueTest {
    private static PooledBuffer chunk(BufferPool pool, long ptsUs) {
        PooledBuffer buffer = pool.obtain(1920);
        // 10 ms of 48 kHz stereo 16-bit PCM.
        buffer.reset(1920, 48000, 2, ptsUs, 0L);
        return buffer;
    }

    @Test
    public void dropBeforeRecyclesWholeStaleBuffersOnce() {
        BufferPool pool = new BufferPool(4, 1920);
        AudioBufferQueue queue = new AudioBufferQueue(8, 1 << 20);
        for (long pts : new long[] {0L, 10_000L, 20_000L}) {
            PooledBuffer buffer = chunk(pool, pts);
            queue.entries.addLast(buffer);
            queue.queuedBytes += buffer.length;
        }
        assertEquals(1, pool.getFreeCount());
        // Ends at 10 ms and 20 ms are at or before the cutoff; the third ends at 30 ms.
        assertEquals(2, queue.dropBefore(20_000L));
        assertEquals(1, queue.size());
        assertEquals(1920L, queue.getQueuedBytes());
        assertEquals(3, pool.getFreeCount());
        // A second recycle of a returned buffer must not put it in the free list twice.
        queue.entries.peekFirst().recycle();
        queue.entries.peekFirst().recycle();
        assertEquals(4, pool.getFreeCount());
    }

    @Test
    public void emptyPoolCountsAMiss() {
        BufferPool pool = new BufferPool(1, 1920);
        chunk(pool, 0L);
        assertNull(pool.obtain(1920));
        assertNull(pool.obtain(4096));
        assertEquals(2L, pool.misses);
    }
}
