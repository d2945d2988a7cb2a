package com.pelvilia.receiver.airplay;

import app.player.ui.FrameTimer;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * The playback clock of an audio path.
 *
 * <p>As a session's ready gate it holds the playhead of the one live AudioTrack output: find()
 * pairs the playhead frame with the time it was read, reset() drops those readings, release()
 * takes the output away, and isIdle() is true while no output holds it.
 *
 * <p>As a reference audio receiver's clock it keeps the stage timings: when the current stage
 * started, the last mark of progress, the first decode failure, the write anchor and stall time.
 */
public final class PlaybackClock {
    public final AtomicLong stageStartNanos = new AtomicLong();
    public final AtomicLong pendingWrites = new AtomicLong();
    public volatile long lastMarkNanos;
    public volatile long decodeFailureNanos;
    public volatile boolean anchored;
    public volatile long anchorNanos;
    public volatile long stallNanos;
    public volatile long lastFlushNs;
    public volatile long lastInputNs;
    public volatile long lastWriteNs;

    private LongSupplier playhead;
    private FrameTimer lastReading;
    private boolean closed;

    /**
     * A native call that started at started (stage slot set then, cleared on return) is overdue
     * once it has run for more than 1.5 s and the slot still holds that start.
     */
    public static boolean isOverdue(AtomicLong slot, long started, long checkNs) {
        return started != 0L && checkNs - started > 1_500_000_000L && slot.get() == started;
    }

    /** Records that the stage made progress at nanos. */
    public void mark(long nanos) {
        lastMarkNanos = nanos;
    }

    /** One output at a time: registering replaces nothing and fails after close. */
    public synchronized void register(LongSupplier playheadFrames) {
        if (closed) throw new IllegalStateException("playback clock closed");
        if (playhead != null) throw new IllegalStateException("playback clock already owned");
        playhead = playheadFrames;
        lastReading = null;
    }

    /**
     * Returns the playhead reading taken before timestampNs (null if none), then takes a new one, so
     * a later call gets a reading no newer than its own time.
     */
    public synchronized FrameTimer find(long timestampNs) {
        if (playhead == null) return null;
        FrameTimer previous = lastReading;
        lastReading = new FrameTimer(playhead.getAsLong(), System.nanoTime());
        return previous != null && previous.timestampNs <= timestampNs ? previous : null;
    }

    /** Drops the readings, as after a pause or flush of the output. */
    public synchronized void reset() {
        lastReading = null;
    }

    /** The output is gone; waiters see the gate idle. */
    public synchronized void release() {
        playhead = null;
        lastReading = null;
        notifyAll();
    }

    public synchronized boolean isIdle() {
        return playhead == null;
    }

    /** Wakes anyone waiting on the gate; true once no output holds it. */
    public synchronized boolean releaseWaiters() {
        notifyAll();
        return playhead == null;
    }

    /** True once the gate is closed and no output holds it any more. */
    public synchronized boolean isDrained() {
        return closed && playhead == null;
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }
}
