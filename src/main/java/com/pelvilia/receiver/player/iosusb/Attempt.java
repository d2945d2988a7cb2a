/*
 * Holds the shared state of one USB mirroring playback attempt: a producer fills the video and
 * audio packet queues, and two worker threads created by start() drain them. Queue contents and
 * byte counters are guarded by queueLock. generationId ties queued video and sync samples to the
 * current stream. Audio stays in syncing mode until a sync sample for the current generation
 * arrives, then drops packets whose mapped time has passed. close() stops both workers, clears the
 * queues and throws if a worker or the frame decoder has not finished within the waits it allows.
 */
package com.pelvilia.receiver.player.iosusb;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.pelvilia.receiver.airplay.TxtRecord;
import decoding.FrameDecoder;
import support.TimeMapper;
import timing.ClockMapping;

import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

/**
 * Decodes the USB mirroring video and audio streams on two owner threads.
 */
public final class Attempt implements Closeable {
    public final Surface source;
    public final SessionCallbacks host;
    /**
     * Monitor for both packet deques, their byte counters and the sync and stabilizing fields that
     * nextVideoPacket and onSyncSample update.
     */
    public final Object queueLock = new Object();
    public final ArrayDeque<MediaPacket> videoPackets = new ArrayDeque<>();
    public final ArrayDeque<MediaPacket> audioPackets = new ArrayDeque<>();
    /**
     * Its mapping, read under the mapper's own monitor, turns audio packet timestamps into
     * microseconds on the System.nanoTime scale for the late-packet test in nextAudioPacket.
     */
    public final TimeMapper media = new TimeMapper(15);
    /**
     * close() closes this directly only when no audio owner was ever created; otherwise it only
     * polls the released flag.
     */
    public final FrameDecoder processor = new FrameDecoder();
    /**
     * Lets reportError forward a failure to the session at most once, however many threads report.
     */
    public final AtomicBoolean terminal = new AtomicBoolean();
    /**
     * Set by close(); it keeps start() from launching workers afterwards and is the first
     * condition of isRetired().
     */
    public final AtomicBoolean done = new AtomicBoolean();
    /**
     * Running totals of data lengths of queued packets, lowered on each removal and zeroed when
     * close() clears the queues.
     */
    public int videoBytes;
    public int audioBytes;
    public boolean opening;
    public boolean syncing;
    public TxtRecord activeStream;
    public Thread videoOwner;
    public Thread audioOwner;
    public volatile boolean running;
    public volatile float volume;
    /**
     * nextVideoPacket hands out packets only to callers passing this value, and onSyncSample
     * ignores samples tagged with any other value.
     */
    public volatile long generationId;
    public volatile boolean stabilizing;
    /**
     * Length of the current run of calm sync samples, capped at 6; stableSinceNs is the clock
     * value at the run's first sample.
     */
    public int stableCount;
    public long stableSinceNs;
    /**
     * Frames are channelCount * 2 bytes (16-bit samples), and both values divide in
     * nextAudioPacket, so they must be nonzero before audio syncing starts.
     */
    public int sampleRate;
    public int channelCount;
    /**
     * waitUntil stops waiting as soon as this differs from the generation it was given.
     */
    public volatile long playbackGeneration;
    public boolean inputEnded;
    public boolean drainQueued;
    public long syncedGeneration;
    public long audioCfgKnownTime;
    public long pendingInputSubmit;
    /**
     * PCM intake state (IosUsbDevices feeds audioPackets): backlog mode allows a deeper queue until
     * the worker has caught up, and a discontinuity stays flagged until audio has synced again.
     */
    public boolean backlogMode;
    public boolean discontinuity;
    public boolean clockStarted;
    public long lastTimestamp;
    public long producedSequence;
    public long consumedSequence;

    public Attempt(Surface source, SessionCallbacks callbacks) {
        // The -1 values keep these fields apart from their zero defaults; for syncedGeneration
        // this means generation 0 is not counted as synced before its first sync sample.
        syncedGeneration = -1L;
        audioCfgKnownTime = -1L;
        pendingInputSubmit = -1L;
        this.source = source;
        this.host = callbacks;
    }

    /**
     * Pause and flush discard queued audio before release; each step has its own catch so a
     * failing pause still lets release run, and a null track only throws caught
     * NullPointerExceptions.
     */
    public static void releaseTrack(AudioTrack track) {
        try {
            track.pause();
            track.flush();
        } catch (RuntimeException ignored) { }
        try {
            track.release();
        } catch (RuntimeException ignored) { }
    }

    public static void releaseCodec(MediaCodec codec) {
        // A null codec returns early; a stop that throws still lets release run.
        if (codec == null) return;
        try {
            codec.stop();
        } catch (RuntimeException ignored) { }
        try {
            codec.release();
        } catch (RuntimeException ignored) { }
    }

    /** Returns the size under sizeKey, narrowed to the crop window when one is valid. */
    public static int croppedSize(MediaFormat format, String sizeKey, String startKey, String endKey) {
        int size = format.getInteger(sizeKey);
        if (format.containsKey(startKey) && format.containsKey(endKey)) {
            int start = format.getInteger(startKey);
            int end = format.getInteger(endKey);
            // Example: size 1920, start 0, end 1279 gives 1280; an end of 1920 fails end < size,
            // so the full 1920 is kept.
            if (start >= 0 && end >= start && end < size) {
                size = end - start + 1;
            }
        }
        return size;
    }

    public final void reportError(String sanitizedReason) {
        // Clears running before the once-only check so workers stop even when a failure was
        // already reported; the same reason fills both arguments of fail.
        running = false;
        if (terminal.compareAndSet(false, true)) host.session.fail(sanitizedReason, sanitizedReason);
    }

    /**
     * Synchronized with start() and close() so the owner fields are read consistently; true only
     * after close(), with each owner never created or finished, and the decoder released.
     */
    public final synchronized boolean isRetired() {
        return done.get()
                && (videoOwner == null || !videoOwner.isAlive())
                && (audioOwner == null || !audioOwner.isAlive())
                && processor.released;
    }

    public final void onSyncSample(long observationGeneration, long clockNs) {
        synchronized (queueLock) {
            // Samples from an old generation change nothing, which keeps audio from syncing to a
            // stream that has been replaced.
            if (generationId != observationGeneration) return;
            // Recorded before the stabilizing check, so audio can leave syncing even when
            // stabilization is not active.
            syncedGeneration = observationGeneration;
            if (!stabilizing) return;
            // More than three queued video packets means the decoder is behind, so the calm run
            // starts over.
            if (videoPackets.size() > 3) {
                stableCount = 0;
                return;
            }
            if (stableCount == 0) stableSinceNs = clockNs;
            if (stableCount < 6) stableCount++;
            // Example: samples every 50 ms from t0 reach count 6 at t0+250 ms and clear
            // stabilizing; samples every 10 ms reach 6 at t0+50 ms and hold there until one
            // arrives at least 250 ms after t0.
            if (stableCount == 6 && clockNs - stableSinceNs >= 250_000_000L) {
                stabilizing = false;
            }
        }
    }

    @Override
    public final void close() {
        // Under this monitor so start() cannot create owners concurrently; if start never ran, no
        // audio owner exists and the decoder is closed here.
        synchronized (this) {
            done.set(true);
            running = false;
            if (audioOwner == null) processor.close();
        }
        Thread current = Thread.currentThread();
        for (Thread owner : new Thread[]{videoOwner, audioOwner}) {
            // Skips the calling thread so a worker can call close() without joining itself.
            if (owner == null || owner == current) continue;
            owner.interrupt();
            try {
                owner.join(1_000L);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag and moves on to the next owner instead of aborting
                // the shutdown.
                Thread.currentThread().interrupt();
            }
        }
        // Queues are cleared only after the owners were stopped or their one-second joins ran out.
        synchronized (queueLock) {
            videoPackets.clear();
            audioPackets.clear();
            videoBytes = 0;
            audioBytes = 0;
        }
        // Polls every 2 ms for at most one second for the decoder to report released.
        long deadlineNs = System.nanoTime() + 1_000_000_000L;
        while (!processor.released && System.nanoTime() < deadlineNs) {
            LockSupport.parkNanos(2_000_000L);
        }
        Thread video = videoOwner;
        if (video == null || !video.isAlive()) {
            Thread audio = audioOwner;
            if ((audio == null || !audio.isAlive()) && processor.released) {
                return;
            }
        }
        // Retired is false while any owner is alive or the decoder is unreleased; isRetired() can
        // be checked again later.
        throw new IllegalStateException("USB decoder owner has not retired");
    }

    public final synchronized void start() {
        // Does nothing after close() or on a second call, so each attempt gets at most one pair of
        // owners.
        if (done.get() || videoOwner != null) return;
        running = true;
        // Worker index 0 drives video and 1 drives audio; both are daemon threads so they never
        // keep the process alive.
        videoOwner = new Thread(new IosUsbWorker(this, 0), "IosUsbVideo");
        audioOwner = new Thread(new IosUsbWorker(this, 1), "IosUsbAudio");
        videoOwner.setDaemon(true);
        audioOwner.setDaemon(true);
        videoOwner.start();
        audioOwner.start();
    }

    public final MediaPacket nextAudioPacket(long nowNs) {
        if (syncing) {
            // No audio is released until a sync sample for the current generation has arrived.
            if (syncedGeneration != generationId) return null;
            int frameBytes = channelCount * 2;
            while (true) {
                MediaPacket head = audioPackets.peekFirst();
                if (head == null) break;
                // Example: 48 kHz stereo, 3840 bytes is 960 frames, so 960 * 1000000 / 48000 =
                // 20000 us.
                long durationUs = head.data.length / frameBytes * 1_000_000L / sampleRate;
                TimeMapper mapper = media;
                long timestamp = head.timestamp;
                boolean late;
                synchronized (mapper) {
                    ClockMapping mapping = (ClockMapping) mapper.mapping;
                    if (mapping != null && timestamp >= 0L) {
                        long mapped = mapping.map(timestamp);
                        // Late means the packet would have finished playing before now; a negative
                        // mapped time, a negative timestamp or no mapping stops the dropping.
                        late = mapped >= 0L && mapped < nowNs / 1000L - durationUs;
                    } else {
                        late = false;
                    }
                }
                if (!late) break;
                audioBytes -= audioPackets.removeFirst().data.length;
            }
            // If every queued packet was late, syncing stays on and the next call tries again.
            if (audioPackets.isEmpty()) return null;
            // The first packet that is not late ends syncing and clears the discontinuity flag; it
            // is returned just below.
            syncing = false;
            discontinuity = false;
        }
        MediaPacket packet = audioPackets.pollFirst();
        if (packet != null) {
            audioBytes -= packet.data.length;
            consumedSequence++;
        }
        return packet;
    }

    /**
     * Audio starts, or restarts after a backwards jump or dropped chunks: the next packets wait for
     * the video's sync sample and late ones are dropped. Callers hold queueLock.
     */
    public final void resyncAudio() {
        syncing = true;
    }

    public final MediaPacket nextVideoPacket(long generation) {
        synchronized (queueLock) {
            // A caller holding an old generation gets null, as it does when the queue is empty.
            if (generation == generationId) {
                MediaPacket packet = videoPackets.pollFirst();
                if (packet != null) videoBytes -= packet.data.length;
                return packet;
            }
        }
        return null;
    }

    public final void waitUntil(long targetUs, long generation) throws InterruptedException {
        // Sleeps in 1 ms steps until within 2000 us of targetUs (nanoTime scale), so a target 10
        // ms ahead takes about 8 sleeps; it returns early when running clears or
        // playbackGeneration changes.
        while (running && playbackGeneration == generation
                && targetUs > System.nanoTime() / 1000L + 2000L) {
            Thread.sleep(1L);
        }
    }

}
