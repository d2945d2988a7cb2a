package app.playback;

import java.util.ArrayDeque;

/**
 * Fixed set of {@link PooledBuffer}s of maxSize bytes for the RTSP audio pipeline. A request
 * that finds the free list empty, or that is larger than maxSize, counts as a miss; nothing is
 * allocated after construction. Guarded by this object's monitor.
 */
public final class BufferPool {
    public final int capacity;
    public final int maxSize;
    public final ArrayDeque<PooledBuffer> freeList = new ArrayDeque<>();
    public long misses;

    public BufferPool(int capacity, int maxSize) {
        this.capacity = Math.max(1, capacity);
        this.maxSize = Math.max(1, maxSize);
        for (int i = 0; i < this.capacity; i++) {
            PooledBuffer buffer = new PooledBuffer(this, this.maxSize);
            buffer.recycled = true;
            freeList.addLast(buffer);
        }
    }

    /** A free buffer reset for use, or null (counted as a miss). */
    public synchronized PooledBuffer obtain(int bytes) {
        PooledBuffer buffer = bytes > 0 && bytes <= maxSize ? freeList.pollFirst() : null;
        if (buffer == null) {
            misses++;
            return null;
        }
        buffer.recycled = false;
        buffer.length = 0;
        buffer.ptsUs = 0L;
        buffer.channels = 1;
        buffer.sampleWidth = 2;
        buffer.generation = 0L;
        return buffer;
    }

    synchronized void giveBack(PooledBuffer buffer) {
        if (freeList.size() < capacity) {
            freeList.addLast(buffer);
        }
    }

    public synchronized int getFreeCount() {
        return freeList.size();
    }

    /** Bytes held by the buffers currently handed out. */
    public synchronized long getAllocatedBytes() {
        return (long) (capacity - freeList.size()) * maxSize;
    }

    public synchronized void reset() {
        misses = 0L;
    }
}
