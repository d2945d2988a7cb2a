/*
 * Queues PCM chunks and tracks the backlog in bytes, at 4 bytes per frame, with thresholds derived
 * from the frame size. `dequeue` holds output back below a minimum, trims the oldest chunks when
 * the backlog grows too large, and switches throttling on and off between the high and low
 * watermarks. `framesConsumed` counts frames that leave without being returned: those trimmed,
 * skipped, reset away or dropped while bypassed.
 */
package com.pelvilia.receiver.airplay;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

// Once the queued backlog exceeds its limit, the buffer is bypassed: incoming chunks are only
// counted as consumed and dropped.
public final class JitterBuffer {
    public final int maxBuffered;
    public final int highWatermark;
    public final int lowWatermark;
    public final int minBuffered;
    public final ArrayDeque chunks;
    public int queuedBytes;
    public volatile long framesConsumed;
    public boolean bypassed;
    public boolean throttled;
    public boolean silencePending;

    public JitterBuffer(int samplesPerFrame) {
        this.chunks = new ArrayDeque();
        int framePcmBytes = samplesPerFrame * 4;
        // Example: 1000 samples per frame gives 4000 bytes, so the minimum is 480, low 600, high
        // 3600 and max 10800.
        this.minBuffered = (int) (0.12 * framePcmBytes);
        this.lowWatermark = (int) (0.15 * framePcmBytes);
        this.highWatermark = (int) (0.9 * framePcmBytes);
        this.maxBuffered = 3 * this.highWatermark;
    }

    public final void reset() {
        // Queued frames are counted as consumed; `bypassed` is not cleared.
        framesConsumed += queuedBytes / 4;
        chunks.clear();
        queuedBytes = 0;
        silencePending = false;
        throttled = false;
    }

    public final void enqueue(ByteBuffer chunk) {
        int chunkBytes = chunk.remaining();
        // A chunk must be a non-zero multiple of 4 bytes and at most 16384 bytes.
        if (chunkBytes == 0 || chunkBytes % 4 != 0 || chunkBytes > 16384) {
            throw new IllegalArgumentException("reference PCM quantum");
        }
        if (bypassed) {
            framesConsumed += chunkBytes / 4;
            return;
        }
        // The check uses the backlog before this chunk, so the chunk that trips it is dropped
        // along with the queue. No method here clears `bypassed`.
        if (queuedBytes > 10584000) {
            bypassed = true;
            framesConsumed += (queuedBytes + chunkBytes) / 4;
            chunks.clear();
            queuedBytes = 0;
            return;
        }
        chunks.addLast(chunk);
        queuedBytes += chunkBytes;
    }

    public final ByteBuffer dequeue() {
        // Below the minimum, nothing is removed and callers get null.
        if (queuedBytes < minBuffered) {
            return null;
        }
        if (queuedBytes > maxBuffered) {
            // Drops the oldest chunks until the backlog is at or below the low watermark, counting
            // them as consumed.
            while (queuedBytes > lowWatermark && !chunks.isEmpty()) {
                ByteBuffer old = (ByteBuffer) chunks.removeFirst();
                queuedBytes -= old.remaining();
                framesConsumed += old.remaining() / 4;
            }
        }
        ByteBuffer chunk = (ByteBuffer) chunks.pollFirst();
        if (chunk == null) {
            return null;
        }
        queuedBytes -= chunk.remaining();
        // The gap between the watermarks is hysteresis: throttling starts above high and stops
        // only below low.
        if (queuedBytes > highWatermark && !throttled) {
            throttled = true;
            silencePending = true;
        } else if (queuedBytes < lowWatermark) {
            throttled = false;
            silencePending = false;
        }
        // While throttled, every other chunk is dropped and replaced by an empty buffer.
        if (throttled) {
            // `silencePending` is set on entry, so the first throttled chunk is the one skipped.
            boolean shouldSkip = silencePending;
            silencePending = !shouldSkip;
            if (shouldSkip) {
                framesConsumed += chunk.remaining() / 4;
                chunk.remaining();
                return ByteBuffer.allocate(0);
            }
        }
        return chunk;
    }
}
