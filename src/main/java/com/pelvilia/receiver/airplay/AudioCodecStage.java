package com.pelvilia.receiver.airplay;

import app.cast.dispatch.BackoffState;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.locks.LockSupport;

/**
 * The AAC decode stage of a mirroring session. The session queues access units into inputQueue
 * under lock; the stage's own worker thread owns the AudioDecoder, feeds it and collects decoded
 * blocks. Blocks are ready for readPcm at once, except in legacy mode (SDK below 22), where they
 * wait in pendingBuffers until the session's deadline (pendingDeadlineUs) reaches their pts.
 */
public final class AudioCodecStage implements AutoCloseable {
    public final AacConfig config;
    public final long streamId;
    public final boolean legacy;
    public final Object lock = new Object();
    public final ArrayDeque<AccessUnit> inputQueue = new ArrayDeque<>();
    public final ArrayDeque<DecodedBlock> pendingBuffers = new ArrayDeque<>();
    public final ArrayDeque<DecodedBlock> readyBuffers = new ArrayDeque<>();
    public final Thread worker;
    public long queuedUnits;
    public long pendingCount;
    public long inputCount;
    public long outputCount;
    public long discardedUnits;
    public long expiredPcm;
    public long pcmSamples;
    public long flushes;
    public long recreates;
    public long recoveries;
    public long resyncCount;
    public long ptsDeltaUs;
    public long frameDistance;
    public long minPtsUs;
    public long pendingDeadlineUs = Long.MIN_VALUE;
    public boolean decodePending;
    public boolean restartPending;
    public boolean closed;
    public volatile boolean started;
    public volatile boolean stopped;
    public volatile String codecName = "pending";
    public volatile Throwable failure;

    public AudioCodecStage(AacConfig config, long streamId, boolean legacy) {
        this.config = config;
        this.streamId = streamId;
        this.legacy = legacy;
        worker = new Thread(this::runWorker, "AirPlay-audio-codec");
        worker.start();
    }

    /** Only the stream this stage was built for may use it. */
    public void checkStream(long id) {
        if (id != streamId) throw new IllegalStateException("stale audio codec stage");
    }

    /** Surfaces a worker failure on the session's thread as an audio fault. */
    public void poll() {
        Throwable thrown = failure;
        if (thrown != null) throw new AirPlayStateException("audio decoder failed", thrown);
    }

    /** Legacy mode: true while the oldest waiting block is due. Call under lock. */
    public boolean hasPending() {
        DecodedBlock first = pendingBuffers.peekFirst();
        return first != null && first.ptsUs <= pendingDeadlineUs;
    }

    /** Decoder pts for a playback position; both count in stream microseconds. */
    public long timelineFor(long positionUs) {
        return positionUs;
    }

    /**
     * Restarts decoding at timelineUs: queued units before it are dropped and the worker flushes
     * the codec before its next unit. Call under lock.
     */
    public void restartAt(long timelineUs, long bridgeUs) {
        minPtsUs = timelineUs;
        pendingDeadlineUs = Math.max(pendingDeadlineUs, bridgeUs);
        while (!inputQueue.isEmpty() && inputQueue.peekFirst().ptsUs < timelineUs) {
            inputQueue.removeFirst();
            queuedUnits--;
            discardedUnits++;
        }
        restartPending = true;
        recoveries++;
    }

    /** While audio recovers, decoded PCM that ends before the guaranteed position is dropped. */
    public void advance(long id, long guaranteedUs, long mediaUs) {
        checkStream(id);
        synchronized (lock) {
            pendingDeadlineUs = Math.max(pendingDeadlineUs, mediaUs);
            expire(readyBuffers, guaranteedUs);
            expire(pendingBuffers, guaranteedUs);
        }
        LockSupport.unpark(worker);
    }

    private void expire(ArrayDeque<DecodedBlock> blocks, long guaranteedUs) {
        while (!blocks.isEmpty()) {
            DecodedBlock first = blocks.peekFirst();
            long endUs = first.ptsUs + first.frames * 1_000_000L / config.sampleRate;
            if (endUs > guaranteedUs) return;
            blocks.removeFirst();
            if (blocks == pendingBuffers) pendingCount--;
            expiredPcm += first.frames;
        }
    }

    /** Copies the next ready block into destination; chunk gets its pts and frame count. */
    public boolean readPcm(long id, ByteBuffer destination, BackoffState chunk) {
        checkStream(id);
        poll();
        DecodedBlock block;
        synchronized (lock) {
            block = readyBuffers.pollFirst();
        }
        if (block == null) return false;
        destination.put(block.pcm.duplicate());
        chunk.nextRetryTimeUs = block.ptsUs;
        chunk.retryCount = block.frames;
        synchronized (lock) {
            pcmSamples += block.frames;
        }
        LockSupport.unpark(worker);
        return true;
    }

    @Override
    public void close() {
        synchronized (lock) {
            closed = true;
        }
        LockSupport.unpark(worker);
    }

    /** The worker: owns the decoder from creation to close. */
    public void runWorker() {
        AudioDecoder decoder = null;
        ByteBuffer output = ByteBuffer.allocateDirect(65_536);
        BackoffState info = new BackoffState();
        long lastPts = -1L;
        try {
            decoder = new AudioDecoder(config, streamId);
            decoder.createDecoder();
            codecName = decoder.codecName;
            while (true) {
                AccessUnit unit;
                boolean restart;
                synchronized (lock) {
                    if (closed) break;
                    restart = restartPending;
                    restartPending = false;
                    unit = inputQueue.peekFirst();
                }
                if (restart) {
                    if (decoder.flush(streamId)) recreates++;
                    flushes++;
                    codecName = decoder.codecName;
                    lastPts = -1L;
                }
                boolean progressed = false;
                if (unit != null && decoder.queueInput(streamId, unit.ptsUs, unit.data)) {
                    synchronized (lock) {
                        if (inputQueue.peekFirst() == unit) {
                            inputQueue.removeFirst();
                            queuedUnits--;
                        }
                        inputCount++;
                        decodePending = true;
                    }
                    started = true;
                    progressed = true;
                }
                ((java.nio.Buffer) output).clear();
                if (decoder.dequeuePcm(streamId, output, info)) {
                    ((java.nio.Buffer) output).flip();
                    ByteBuffer pcm = ByteBuffer.allocateDirect(output.remaining());
                    pcm.put(output);
                    ((java.nio.Buffer) pcm).flip();
                    DecodedBlock block = new DecodedBlock(info.nextRetryTimeUs, pcm, info.retryCount);
                    synchronized (lock) {
                        outputCount++;
                        decodePending = inputCount > outputCount;
                        if (lastPts >= 0L) {
                            ptsDeltaUs = block.ptsUs - lastPts;
                            frameDistance = ptsDeltaUs * config.sampleRate / 1_000_000L;
                        }
                        if (legacy) {
                            pendingBuffers.addLast(block);
                            pendingCount++;
                        } else {
                            readyBuffers.addLast(block);
                        }
                    }
                    lastPts = block.ptsUs;
                    progressed = true;
                }
                if (legacy) {
                    synchronized (lock) {
                        while (hasPending()) {
                            readyBuffers.addLast(pendingBuffers.removeFirst());
                            pendingCount--;
                        }
                    }
                }
                if (!progressed) LockSupport.parkNanos(2_000_000L);
            }
        } catch (Exception | LinkageError e) {
            failure = e;
        } finally {
            try {
                if (decoder != null) decoder.close();
            } catch (RuntimeException e) {
                if (failure == null) failure = e;
            }
            stopped = true;
        }
    }
}
