/*
 * Lets one owner thread drive an audio track that lives on a separate device thread. Owner calls
 * check the thread and session id, write their requests into fields guarded by lock and unpark the
 * device thread; runDevice picks them up on its next pass, calls the track, and publishes a
 * TimingSnapshot that the getters read. flush and close bump generation. Until the device thread
 * has flushed the track and caught expectedGeneration up, writes return 1 and flush returns false.
 * PCM travels through a one-slot mailbox: writeBuffer copies a buffer in, and a later writeBuffer
 * call with the same buffer collects the result.
 */
package com.pelvilia.receiver.airplay;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;
import app.playback.AudioDeviceLoop;

/** Hands PCM buffers from the owner thread to a dedicated audio device thread. */
public final class LegacyPcmAudioDevice extends AudioOutput {
    private static final long AUDIO_WAIT_NS = 1_000_000L;
    /**
     * Codes sent by resume (PLAY), start (START) and startWithPresentation (FLUSH). A newer
     * command overwrites one the device thread has not read yet.
     */
    private static final int PLAY = 1, START = 2, FLUSH = 3;
    /**
     * Guards generation, command, epoch, volume, the mailbox fields, activeStream, cancelOnClose,
     * cancelling and closed.
     */
    public final Object lock = new Object();
    public final long sessionId;
    public final int sampleRate, channelCount, bufferSize;
    public final PlaybackClock clockSource;
    public final boolean hasHostClock;
    public final Thread audioThread;
    public final Thread ownerThread = Thread.currentThread();
    public final RunState playbackState = new RunState();
    /**
     * Holds a copy of the owner's PCM, so the device thread never reads the caller's buffer; its
     * 64 KiB capacity caps one write.
     */
    public final ByteBuffer pcmBuffer = ByteBuffer.allocateDirect(65536);
    public AudioTrackOutput activeStream;
    /**
     * generation counts flush and close requests, and expectedGeneration is the last generation
     * the device thread has applied.
     */
    public long generation = 1, expectedGeneration = 1, epoch;
    public int command, pendingPosition, pendingConsumed, pendingResult;
    public long pendingTimestamp;
    public float volume = 1f;
    /**
     * pcmPending means a write sits in the mailbox, and pcmReady means its result is waiting to be
     * collected.
     */
    public boolean pcmPending, pcmReady, closed, cancelOnClose, cancelling;
    public boolean lastWritePartial;
    /**
     * Set by the device thread or by a failed cancellation start; checkOwnerThread throws it on
     * later owner calls.
     */
    public volatile Throwable failure;
    public volatile boolean threadDone;
    public ByteBuffer pendingBuffer;
    public volatile TimingSnapshot currentTiming = new TimingSnapshot();
    public volatile long deviceTime;
    /**
     * pendingOutput travels with a write result. latestTiming is the owner's copy, replaced only
     * when a result is collected.
     */
    public TimingSnapshot pendingOutput;
    public TimingSnapshot latestTiming = new TimingSnapshot();

    public LegacyPcmAudioDevice(long sessionId, int sampleRate, int bufferSize, PlaybackClock clockSource, boolean hasHostClock) {
        this.sessionId = sessionId;
        this.sampleRate = sampleRate;
        // Fixed at two channels; writeBuffer counts frames as 2 bytes per channel.
        channelCount = 2;
        this.bufferSize = bufferSize;
        this.clockSource = clockSource;
        this.hasHostClock = hasHostClock;
        audioThread = new Thread(new AudioDeviceLoop(12, this), "AirPlay-audio-device");
        try {
            audioThread.start();
        } catch (RuntimeException error) {
            // Marking the device done lets prepare return at once, and marking it closed makes
            // checkOwnerThread reject later owner calls.
            closed = true;
            threadDone = true;
            throw new AirPlayStateException("audio device thread start failed", error);
        }
    }

    /** Reports whether a timestamp is not older than 100 ms. */
    public static boolean isTimingValid(TimingSnapshot timing, long deviceTime, long nanoTime) {
        // anchorNanos 0 marks an empty snapshot, and deviceTime >= anchorNanos rejects a snapshot
        // newer than the deviceTime read with it. Example: anchor 1000, deviceTime 2000 and now
        // 100_002_000 is valid; one nanosecond later it is not.
        return timing.anchorNanos > 0L && deviceTime >= timing.anchorNanos
                && nanoTime >= deviceTime && nanoTime - deviceTime <= 100_000_000L;
    }

    /** Returns the current timing if it is still valid at the given time, else null. */
    public TimingSnapshot validTimingAt(long nanoTime) {
        // deviceTime is read before currentTiming, while the device thread writes them in the
        // opposite order, so a snapshot replaced in between fails the anchor check.
        long time = deviceTime;
        TimingSnapshot timing = currentTiming;
        return !isTimingValid(timing, time, nanoTime) ? null : timing;
    }

    /** Cancels the stream on a daemon thread; a start failure is recorded for the owner. */
    public void cancelAsync(AudioTrackOutput stream, boolean closing) {
        if (stream == null) {
            return;
        }
        try {
            Thread thread = new Thread(new WorkerTask(this, stream, 1), "AirPlay-audio-cancel");
            thread.setDaemon(true);
            thread.start();
        } catch (RuntimeException error) {
            // cancelling must be cleared here, or waitForCancellation would keep waiting on a
            // thread that never ran.
            synchronized (lock) {
                cancelling = false;
            }
            AirPlayStateException startFailure =
                    new AirPlayStateException("audio cancellation thread start failed", error);
            // Recording the failure makes later owner calls throw; during close it is not
            // rethrown, so close completes.
            failure = startFailure;
            LockSupport.unpark(audioThread);
            if (!closing) {
                throw startFailure;
            }
        } catch (Error error) {
            synchronized (lock) {
                cancelling = false;
            }
            failure = error;
            LockSupport.unpark(audioThread);
            throw error;
        }
    }

    @Override public void prepare() {
        boolean interrupted = false;
        // threadDone is set in the device thread's finally block. An interrupt does not end the
        // wait and is restored afterwards.
        while (!threadDone) {
            try {
                audioThread.join();
            } catch (InterruptedException error) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override public void start(long id) { setCommand(START, id); }

    @Override public void resume(long id) { setCommand(PLAY, id); }

    @Override public void startWithPresentation(long id) { setCommand(FLUSH, id); }

    /**
     * These getters report the snapshot of the last collected write; snapshot fills each field
     * from the track call of the same name.
     */
    @Override public long getFramesWritten() { return latestTiming.hostTime; }

    /**
     * The argument is not used; the value is what the track mapped for the device thread's clock
     * when that snapshot was taken.
     */
    @Override public long mapPresentationTime(long time) { return latestTiming.streamPosition; }

    @Override public void updateRate(long id, long time, FadeState fade) {
        checkOwnerThread(id);
    }

    @Override public boolean hasPendingData() {
        synchronized (lock) { return pcmPending; }
    }

    @Override public boolean isReady() {
        // muted holds the track's isReady result.
        return currentTiming.muted;
    }

    @Override public boolean isReleased() {
        return threadDone && playbackState.running;
    }

    @Override public void fillPresentationInfo(long id, long time, FadeState output) {
        checkOwnerThread(id);
        TimingSnapshot timing = validTimingAt(time);
        // Needs a fresh snapshot and a fade timestamp no more than 100 ms before time, both in
        // nanoseconds; otherwise only valid = false is written.
        boolean valid = timing != null && timing.fade.valid
                && time >= timing.fade.timestampNs && time - timing.fade.timestampNs <= 100_000_000L;
        output.valid = valid;
        if (valid) {
            FadeState fade = timing.fade;
            output.frameIndex = fade.frameIndex;
            output.mediaTimeUs = fade.mediaTimeUs;
            output.timestampNs = fade.timestampNs;
            output.offsetUs = fade.offsetUs;
        }
    }

    @Override public long getPlaybackTime(long id) {
        checkOwnerThread(id);
        TimingSnapshot timing = validTimingAt(System.nanoTime());
        return timing == null ? -1L : timing.outputTime;
    }

    @Override public int tryPlay(long id, long time) {
        checkOwnerThread(id);
        // The unpark makes a new snapshot follow soon. Returning 1 without a valid snapshot
        // matches the default syncState.
        LockSupport.unpark(audioThread);
        TimingSnapshot timing = validTimingAt(System.nanoTime());
        return timing == null ? 1 : timing.syncState;
    }

    @Override public void queryTiming(long id, PlaybackPosition output) {
        // The defaults are written before the owner check, so a throwing call still leaves -1 and
        // 0.
        output.positionUs = -1L; output.sampleTimeNs = 0L;
        checkOwnerThread(id);
        long time = deviceTime;
        TimingSnapshot timing = currentTiming;
        if (isTimingValid(timing, time, System.nanoTime()) && timing.outputTime >= 0L) {
            output.positionUs = timing.outputTime;
            // sampleTimeNs is when the snapshot was published, not when it was taken.
            output.sampleTimeNs = time;
        }
    }

    @Override public boolean flush(long id) {
        checkOwnerThread(id); lastWritePartial = false; AudioTrackOutput stream = null;
        synchronized (lock) {
            // A flush the device thread has not applied yet is refused without changes.
            if (expectedGeneration != generation) return false;
            generation += 1; pcmReady = false; pcmPending = false; pendingBuffer = null;
            // The empty snapshot makes the timing getters report nothing until the device thread
            // publishes again after its flush.
            currentTiming = new TimingSnapshot(); if (cancelOnClose && activeStream != null && !cancelling) {
                cancelling = true; stream = activeStream;
            }
        }
        // The cancellation thread starts outside the lock; a failure to start it throws here.
        cancelAsync(stream, false); LockSupport.unpark(audioThread); return true;
    }

    @Override public long getSilentFrames() { return latestTiming.latency; }

    @Override public long getLatencyOffset() { return latestTiming.delay; }

    @Override public long getResyncCount() { return latestTiming.mediaTime; }

    @Override public int writeBuffer(long id, long time, ByteBuffer output) {
        checkOwnerThread(id);
        synchronized (lock) {
            if (expectedGeneration != generation) return 1;
            if (pcmPending) {
                // Until its result is collected, the caller must pass the same buffer at the same
                // position; 1 means the result is not ready yet.
                if (pendingBuffer != output || pendingPosition != output.position()) {
                    throw new IllegalStateException("pending PCM buffer changed");
                }
                if (!pcmReady) return 1;
                ((Buffer) output).position(pendingPosition + pendingConsumed);
                // lastWritePartial is true whenever any byte was consumed, and isSilent reads it
                // once.
                lastWritePartial = pendingConsumed > 0;
                latestTiming = pendingOutput; pendingOutput = null;
                pcmReady = false; pcmPending = false; pendingBuffer = null;
                return pendingResult;
            }
            // Input must be a direct buffer of 1 to 65536 bytes in whole 4-byte frames, with a
            // time that is not negative. Example: 4100 bytes pass, 4102 are rejected.
            if (!output.isDirect() || output.remaining() == 0
                    || output.remaining() > pcmBuffer.capacity()
                    || output.remaining() % (channelCount * 2) != 0 || time < 0L) {
                throw new IllegalArgumentException("invalid PCM mailbox input");
            }
            ((Buffer) pcmBuffer).clear(); pcmBuffer.put(output.duplicate()); ((Buffer) pcmBuffer).flip();
            // Copying through a duplicate leaves output's position for the collecting call to
            // advance.
            pendingBuffer = output; pendingPosition = output.position();
            pendingTimestamp = time; pcmPending = true; pcmReady = false;
        }
        LockSupport.unpark(audioThread); return 1;
    }

    @Override public boolean isSilent() {
        boolean result = lastWritePartial; lastWritePartial = false; return result;
    }

    @Override public boolean isStalled(long id, long time) {
        checkOwnerThread(id);
        // time arrives in microseconds and is scaled to nanoseconds; snapshot passes nowNs / 1000.
        TimingSnapshot timing = validTimingAt(time * 1_000L);
        return timing != null && timing.paused;
    }

    @Override public void setPlayoutEpoch(long id, long value) {
        checkOwnerThread(id);
        if (value < 0L || value > 500_000L) {
            throw new IllegalArgumentException("invalid epoch");
        }
        synchronized (lock) { epoch = value; } LockSupport.unpark(audioThread);
    }

    @Override public void setVolume(long id, float value) {
        checkOwnerThread(id);
        if (Float.isNaN(value) || value < 0f || value > 1f) {
            throw new IllegalArgumentException("invalid volume");
        }
        synchronized (lock) { volume = value; } LockSupport.unpark(audioThread);
    }

    @Override public void close() {
        // Uses its own thread check instead of checkOwnerThread, so close still works after a
        // device failure, and a second call returns quietly.
        if (Thread.currentThread() != ownerThread) {
            throw new IllegalStateException("wrong legacy PCM owner");
        }
        lastWritePartial = false; AudioTrackOutput stream = null;
        synchronized (lock) {
            if (closed) return;
            // Bumping generation also discards any result the device thread is about to publish.
            closed = true; generation += 1; pcmReady = false; pcmPending = false; pendingBuffer = null;
            currentTiming = new TimingSnapshot();
            if (cancelOnClose && activeStream != null && !cancelling) {
                cancelling = true;
                stream = activeStream;
            }
        }
        cancelAsync(stream, true);
        LockSupport.unpark(audioThread);
    }

    /**
     * The audio device thread (AudioDeviceLoop kind 12). It owns the AudioTrackOutput, so every
     * track call happens here: it applies flushes, commands, epoch and volume, serves the PCM
     * mailbox, and publishes a fresh TimingSnapshot on every pass (at most 5 ms apart, well inside
     * the 100 ms that validTimingAt accepts).
     */
    public void runDevice() {
        AudioTrackOutput stream = null;
        long appliedEpoch = -1L;
        float appliedVolume = -1f;
        try {
            // The track is created on this thread, and once activeStream is set, flush and close
            // can cancel it.
            stream = new AudioTrackOutput(sessionId, sampleRate, channelCount, bufferSize, clockSource,
                    hasHostClock, playbackState);
            synchronized (lock) {
                activeStream = stream;
                cancelOnClose = true;
            }
            while (true) {
                boolean flushDue;
                int nextCommand;
                long nextEpoch;
                float nextVolume;
                boolean writeDue;
                long writeTimestamp;
                long writeGeneration;
                // Shared state is copied under the lock, and the track is then called outside it,
                // so owner calls never wait on track calls.
                synchronized (lock) {
                    if (closed) break;
                    flushDue = expectedGeneration != generation;
                    nextCommand = command;
                    // Reading clears the command, so each one is applied once.
                    command = 0;
                    nextEpoch = epoch;
                    nextVolume = volume;
                    writeDue = pcmPending && !pcmReady && !flushDue;
                    writeTimestamp = pendingTimestamp;
                    writeGeneration = generation;
                }
                if (flushDue) {
                    // The cancel thread pauses the track until cancelOnClose is cleared; the
                    // flush itself runs here, on the owner thread.
                    synchronized (lock) { cancelOnClose = false; }
                    waitForCancellation();
                    stream.flush(sessionId);
                    synchronized (lock) {
                        // If another flush arrived meanwhile, generation is already past
                        // writeGeneration, and the next pass flushes again.
                        expectedGeneration = writeGeneration;
                        cancelOnClose = true;
                    }
                    // A flush pass publishes no snapshot.
                    continue;
                }
                if (nextCommand == PLAY) stream.resume(sessionId);
                else if (nextCommand == START) stream.start(sessionId);
                else if (nextCommand == FLUSH) stream.startWithPresentation(sessionId);
                // The -1 starting values force the first epoch and volume to be applied.
                if (nextEpoch != appliedEpoch) {
                    stream.setPlayoutEpoch(sessionId, nextEpoch);
                    appliedEpoch = nextEpoch;
                }
                if (nextVolume != appliedVolume) {
                    stream.setVolume(sessionId, nextVolume);
                    appliedVolume = nextVolume;
                }
                if (writeDue) {
                    int start = pcmBuffer.position();
                    int result = stream.writeBuffer(sessionId, writeTimestamp, pcmBuffer);
                    // The track advances pcmBuffer's position by the bytes it took.
                    int consumed = pcmBuffer.position() - start;
                    TimingSnapshot written = snapshot(stream);
                    synchronized (lock) {
                        // A flush or close meanwhile drops the result with its write.
                        if (writeGeneration == generation && pcmPending) {
                            pendingConsumed = consumed;
                            pendingResult = result;
                            pendingOutput = written;
                            pcmReady = true;
                        }
                    }
                }
                currentTiming = snapshot(stream);
                deviceTime = System.nanoTime();
                // Sleeps 1 ms after a write and 5 ms otherwise; an owner unpark wakes it early.
                LockSupport.parkNanos(writeDue ? AUDIO_WAIT_NS : 5 * AUDIO_WAIT_NS);
            }
        } catch (RuntimeException | Error error) {
            failure = error;
        } finally {
            // Clearing activeStream stops new cancellations, and one already running is awaited
            // before the track is closed.
            synchronized (lock) {
                cancelOnClose = false;
                activeStream = null;
            }
            waitForCancellation();
            try {
                if (stream != null) stream.close();
            } catch (RuntimeException error) {
                if (failure == null) failure = error;
            }
            // threadDone is set only after the track is closed, and then the owner is woken.
            threadDone = true;
            LockSupport.unpark(ownerThread);
        }
    }

    /** One reading of the track, in the fields the owner-side getters report. */
    public TimingSnapshot snapshot(AudioTrackOutput stream) {
        TimingSnapshot timing = new TimingSnapshot();
        long nowNs = System.nanoTime();
        // The anchor is taken before the track is read, so it is never later than the deviceTime
        // published after it.
        timing.anchorNanos = nowNs;
        timing.outputTime = stream.getPlaybackTime(sessionId);
        timing.hostTime = stream.getFramesWritten();
        // Times passed to the track are in microseconds, except for fillPresentationInfo and
        // updateRate, which get nanoseconds.
        timing.streamPosition = stream.mapPresentationTime(nowNs / 1_000L);
        timing.mediaTime = stream.getResyncCount();
        timing.delay = stream.getLatencyOffset();
        timing.latency = stream.getSilentFrames();
        timing.syncState = stream.tryPlay(sessionId, nowNs / 1_000L);
        timing.muted = stream.isReady();
        timing.paused = stream.isStalled(sessionId, nowNs / 1_000L);
        stream.fillPresentationInfo(sessionId, nowNs, timing.fade);
        stream.updateRate(sessionId, nowNs, timing.fade);
        return timing;
    }

    /** Stores a command for the audio device thread and wakes it. */
    public void setCommand(int value, long id) {
        checkOwnerThread(id);
        synchronized (lock) { command = value; }
        LockSupport.unpark(audioThread);
    }

    /** Waits until a running cancellation has finished. */
    public void waitForCancellation() {
        while (true) {
            synchronized (lock) {
                if (!cancelling) {
                    return;
                }
            }
            LockSupport.parkNanos(AUDIO_WAIT_NS);
        }
    }

    /** Checks the calling thread, the session id and a failure of the audio device thread. */
    public void checkOwnerThread(long id) {
        if (Thread.currentThread() != ownerThread || id != sessionId || closed) {
            throw new IllegalStateException("stale legacy PCM owner");
        }
        // A LinkageError is rethrown as it is, and any other failure is wrapped.
        if (failure instanceof LinkageError) {
            throw (LinkageError) failure;
        }
        if (failure != null) {
            throw new AirPlayStateException("audio device owner failed", failure);
        }
    }

}
