/*
 * Routes media buffers from producer threads into a bounded EventQueue and drains them on one
 * codec thread that feeds the MirrorMediaSession. admitBuffer is the producer side. It drops
 * buffers of a failed stream. When the queue is full, it collapses the queued kind-2 units for the
 * current stream position into one kind-21 marker and fails the stream only if that is impossible.
 * Failures go through fail, which records failedTimestamp and posts a reset in pendingReset. The
 * loop then clears the queue, closes the session, publishes a reconnect SampleInfo in
 * pendingSession and parks while that slot stays non-null. Shared state lives in atomics and
 * volatiles, and the codec thread is unparked after producers change it.
 */
package com.pelvilia.receiver.airplay;

import app.mirror.HostEventSink;
import app.playback.AudioDeviceLoop;
import app.playback.TimeoutTracker;

import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

public final class ControllerRouter implements AutoCloseable {
    public final AirPlayReceiver receiver;
    public final EventQueue mediaQueue = new EventQueue();
    public final Thread codecThread;
    public final MirrorMediaSession session;
    /**
     * Set by the codec loop after a reset or a handled kind-15 event; while it is non-null the
     * loop does nothing but park.
     */
    public final AtomicReference<SampleInfo> pendingSession = new AtomicReference<>();
    /**
     * Standby session taken from the session; it is filled only while empty, so an unconsumed one
     * is never overwritten.
     */
    public final AtomicReference<SampleInfo> readySession = new AtomicReference<>();
    /**
     * Stream timestamp of a failure waiting for reset, 0 when none; compareAndSet(0, ...) keeps
     * the first failure until the loop consumes it, and its upper 32 bits are passed on to the
     * host and progress report.
     */
    public final AtomicLong pendingReset = new AtomicLong();
    /**
     * Generation whose video stage should be flushed, 0 when none.
     */
    public final AtomicLong pendingVideoWake = new AtomicLong();
    /**
     * Latest geometry request; only one is kept, and it is applied only if its generation is still
     * active.
     */
    public final AtomicReference<GeometryInfo> pendingRequest = new AtomicReference<>();
    public final ClockSampleHolder sinkState = new ClockSampleHolder();
    /**
     * Buffers whose stream timestamp at offset 4 equals this value are dropped both at admission
     * and when taken off the queue.
     */
    public volatile long failedTimestamp;
    /**
     * Set by fail with timestamp 0 or by an exception escaping the loop; once set after a caught
     * exception, the loop exits.
     */
    public volatile String failureMessage;
    public volatile boolean closed;

    public ControllerRouter(AirPlayReceiver receiver, MirrorMediaSession session) {
        this.receiver = receiver;
        this.session = session;
        // The session reads its frames from the same queue this router fills.
        session.frameSource = mediaQueue;
        // The thread is built around an AudioDeviceLoop given this router, but it is not started
        // here.
        codecThread = new Thread(new AudioDeviceLoop(10, this), "AirPlay-codec");
    }

    /**
     * Buffer layout used here: kind as an int at offset 0 (mapped through kindOf) and the stream
     * timestamp as a long at offset 4. A rejected offer is failure unless the overflow can be
     * absorbed by the marker below.
     */
    public static void admitBuffer(ControllerRouter router, ByteBuffer buffer, long deadline, boolean hasDeadline) {
        long timestamp = buffer.getLong(4);
        if (timestamp == router.failedTimestamp) return;
        if (!router.mediaQueue.offer(buffer, deadline, hasDeadline)) {
            EventQueue queue = router.mediaQueue;
            boolean replaced = false;
            synchronized (queue) {
                // Absorption needs an open queue with hasFlag set, a nonzero stream time, a buffer
                // of the queue's current stream, and kind 2. Holding the queue lock keeps the
                // scan, removal and marker insert together against other synchronized users.
                if (!queue.closed
                        && queue.hasFlag
                        && queue.streamTime != 0
                        && buffer.getLong(4) == queue.streamId
                        && EventQueue.kindOf(buffer.getInt(0)) == 2) {
                    // The sync fields match only after a marker for this exact stream id and time
                    // was queued, so the new kind-2 buffer is simply dropped.
                    if (queue.syncStreamId == queue.streamId && queue.syncTime == queue.streamTime) {
                        // The replacement marker for this stream position is already queued.
                        replaced = true;
                    } else {
                        // Drop this position's queued kind-2 units and queue a kind-21 marker in their place.
                        Iterator iterator = queue.events.iterator();
                        while (iterator.hasNext()) {
                            QueueEntry entry = (QueueEntry) iterator.next();
                            if (EventQueue.kindOf(entry.buffer.getInt(0)) == 2
                                    && entry.buffer.getLong(4) == queue.streamId
                                    && entry.reference == queue.streamTime) {
                                // Byte accounting must shrink with each removal or the bound would
                                // stay exhausted.
                                queue.bufferedBytes -= entry.buffer.limit();
                                iterator.remove();
                            }
                        }
                        // Removing entries changes the queue order state, so it is recomputed and
                        // any output waiter is notified.
                        queue.recomputeSequence();
                        queue.notifyOutput();
                        // Marker is 4+8+8+4+4+4 = 32 bytes: kind 21, stream id, stream time, then
                        // 2, 0, 0; after flip the position is set to 32 so position equals limit.
                        ByteBuffer marker = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
                        ((Buffer) marker.putInt(21).putLong(queue.streamId).putLong(queue.streamTime)
                                .putInt(2).putInt(0).putInt(0)).flip();
                        ((Buffer) marker).position(32);
                        // Queued without a deadline; recording the position only on success means
                        // a failed insert still falls through to fail.
                        if (queue.offer(marker, deadline, false)) {
                            queue.syncStreamId = queue.streamId;
                            queue.syncTime = queue.streamTime;
                            replaced = true;
                        }
                    }
                }
            }
            // Any other overflow fails the whole stream identified by the buffer's timestamp.
            if (!replaced) router.fail(timestamp, "bounded media queue exhausted");
        }
        // Unparked in every outcome so the codec loop re-checks the queue and any new reset.
        LockSupport.unpark(router.codecThread);
    }

    /**
     * Each pass parks while a session handoff is pending, else performs a pending reset, else
     * applies geometry and video-flush requests, steps the session, takes or keeps one held entry
     * and handles it. It then chooses between looping at once, parking until unparked, or a 5 ms
     * poll.
     */
    public void runCodecLoop() {
        AirPlayReceiver.recordEvent(receiver, AirPlayReceiver.raiseThreadPriority());
        QueueEntry held = null;
        int lastKind = 0;
        try {
            while (!closed) {
                long now = System.nanoTime();
                if (pendingSession.get() != null) {
                    LockSupport.park();
                    continue;
                }
                // getAndSet consumes the reset so it runs once per failure.
                long failure = pendingReset.getAndSet(0);
                if (failure != 0) {
                    mediaQueue.clear();
                    session.close();
                    lastKind = 0;
                    // If any waiter or retired stage can't be released yet, the reset is put back
                    // (unless a newer one arrived) and retried after 2 ms.
                    if (!session.readyGate.releaseWaiters()
                            || !session.releaseRetiredVideo()
                            || !session.releaseRetiredAudio()) {
                        pendingReset.compareAndSet(0, failure);
                        LockSupport.parkNanos(2_000_000);
                        continue;
                    }
                    if (AirPlayReceiver.hostOf(receiver) != null) {
                        ((HostEventSink) AirPlayReceiver.hostOf(receiver)).control(failure >>> 32);
                    }
                    if (held != null) {
                        mediaQueue.releaseOutput(held);
                        held = null;
                    }
                    mediaQueue.setPaused(false);
                    receiver.publishMediaProgress(failure >>> 32, true);
                    // The reconnect SampleInfo carries the failed timestamp with the flag true,
                    // and it parks the loop from the next pass on.
                    pendingSession.set(new SampleInfo(failure, 0, true));
                    receiver.status = "Ready for reconnect; previous media session ended";
                    AirPlayReceiver.wake(receiver);
                    continue;
                }
                try {
                    GeometryInfo geometry = pendingRequest.getAndSet(null);
                    // Geometry for an older generation is discarded rather than applied.
                    if (geometry != null && geometry.generation == receiver.activeGeneration) {
                        session.setGeometry(geometry);
                    }
                    long videoWake = pendingVideoWake.getAndSet(0);
                    // Example: a videoWake of 5 flushes only if activeStreamId >>> 32 is 5 and
                    // activeGeneration is 5.
                    if (videoWake > 0
                            && videoWake == session.activeStreamId >>> 32
                            && videoWake == receiver.activeGeneration) {
                        ReferenceVideoDecoder videoStage = session.videoStage;
                        if (videoStage != null) {
                            videoStage.requestFlush();
                        }
                    }
                    session.step(now);
                    if (readySession.get() == null) {
                        SampleInfo next = session.takeStandbySession();
                        if (next != null) {
                            readySession.set(next);
                            AirPlayReceiver.wake(receiver);
                        }
                    }
                    // now is refreshed because step may take a while.
                    now = System.nanoTime();
                    mediaQueue.setPaused(session.isBusy());
                    if (held == null) {
                        // The second take argument is true only when neither timing nor the drop
                        // policy is active and either no host is attached or audio isn't disabled.
                        // lastKind is the kind of an entry last handed back unhandled, or 0.
                        boolean waitForTiming = session.timingState.ready || session.frameDropPolicy.active;
                        held = mediaQueue.take(
                                lastKind,
                                !waitForTiming
                                        && (AirPlayReceiver.hostOf(receiver) == null
                                        || !AirPlayReceiver.isAudioDisabled(receiver)));
                    }
                    if (held != null) {
                        ByteBuffer buffer = held.buffer;
                        int kind = buffer.getInt(0);
                        long timestamp = buffer.getLong(4);
                        // Entry belongs to a stream that already failed; drop it without handling.
                        if (timestamp == failedTimestamp) {
                            mediaQueue.releaseOutput(held);
                            held = null;
                            lastKind = 0;
                            continue;
                        }
                        // Audio kinds 4 and 17 of the current stream are dropped when the active
                        // audio stream is nonzero and equals the last audio stream id.
                        if ((kind == 4 || kind == 17) && timestamp == session.activeStreamId) {
                            long audioStream = session.activeAudioStreamId;
                            if (audioStream != 0 && audioStream == session.lastAudioStreamId) {
                                mediaQueue.releaseOutput(held);
                                held = null;
                                lastKind = 0;
                                continue;
                            }
                        }
                        boolean audio = kind == 3
                                || kind == 4
                                || kind == 17;
                        // The first kind-3 entry of the current stream starts the timing state
                        // from its enqueue time.
                        if (kind == 3 && timestamp == session.activeStreamId) {
                            TimeoutTracker timing = session.timingState;
                            if (!timing.hasStarted) {
                                timing.initialize(held.enqueuedNs);
                            }
                        }
                        // The timeout is set once to the enqueue time plus 3_000_000_000, three
                        // seconds of nanoTime.
                        if (audio
                                && (kind == 3 || !session.retireAudioOnFault || !MirrorMediaSession.isVideoPolicyEnabled(session))
                                && timestamp == session.activeStreamId) {
                            TimeoutTracker timing = session.timingState;
                            if (timing.timeoutUs == 0) {
                                timing.timeoutUs = held.enqueuedNs + 3_000_000_000L;
                            }
                        }
                        // audioStartUs keeps its first nonzero value; otherwise it takes the same
                        // three-second offset from this entry's enqueue time.
                        if ((kind == 4 || kind == 17) && timestamp == session.activeStreamId) {
                            long audioStart = session.audioStartUs;
                            if (audioStart == 0) {
                                audioStart = held.enqueuedNs + 3_000_000_000L;
                            }
                            session.audioStartUs = audioStart;
                        }
                        long due = EventQueue.computeDeadline(kind, session.timingState.timeoutUs, session.audioStartUs, now);
                        // Backpressure check for audio of the current stream when audio isn't
                        // synchronous: if recovery is due and recoverAudioForEvent fails, an
                        // exception is thrown. AirPlayStateException can end in retiring audio;
                        // IllegalStateException reaches the generic catch and fails the stream.
                        if (audio
                                && !session.synchronousAudio
                                && timestamp == session.activeStreamId
                                && PlaybackRecoveryTracker.shouldRecover(
                                        kind,
                                        now - held.enqueuedNs,
                                        due,
                                        buffer.getLong(12),
                                        session.audioLatencyUs,
                                        now / 1_000L)
                                && !MirrorMediaSession.recoverAudioForEvent(session, kind, now)) {
                            if ((kind == 4 || kind == 17)
                                    && (MirrorMediaSession.isAudioOutputAllowed(session) || session.retireAudioOnFault)) {
                                throw new AirPlayStateException("audio input exceeded its finite admission budget");
                            }
                            throw new IllegalStateException("codec backpressure exceeded A/V budget kind="
                                    + kind
                                    + " generation="
                                    + session.activeStreamId
                                    + " event="
                                    + buffer.getLong(4)
                                    + " waitUs="
                                    + ((now - held.enqueuedNs) / 1_000L)
                                    + " sourceLeadUs="
                                    + (buffer.getLong(12) - now / 1_000L)
                                    + " commonDelayUs="
                                    + session.audioLatencyUs
                                    + " "
                                    + session.describeState(now));
                        }
                        // Handled entries are released. A kind-15 entry without retireAudioOnFault
                        // also publishes a session handoff built from its stream timestamp and the
                        // int at offset 20.
                        if (session.handleMediaEvent(now, held.enqueuedNs, buffer)) {
                            if (kind == 15 && !session.retireAudioOnFault) {
                                pendingSession.set(new SampleInfo(
                                        buffer.getLong(4),
                                        buffer.getInt(20),
                                        false));
                                AirPlayReceiver.wake(receiver);
                            }
                            mediaQueue.setPaused(session.isBusy());
                            mediaQueue.releaseOutput(held);
                            held = null;
                            lastKind = 0;
                        } else {
                            // The event was not handled yet; hand it back to the queue.
                            lastKind = kind;
                            mediaQueue.returnOutput(held);
                            held = null;
                        }
                    }
                } catch (AirPlayStateException e) {
                    // If audio can't be retired the stream fails. Otherwise the sample is recorded
                    // in sinkState, and a held entry of kind 4, 17, 20 or 21 is released while any
                    // other kind is returned for later handling.
                    if (!session.retireAudio(e)) {
                        fail(session.activeStreamId, e.toString());
                    } else {
                        sinkState.setSample(session.activeStreamId, MirrorMediaSession.activeAudioStreamIdOf(session));
                        if (held != null) {
                            int kind = held.buffer.getInt(0);
                            if (kind == 4
                                    || kind == 17
                                    || kind == 20
                                    || kind == 21) {
                                mediaQueue.releaseOutput(held);
                            } else mediaQueue.returnOutput(held);
                            held = null;
                        }
                        lastKind = 0;
                        AirPlayReceiver.wake(receiver);
                    }
                } catch (Exception e) {
                    // With no active stream, the held buffer's timestamp names the stream to fail;
                    // if both are 0, fail only records the message.
                    long failedStream = session.activeStreamId;
                    if (failedStream == 0 && held != null)
                        failedStream = held.buffer.getLong(4);
                    String diagnostics;
                    // Building diagnostics may itself throw; that is counted and an empty suffix
                    // is used so fail still runs.
                    try {
                        diagnostics = " "
                                + (session.synchronousAudio ? "reference policy" : session.audioSync.describe())
                                + (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1
                                && session.videoStage != null ? " " : "")
                                + " "
                                + session.describeState(System.nanoTime());
                    } catch (Throwable t) {
                        AirPlayReceiver.rawEnvelopeCounter(receiver).incrementAndGet();
                        diagnostics = "";
                    }
                    fail(failedStream, e.getClass().getSimpleName() + ": " + e.getMessage() + diagnostics);
                    // failureMessage is set once fail got timestamp 0 or an earlier fatal error
                    // was stored, and the loop then ends.
                    if (failureMessage != null) break;
                }
                // Park without timeout only when nothing is held, no reset is pending, the queue
                // is empty and the session isn't busy.
                if (!closed && pendingReset.get() == 0 && held == null) {
                    boolean empty;
                    synchronized (mediaQueue) {
                        empty = mediaQueue.events.isEmpty();
                    }
                    if (empty && !session.isBusy()) {
                        LockSupport.park();
                        continue;
                    }
                }
                // More queued work and no entry waiting for retry: go round again at once.
                if (lastKind == 0
                        && held == null
                        && mediaQueue.hasQueued()) {
                    continue;
                }
                // A silent audio renderer also skips the 5 ms sleep, so the loop keeps spinning.
                if (session.audioRenderer != null && session.audioRenderer.isSilent()) continue;
                LockSupport.parkNanos(5_000_000);
            }
        } catch (Exception | LinkageError e) {
            failureMessage = e.toString();
        } finally {
            session.close();
            ReferenceVideoDecoder retired = session.retiredVideoStage;
            if (retired != null) {
                // Wait for the retired decoder thread, keeping the interrupt status.
                boolean interrupted = false;
                while (true) {
                    Thread thread = retired.decoderThread;
                    if (!thread.isAlive()) {
                        break;
                    }
                    try {
                        // join is retried after an interrupt, and the interrupt status is restored
                        // once the thread is gone.
                        thread.join();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                session.retiredVideoStage = null;
            }
            session.joinRetiredAudio();
            session.readyGate.close();
            mediaQueue.close();
            if (held != null) mediaQueue.releaseOutput(held);
            mediaQueue.setPaused(false);
            AirPlayReceiver.wake(receiver);
        }
    }

    /**
     * State -2 is ignored and states outside 0..2 throw. State 2 fails the stream named by the
     * sample's remoteTime, and any accepted state then clears the sample slot.
     */
    public void handleAudioRevocation(ClockSample2 sample, int state) {
        if (state == -2) return;
        if (state < 0 || state > 2) {
            throw new IllegalStateException(AirPlayStatusCodes.format(state,
                    "audio revocation bridge failed: "));
        }
        if (state == 2)
            fail(sample.remoteTime, "current pure-audio output failed");
        // Clear the slot only while it still holds this sample.
        AtomicReference slot = (AtomicReference) sinkState.sample;
        // The loop ends once the clear succeeds or the slot holds a different value, so a newer
        // sample is never removed.
        while (!slot.compareAndSet(sample, null) && slot.get() == sample) {}
    }

    /**
     * Timestamp 0 stands for no stream, so only the message is recorded.
     */
    public void fail(long timestamp, String message) {
        if (timestamp == 0) {
            failureMessage = message;
            return;
        }
        failedTimestamp = timestamp;
        // The session error is capped at 512 characters.
        receiver.lastSessionError = message.substring(0, Math.min(512, message.length()));
        pendingReset.compareAndSet(0, timestamp);
        // Queued media is cleared at once, so nothing more of the failed stream is handled before
        // the loop performs the reset.
        mediaQueue.clear();
        LockSupport.unpark(codecThread);
    }

    @Override
    public void close() {
        // Only signals the codec thread; the session teardown runs in the loop's finally block.
        closed = true;
        mediaQueue.close();
        LockSupport.unpark(codecThread);
    }
}
