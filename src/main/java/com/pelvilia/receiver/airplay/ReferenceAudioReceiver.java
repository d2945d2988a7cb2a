/*
 * Runs one reference AirPlay audio stream on three worker threads that share a reorder buffer and
 * a jitter buffer. The receive loop opens the native receiver and then handles each packet in
 * turn: it checks the packet's flush sequence, claims a reorder slot, decrypts, decodes or copies
 * the PCM, applies software gain and fills the slot, then wakes the consumer thread. Flush changes
 * arrive through pollControl and flushTo, which reset the reorder buffer under its monitor and
 * report completion to the native side. close stops everything and hands any live AudioTrack to a
 * daemon cancel thread. releaseAudio frees the buffers and native handle once all three threads
 * report done.
 */
package com.pelvilia.receiver.airplay;

import android.media.AudioTrack;

import app.playback.PendingFrame;
import app.cast.dispatch.BackoffState;
import com.pelvilia.receiver.aaceld.RustEldDecoder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

/** Receives, decrypts and decodes one reference AirPlay audio stream into a reorder buffer. */
public final class ReferenceAudioReceiver implements AutoCloseable {
    public volatile VideoRenderer backend;
    /**
     * Zero means no decoder, either because the stream is raw PCM or because opening it has not
     * happened yet.
     */
    public long decoderHandle;
    public volatile boolean stopped;
    public volatile boolean receiveDone;
    public volatile boolean consumeDone;
    public volatile boolean renderDone;
    public volatile Throwable failure;
    public volatile long receiverHandle;
    /**
     * Last flush sequence the native side confirmed; zero means none yet, and it only moves
     * forward modulo 2^32.
     */
    public volatile long flushedSequence;
    public volatile long renderedFrames;
    public volatile long renderedAtNanos;
    public boolean released;
    public volatile AudioTrack audioTrack;
    public volatile boolean trackReleased;
    public volatile Thread cancelThread;
    /** False holds the render thread before play; a session that starts paused clears it. */
    public volatile boolean running = true;
    /** Set by the render thread once it let go of the track; the cancel thread then stops. */
    public volatile boolean trackDetached;
    /** Bytes of the write in progress, counted as skipped if the render loop ends mid-write. */
    public volatile long pendingBytes;
    public final PlaybackClock clock = new PlaybackClock();
    public volatile boolean startPending = true;
    public final Object storeLock = new Object();
    /**
     * The three threads are built here but not started; the int passed to RenderTask picks the
     * role: 0 receive, 1 consumer, 2 render.
     */
    public final Thread receiveThread = new Thread(new RenderTask(this, 0), "AirPlay-reference-audio-receive");
    public final Thread consumerThread = new Thread(new RenderTask(this, 1), "AirPlay-reference-audio-consumer");
    public final Thread renderThread = new Thread(new RenderTask(this, 2), "AirPlay-reference-audio-render");
    /** Software gain in 16.16 fixed point; 0x10000 leaves samples untouched. */
    public volatile int gain = 0x10000;
    /**
     * Guards stopped and the choice of track in close, so the track is captured at most once and
     * never after trackReleased is set.
     */
    public final Object trackLock = new Object();
    public final AtomicBoolean closeCalled = new AtomicBoolean();
    /**
     * Cleared while a cancel thread owns the track; isDrained reports false until it is true
     * again.
     */
    public volatile boolean trackSafe = true;
    public final long sessionId;
    public final long streamId;
    /**
     * Current accepted flush sequence, written under the reorderBuffer monitor and compared with
     * 32-bit wraparound.
     */
    public volatile long flushSequence;
    public final long connectionId;
    public final int sampleRate;
    public final int framesPerPacket;
    public final boolean rawPcm;
    public final byte[] codecConfig;
    public final int packetBytes;
    public final ReorderBuffer reorderBuffer;
    public final JitterBuffer jitterBuffer;

    public ReferenceAudioReceiver(long sessionId, long streamId, long connectionId, long flushSequence,
            int sampleRate, int framesPerPacket, boolean rawPcm, byte[] codecConfig) {
        // Both IDs must fit in an unsigned 32-bit value, and && binds tighter than ||, so the rate
        // test rejects anything but 44100 or 48000.
        if (connectionId < 1L || connectionId > 4294967295L || sessionId <= 0L || streamId <= 0L
                || flushSequence < 1L || flushSequence > 4294967295L
                || sampleRate != 44100 && sampleRate != 48000 || framesPerPacket < 1 || framesPerPacket > 4096) {
            throw new IllegalArgumentException("reference synchronous audio contract");
        }
        this.sessionId = sessionId;
        this.streamId = streamId;
        this.flushSequence = flushSequence;
        this.connectionId = connectionId;
        this.sampleRate = sampleRate;
        this.framesPerPacket = framesPerPacket;
        this.rawPcm = rawPcm;
        this.codecConfig = codecConfig.clone();
        // 16-bit stereo PCM per packet.
        packetBytes = framesPerPacket * 4;
        reorderBuffer = new ReorderBuffer(streamId, flushSequence, packetBytes);
        jitterBuffer = new JitterBuffer(sampleRate);
    }

    /**
     * Keeps joining until the thread is dead, then restores any interrupt it swallowed so callers
     * still see it.
     */
    public static void joinUninterruptibly(Thread thread) {
        boolean interrupted = false;
        while (thread.isAlive()) {
            try { thread.join(); }
            catch (InterruptedException e) { interrupted = true; }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    public final void pollControl() {
        long handle = receiverHandle;
        if (handle <= 0L) return;
        // The high 32 bits carry the flush sequence, bit 16 says whether the low 16 bits hold a
        // slot, and a slot of -1 means none; for example, 0x0000000500010007 gives sequence 5 and
        // slot 7.
        long change = NativeAirPlay.referenceAudioControl(handle);
        long seq = change >>> 32;
        if (seq == 0L) throw new IllegalStateException("reference audio control retired");
        int slot = (change & 0x10000L) != 0L ? (int) (change & 0xffffL) : -1;
        flushTo(slot, seq);
    }

    public final void flushTo(int slot, long seq) {
        boolean changed;
        synchronized (reorderBuffer) {
            // The int cast makes the comparison wrap: with flushSequence 0xFFFFFFFF and seq 2, the
            // difference casts to 3, so 2 counts as newer; older sequences return without
            // acknowledging.
            if (seq == flushSequence || (int) (seq - flushSequence) > 0) {
                changed = flushSequence != seq;
                if (changed) {
                    reorderBuffer.baseTime = seq;
                    // Resetting under the same monitor that the receive loop uses to check the
                    // sequence means no packet from the old sequence fills a slot after this.
                    reorderBuffer.reset(slot, false);
                    flushSequence = seq;
                    reorderBuffer.notifyAll();
                }
            } else return;
        }
        long handle = receiverHandle;
        if (handle > 0L && flushedSequence != seq) {
            // The native call runs outside the lock; only a result of 1 counts as confirmed, and a
            // negative result is tolerated once stopped.
            int n = NativeAirPlay.referenceAudioFlushed(handle, seq);
            if (n < 0 && !stopped) throw new IllegalStateException("reference FLUSH completion handle retired");
            if (n == 1) {
                synchronized (reorderBuffer) {
                    if (flushedSequence == 0L || (int) (seq - flushedSequence) > 0) flushedSequence = seq;
                }
            }
        }
        // The consumer needs no unpark when it made the change itself.
        if (changed && Thread.currentThread() != consumerThread) LockSupport.unpark(consumerThread);
    }

    @Override public final void close() {
        // Only the first call proceeds, so the track is handed off at most once.
        if (!closeCalled.compareAndSet(false, true)) return;
        AudioTrack stopTrack;
        synchronized (trackLock) {
            stopped = true;
            stopTrack = trackReleased ? null : audioTrack;
            // Marking the track unsafe before any thread runs keeps isDrained false until
            // cancellation finishes.
            if (stopTrack != null) trackSafe = false;
        }
        synchronized (reorderBuffer) {
            reorderBuffer.drain();
            reorderBuffer.notifyAll();
        }
        synchronized (storeLock) {
            jitterBuffer.reset();
        }
        long handle = receiverHandle;
        if (handle > 0L) NativeAirPlay.referenceAudioStop(handle);
        // Receive and render wait by parking, so unpark wakes them; the consumer is interrupted
        // instead.
        LockSupport.unpark(receiveThread); consumerThread.interrupt(); LockSupport.unpark(renderThread);
        if (stopTrack != null) {
            try {
                Thread cancel = new Thread(new WorkerTask(this, stopTrack, 2), "AirPlay-reference-audio-cancel");
                cancelThread = cancel;
                cancel.setDaemon(true);
                cancel.start();
            } catch (RuntimeException e) {
                // If the cancel thread never starts, the track is marked usable again and the
                // failure is recorded so the render thread can finish.
                trackSafe = true; failure = new AirPlayStateException("audio cancellation thread start failed", e);
                LockSupport.unpark(renderThread);
            } catch (Error compatibility) {
                trackSafe = true; failure = compatibility;
                LockSupport.unpark(renderThread); throw compatibility;
            }
        }
    }

    /**
     * Checking here lets a poller trigger release as soon as every thread is done.
     */
    public final boolean isDrained() {
        boolean readersDone = receiveDone && consumeDone && renderDone;
        if (readersDone) releaseAudio();
        return readersDone && trackSafe;
    }

    public final void receiveLoop() {
        // A direct little-endian buffer, because the native receive writes into it and envelope
        // fields are read in that order.
        ByteBuffer buffer = ByteBuffer.allocateDirect(32800).order(ByteOrder.LITTLE_ENDIAN);
        try {
            try {
                while (!stopped) {
                    long opened = NativeAirPlay.referenceAudioOpen(sessionId, streamId, connectionId);
                    // -2 means retry after about one millisecond; -5 ends the loop quietly, and
                    // any other non-positive value is an error.
                    if (opened == -2L) {
                        LockSupport.parkNanos(1000000L);
                        continue;
                    }
                    if (opened == -5L) {
                        return;
                    }
                    if (opened <= 0L) {
                        throw new IllegalStateException("reference audio receiver unavailable " + opened);
                    }
                    receiverHandle = opened;
                    break;
                }
                if (stopped) return;
                // Picks up any flush that happened before the first packet, so the sequence check
                // below uses the current value.
                pollControl();
                // A non-zero stageStartNanos marks a native stage in progress and is reset to zero
                // when the stage ends.
                clock.stageStartNanos.set(System.nanoTime());
                decoderHandle = rawPcm ? 0L : NativeAirPlay.referenceAacOpen(codecConfig, sampleRate, framesPerPacket);
                clock.stageStartNanos.set(0L);
                if (!rawPcm && decoderHandle == 0L) {
                    throw new IllegalStateException("internal Rust ELD initialization failed");
                }
                while (!stopped && failure == null) {
                    ((Buffer) buffer).clear();
                    // The receive call is given the current time in microseconds; zero bytes means
                    // nothing arrived, but control is still polled.
                    int rc = NativeAirPlay.referenceAudioReceive(receiverHandle, System.nanoTime() / 1000L, buffer);
                    if (rc < 0) {
                        throw new IllegalStateException("reference audio receive " + rc);
                    }
                    pollControl();
                    if (rc == 0) continue;
                    // The 32-byte header plus at least one payload byte gives the lower bound of
                    // 33.
                    if (rc < 33 || rc > buffer.capacity()) {
                        throw new IllegalStateException("reference audio envelope");
                    }
                    // Envelope: flush sequence at 12, slot at 20, repair flag at 24, payload from 32.
                    int slotIndex = buffer.getInt(20);
                    boolean recovery = buffer.getInt(24) != 0;
                    ((Buffer) buffer).limit(rc);
                    ((Buffer) buffer).position(32);
                    BackoffState slot;
                    synchronized (reorderBuffer) {
                        // A packet from a stale flush sequence is dropped before claiming a slot;
                        // this continue also skips the repair and wakeup below.
                        if (stopped || buffer.getLong(12) != flushSequence) continue;
                        slot = reorderBuffer.claimSlot(slotIndex);
                    }
                    if (slot != null) {
                        // The fixed four-byte AAC payload the code treats as silent neither marks
                        // the clock nor affects decode-failure timing.
                        final boolean silent = !rawPcm && buffer.remaining() == 4
                                && buffer.get(buffer.position()) == 0
                                && buffer.get(buffer.position() + 1) == (byte) 0x68
                                && buffer.get(buffer.position() + 2) == 0x34
                                && buffer.get(buffer.position() + 3) == 0;
                        if (!silent) clock.mark(System.nanoTime());
                        clock.stageStartNanos.set(System.nanoTime());
                        int decrypted = NativeAirPlay.referenceAudioDecrypt(
                                receiverHandle, buffer, buffer.position(), buffer.remaining());
                        // A result of 2 drops the packet without error; any result other than 1 is
                        // fatal.
                        if (decrypted == 2) {
                            clock.stageStartNanos.set(0L);
                            continue;
                        }
                        if (decrypted != 1) throw new SecurityException("reference CBC failed");
                        // Each packet gets a fresh buffer because it is handed to fillSlot rather
                        // than reused.
                        final ByteBuffer pcm = ByteBuffer.allocateDirect(packetBytes).order(ByteOrder.LITTLE_ENDIAN);
                        if (!rawPcm) {
                            long status = NativeAirPlay.referenceAacDecode(
                                    decoderHandle, buffer, buffer.position(), buffer.remaining(), pcm);
                            if (!silent) {
                                boolean decoded = RustEldDecoder.isSuccess(status);
                                long now = System.nanoTime();
                                // decodeFailureNanos keeps the time of the first failure in a run
                                // and is cleared by the next success.
                                if (decoded) {
                                    clock.decodeFailureNanos = 0L;
                                } else if (clock.decodeFailureNanos == 0L) {
                                    clock.decodeFailureNanos = now;
                                }
                            }
                            // The low 32 bits must equal packetBytes; a negative status carries
                            // the failing stage in the message, and the high 32 bits carry the
                            // status.
                            if (status < 0L || (int) status != packetBytes) {
                                throw new IllegalStateException("reference Rust ELD stage="
                                        + (status < 0L ? (int) status : 0)
                                        + " status=" + (status >>> 32));
                            }
                            ((Buffer) pcm).limit(packetBytes);
                        } else {
                            if (buffer.remaining() != packetBytes) {
                                throw new IllegalStateException("reference PCM quantum");
                            }
                            ((Buffer) pcm.put(buffer)).flip();
                            System.nanoTime();
                            clock.decodeFailureNanos = 0L;
                        }
                        int volume = gain;
                        if (volume != 0x10000) {
                            for (int i = 0; i < packetBytes; i += 2) {
                                short sample = pcm.getShort(i);
                                // Q16 multiply with an arithmetic shift; at gain 0x8000, a sample
                                // of 1000 becomes 500 and -1 stays -1.
                                short scaled = (short) (int) (((long) sample * volume) >> 16);
                                pcm.putShort(i, scaled);
                            }
                        }
                        clock.stageStartNanos.set(0L);
                        synchronized (reorderBuffer) { reorderBuffer.fillSlot(slot, pcm); }
                    }
                    final PendingFrame repair;
                    synchronized (reorderBuffer) {
                        // Repair ranges are collected only for packets flagged for recovery;
                        // consumers are woken either way.
                        repair = !stopped && recovery ? reorderBuffer.collectRange() : null;
                        reorderBuffer.notifyAll();
                    }
                    LockSupport.unpark(consumerThread);
                    if (repair != null) {
                        NativeAirPlay.referenceAudioRepairDirect(receiverHandle, repair.presentationUs,
                                repair.output, repair.outputIndex);
                    }
                }
            } catch (Exception | LinkageError e) {
                // Errors raised while stopping are expected and are not recorded.
                if (!stopped) failure = e;
            }
        } finally {
            try {
                try {
                    long decoder = decoderHandle;
                    if (decoder != 0L) NativeAirPlay.referenceAacClose(decoder);
                } catch (RuntimeException | LinkageError e) {
                    // Each cleanup error is kept only if nothing failed earlier, so the first
                    // cause survives.
                    if (failure == null) failure = e;
                }
                try { if (receiverHandle > 0L) NativeAirPlay.referenceAudioStop(receiverHandle); }
                catch (RuntimeException | LinkageError e) { if (failure == null) failure = e; }
            } finally {
                // Done is set last, after the native resources close, so releaseAudio never runs
                // while they are still in use.
                receiveDone = true;
                synchronized (reorderBuffer) { reorderBuffer.notifyAll(); }
                LockSupport.unpark(renderThread);
            }
        }
    }

    public final synchronized void releaseAudio() {
        // Runs at most once, and only after all three threads have finished.
        if (!receiveDone || !consumeDone || !renderDone || released) return;
        synchronized (reorderBuffer) { reorderBuffer.drain(); }
        synchronized (storeLock) {
            jitterBuffer.reset();
        }
        if (receiverHandle > 0L) NativeAirPlay.referenceAudioClose(receiverHandle);
        // Zeroing the handle makes pollControl, flushTo and close skip their native calls
        // afterwards.
        receiverHandle = 0L; released = true;
    }

    public final void setVolume(float dB, float gain) {
        // Converts decibels to linear Q16 capped at unity, so positive dB never boosts; for
        // example, about -6 dB gives roughly 32768, and a gain of 0.5 halves that to 16384.
        double base = Math.max(0, Math.min(0x10000, (int) (Math.pow(10.0, (double) dB / 20.0) * 65536.0)));
        double scale = Math.max(0f, Math.min(1f, gain));
        this.gain = (int) (base * scale);
    }

    public final void storePcm(ByteBuffer buffer) {
        synchronized (storeLock) {
            if (!stopped && !renderDone) {
                jitterBuffer.enqueue(buffer);
            } else {
                // After stop or render end, incoming PCM is only counted as consumed at 4 bytes
                // per frame, so 1408 bytes adds 352 frames.
                long frames = buffer.remaining() / 4;
                jitterBuffer.framesConsumed += frames;
            }
            // A bypassed jitter buffer while still running is treated as fatal for the caller.
            if (!stopped && jitterBuffer.bypassed) {
                throw new AirPlayStateException("reference audio store stopped accepting PCM");
            }
        }
    }

}
