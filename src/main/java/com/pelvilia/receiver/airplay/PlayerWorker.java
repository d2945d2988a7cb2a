/*
 * Runs one of the two sides of a ReferenceVideoDecoder, selected by mode. Mode 0 waits for a first
 * configuration, builds the AvcDecoderSession, starts the input thread and runs the output loop,
 * then performs the whole shutdown. Any other mode is the input side: it sets up output for the
 * configuration's surface, then feeds groups taken from owner.owner into the session,
 * reconfiguring when a group changes size. Both sides share the decoder's lock, closed flag and
 * failure field, and the first error seen while still open is kept.
 */
package com.pelvilia.receiver.airplay;

import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

public final class PlayerWorker implements Runnable {

    public final int mode;

    public final ReferenceVideoDecoder owner;

    public PlayerWorker(ReferenceVideoDecoder owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    public final void run() {
        switch (this.mode) {
            case 0:
                ReferenceVideoDecoder owner = this.owner;
                boolean interrupted = false;
                try {
                    // Blocks until configuration is set and the lock notified, or until closed;
                    // the loop guards against spurious wakeups.
                    synchronized (owner.lock) {
                        while (!owner.closed && owner.configuration == null) {
                            owner.lock.wait();
                        }
                    }
                    // The session is built and owner.owner opened even when closed was set while
                    // waiting; only the input thread and the output loop are skipped then.
                    AvcDecoderSession session = new AvcDecoderSession(
                            new ClockSampleHolder(owner),
                            owner.pendingTimestamp,
                            new ClockSampleHolder(owner),
                            owner.direct ? "direct" : "oes");
                    owner.renderer = session;
                    owner.owner.open();
                    if (!owner.closed) {
                        owner.inputThread.start();
                        owner.renderer.outputLoop();
                    }
                    if (!owner.closed && owner.failure == null) {
                        owner.renderer.checkHealthy();
                    }
                } catch (Exception | LinkageError th) {
                    // Errors raised after closed is set count as shutdown and are not recorded,
                    // and an earlier failure is never overwritten.
                    if (!owner.closed && owner.failure == null) {
                        owner.failure = th;
                    }
                } finally {
                    // Setting closed first makes the input loop and lock waiters stop, and
                    // notifyAll wakes any thread in lock.wait, such as the configuration wait
                    // above.
                    owner.closed = true;
                    owner.owner.stop();
                    synchronized (owner.lock) {
                        owner.lock.notifyAll();
                    }
                    // Retries the join until the input thread is dead, remembering an interrupt
                    // and restoring it at the end, so the renderer is closed only after input has
                    // finished; a thread never started is not alive, so this is skipped.
                    while (owner.inputThread.isAlive()) {
                        try {
                            owner.inputThread.join();
                        } catch (InterruptedException unused) {
                            interrupted = true;
                        }
                    }
                    try {
                        // Each close step has its own catch, so one failing still lets the later
                        // steps and owner.owner.close run; only the first error is kept.
                        if (owner.renderer != null) {
                            owner.renderer.close();
                        }
                    } catch (RuntimeException e) {
                        if (owner.failure == null) {
                            owner.failure = e;
                        }
                    }
                    try {
                        if (owner.output != null) {
                            owner.output.close();
                            owner.output.start();
                        }
                    } catch (RuntimeException e) {
                        if (owner.failure == null) {
                            owner.failure = e;
                        }
                    }
                    owner.owner.close();
                    owner.stopped = true;
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
                return;
            default:
                ReferenceVideoDecoder decoder = this.owner;
                int flags = 0;
                try {
                    // Creates output on the configuration's surface, configures the decoder and
                    // reports its size before any group is read; codecFrame then tracks the last
                    // configuration applied.
                    CodecFrame codecFrame = decoder.configuration;
                    decoder.output = decoder.createOutput((Surface) codecFrame.surface);
                    decoder.decodeConfiguration(codecFrame);
                    decoder.currentConfiguration = codecFrame;
                    decoder.output.render(codecFrame.ptsUs, codecFrame.width, codecFrame.height);
                    int gap = 0;
                    // Large jumps between input timestamps are folded into ptsOffset so queued times stay continuous.
                    long ptsOffset = 0L;
                    // A negative lastPts means no previous input, which turns off gap folding for
                    // the first sample.
                    long lastPts = decoder.lastInputPts;
                    while (!decoder.closed) {
                        decoder.drainPending();
                        // Each non-null group is released in the finally below whatever happens
                        // while queueing it; with nothing available the thread parks 5 ms and
                        // checks closed again.
                        ImageGroup group = decoder.owner.take();
                        if (group != null) {
                            try {
                                // A loop group carries a new configuration: its windowCount and
                                // currentIndex become width and height, fitMode the prefix and
                                // items the payload.
                                if (group.loop) {
                                    CodecFrame nextFrame = new CodecFrame(codecFrame.ptsUs, (Surface) codecFrame.surface, group.windowCount, group.currentIndex, (byte[]) group.fitMode, (byte[]) group.items, (ColorInfo) group.options);
                                    decoder.configuration = nextFrame;
                                    // When the size is unchanged, the new prefix and payload are
                                    // concatenated and queued as input with flag 2 instead of
                                    // reconfiguring the decoder.
                                    if (codecFrame.width == nextFrame.width && codecFrame.height == nextFrame.height) {
                                        AvcDecoderSession session = decoder.renderer;
                                        byte[] prefix = nextFrame.prefix;
                                        byte[] payload = (byte[]) nextFrame.payload;
                                        long gapAdjust = 0;
                                        long pts = group.queueRevision;
                                        // Jumps over 3,000,000 are folded here because ptsOffset
                                        // is only updated after queueing: with lastPts 1,000,000,
                                        // pts 5,000,000 and ptsOffset 0, gapAdjust is 3,950,000
                                        // and the frame goes in at 1,050,000.
                                        if (lastPts >= 0 && pts - lastPts > 3000000) {
                                            gapAdjust = (pts - lastPts) - 50000;
                                        }
                                        long adjustedPts = pts - (ptsOffset + gapAdjust);
                                        ByteBuffer buffer = ByteBuffer.allocate(prefix.length + payload.length);
                                        buffer.put(prefix).put(payload);
                                        buffer.flip();
                                        session.queueInput(adjustedPts, buffer, 2);
                                    } else {
                                        decoder.decodeConfiguration(nextFrame);
                                    }
                                    decoder.currentConfiguration = nextFrame;
                                    decoder.output.render(nextFrame.ptsUs, nextFrame.width, nextFrame.height);
                                    if (lastPts >= 0 && group.queueRevision - lastPts > 3000000) {
                                        gap = 1;
                                    }
                                    if (gap != 0) {
                                        // Adds the same amount used as gapAdjust above, so later
                                        // samples stay on the shifted timeline.
                                        ptsOffset = (ptsOffset + (group.queueRevision - lastPts) - 50000);
                                        gap = 0;
                                    }
                                    lastPts = group.queueRevision;
                                    codecFrame = nextFrame;
                                } else {
                                    // lastRenderTime is stamped once, at the first ordinary
                                    // sample, and left alone while it is nonzero.
                                    if (decoder.lastRenderTime == 0L) {
                                        decoder.lastRenderTime = System.nanoTime();
                                    }
                                    if (decoder.closed) {
                                        break;
                                    }
                                    if (lastPts >= 0 && group.queueRevision - lastPts > 3000000) {
                                        // Same folding for ordinary samples, applied before
                                        // queueing: a jump from 2,000,000 to 6,000,000 adds
                                        // 3,950,000 to ptsOffset.
                                        ptsOffset = (ptsOffset + (group.queueRevision - lastPts) - 50000);
                                    }
                                    lastPts = group.queueRevision;
                                    decoder.renderer.queueInput(
                                            group.queueRevision - ptsOffset,
                                        (ByteBuffer) group.groupId, flags);
                                    gap = 0;
                                }
                            } finally {
                                decoder.owner.release();
                            }
                        } else if (!decoder.closed) {
                            LockSupport.parkNanos(5000000L);
                        }
                    }
                    return;
                } catch (Exception | LinkageError th2) {
                    if (!decoder.closed) {
                        decoder.failure = th2;
                        return;
                    }
                    return;
                } finally {
                    AvcDecoderSession session = decoder.renderer;
                    if (session != null) {
                        // Marks the session retired whenever this loop exits, normally or by
                        // exception.
                        session.retired = true;
                    }
                }
        }
    }
}
