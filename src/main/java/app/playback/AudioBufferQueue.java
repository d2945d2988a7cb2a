package app.playback;

import java.util.ArrayDeque;

/**
 * Queue of decoded PCM {@link PooledBuffer}s between the RTSP audio decoder and the AudioTrack
 * writer, bounded by maxBuffers and maxBytes. The pipeline also edits the fields directly while it
 * holds this object's monitor (dropping the oldest entries, trimming stale ones), so the running
 * totals must be kept in step with entries by every writer.
 *
 * <p>The same type also serves as the playback-head tracker of the sync path: {@link #unwrap}
 * extends AudioTrack's 32-bit frame counter and {@link #estimate} projects a media position from
 * the last anchor.
 */
public final class AudioBufferQueue {
    public final int maxBuffers;
    public final long maxBytes;
    public final ArrayDeque<PooledBuffer> entries = new ArrayDeque<>();
    public long queuedBytes;
    public long queuedDuration;
    public long droppedCount;
    public long trimmedCount;
    public long dequeuedCount;
    public long flushCount;
    public long flushedBuffers;
    public boolean closed;

    /** Last result of unwrap: the 64-bit played-frame count. */
    public long unwrapped;
    public long lastRawFrames = -1L;
    public long wrapCount;

    public AudioBufferQueue(int maxBuffers, long maxBytes) {
        this.maxBuffers = Math.max(1, maxBuffers);
        this.maxBytes = Math.max(1L, maxBytes);
    }

    public static long bufferDuration(PooledBuffer buffer) {
        return buffer == null ? 0L : buffer.durationUs();
    }

    public static void releaseBuffer(PooledBuffer buffer) {
        if (buffer != null) {
            buffer.recycle();
        }
    }

    /** Next buffer, waiting up to waitMs; null when none came or the queue is closed. */
    public synchronized PooledBuffer take(long waitMs) throws InterruptedException {
        long deadline = System.nanoTime() + Math.max(0L, waitMs) * 1_000_000L;
        while (entries.isEmpty() && !closed) {
            long remainingMs = (deadline - System.nanoTime()) / 1_000_000L;
            if (remainingMs <= 0L) {
                return null;
            }
            wait(remainingMs);
        }
        PooledBuffer head = entries.pollFirst();
        if (head != null) {
            queuedBytes = Math.max(0L, queuedBytes - head.length);
            queuedDuration = Math.max(0L, queuedDuration - bufferDuration(head));
        }
        return head;
    }

    /** Drops entries whose whole duration ends before cutoffUs; returns how many were dropped. */
    public synchronized int dropBefore(long cutoffUs) {
        int dropped = 0;
        while (!entries.isEmpty()) {
            PooledBuffer head = entries.peekFirst();
            if (head.ptsUs + bufferDuration(head) > cutoffUs) {
                break;
            }
            entries.removeFirst();
            queuedBytes = Math.max(0L, queuedBytes - head.length);
            queuedDuration = Math.max(0L, queuedDuration - bufferDuration(head));
            droppedCount++;
            dropped++;
            head.recycle();
        }
        return dropped;
    }

    /** Recycles every queued buffer; reason is kept only as a count. */
    public synchronized void flush(int reason) {
        flushedBuffers += entries.size();
        while (!entries.isEmpty()) {
            entries.pollFirst().recycle();
        }
        queuedBytes = 0L;
        queuedDuration = 0L;
        flushCount++;
        lastRawFrames = -1L;
        wrapCount = 0L;
        unwrapped = 0L;
        notifyAll();
    }

    /** Recycles every queued buffer without counting a flush (the codec loop's shutdown). */
    public synchronized void clear() {
        while (!entries.isEmpty()) {
            entries.pollFirst().recycle();
        }
        queuedBytes = 0L;
        queuedDuration = 0L;
        notifyAll();
    }

    public synchronized void close() {
        closed = true;
        flush(0);
    }

    public synchronized int size() {
        return entries.size();
    }

    public synchronized long getSize() {
        return entries.size();
    }

    public synchronized long getQueuedBytes() {
        return queuedBytes;
    }

    public synchronized long getFreeCount() {
        return Math.max(0, maxBuffers - entries.size());
    }

    /**
     * Presentation time of a frame inside a buffer: framePtsUs shifted by the clock offset.
     * Long.MIN_VALUE when the rest of the buffer (remainingFrames) is negative or the format is
     * unknown.
     */
    public long estimateDuration(long offsetUs, long framePtsUs, long remainingFrames, int sampleRate, int channels) {
        if (remainingFrames < 0L || sampleRate <= 0 || channels <= 0 || framePtsUs == Long.MAX_VALUE) {
            return Long.MIN_VALUE;
        }
        return framePtsUs + offsetUs;
    }

    /** Extends the 32-bit playback head (it wraps at 2^32 frames) into a 64-bit frame count. */
    public synchronized long unwrap(long rawFrames) {
        long raw = rawFrames & 0xFFFFFFFFL;
        if (lastRawFrames >= 0L && raw < lastRawFrames && lastRawFrames - raw > 0x80000000L) {
            wrapCount++;
        }
        lastRawFrames = raw;
        unwrapped = (wrapCount << 32) + raw;
        return unwrapped;
    }

    /**
     * Media position now, projected from the anchor (media time of frame 0), the played frames and
     * the time they were sampled; Long.MIN_VALUE without an anchor or sample rate.
     */
    public long estimate(int sampleRate, long anchorUs, long playedFrames, long systemNanos) {
        if (sampleRate <= 0 || anchorUs == Long.MIN_VALUE || playedFrames < 0L) {
            return Long.MIN_VALUE;
        }
        long frames = unwrap(playedFrames);
        long sinceUs = systemNanos <= 0L ? 0L : Math.max(0L, (System.nanoTime() - systemNanos) / 1000L);
        return anchorUs + frames * 1_000_000L / sampleRate + sinceUs;
    }
}
