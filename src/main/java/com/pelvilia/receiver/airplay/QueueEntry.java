package com.pelvilia.receiver.airplay;

import java.nio.ByteBuffer;

/**
 * One queued media event: its own copy of the buffer, the monotonic time it was admitted, and
 * for class 2 (audio sync) events the stream time it belongs to (0 otherwise).
 */
public final class QueueEntry {
    public final long enqueuedNs;
    public final long reference;
    public final ByteBuffer buffer;

    public QueueEntry(long enqueuedNs, long reference, ByteBuffer buffer) {
        this.enqueuedNs = enqueuedNs;
        this.reference = reference;
        this.buffer = buffer;
    }
}
