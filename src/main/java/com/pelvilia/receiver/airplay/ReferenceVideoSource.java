/*
 * Wraps one native reference video FIFO, identified by two positive ids, as a handle that can be
 * opened, stopped, closed and read one frame at a time. Stopping and closing are separate: stop
 * only signals the native side, while close frees the handle and zeroes it.
 */
package com.pelvilia.receiver.airplay;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

public final class ReferenceVideoSource implements AutoCloseable {
    public final long sourceId;
    public final long identity;
    public volatile long handle;
    public volatile boolean stopped;

    public ReferenceVideoSource(long sourceId, long identity) {
        if (sourceId <= 0 || identity <= 0) throw new IllegalArgumentException("reference native source identity");
        this.sourceId = sourceId;
        this.identity = identity;
    }

    public final void open() {
        while (!stopped) {
            long result = NativeAirPlay.referenceVideoOpen(sourceId, identity);
            // A result of -2 is retried every 1 ms until a handle arrives or stop is called.
            if (result == -2) {
                // Retry shortly while the native side reports -2.
                LockSupport.parkNanos(1_000_000L);
                continue;
            }
            if (result <= 0) throw new IllegalStateException("reference native FIFO unavailable " + result);
            handle = result;
            // Covers a stop that lands between the native open and the handle store: stop saw
            // handle 0, so the fresh handle is stopped here.
            if (stopped) NativeAirPlay.referenceVideoStop(result);
            return;
        }
    }

    public final void stop() {
        stopped = true;
        long current = handle;
        if (current > 0) NativeAirPlay.referenceVideoStop(current);
    }

    @Override
    public final void close() {
        long current = handle;
        if (current > 0) {
            NativeAirPlay.referenceVideoClose(current);
            handle = 0L;
        }
    }

    /**
     * On success the lease stays held until release is called; if parsing throws, the finally
     * block releases it so the native buffer is not left leased.
     */
    public final ImageGroup take() {
        if (stopped) return null;
        ByteBuffer buffer = NativeAirPlay.referenceVideoTake(handle);
        if (buffer == null) return null;
        boolean owned = false;
        try {
            ImageGroup group = ImageGroup.parseReferenceFrame(identity, buffer);
            owned = true;
            return group;
        } finally {
            if (!owned) NativeAirPlay.referenceVideoRelease(handle);
        }
    }

    public final void release() {
        if (NativeAirPlay.referenceVideoRelease(handle) != 0) {
            throw new IllegalStateException("reference native lease release");
        }
    }
}
