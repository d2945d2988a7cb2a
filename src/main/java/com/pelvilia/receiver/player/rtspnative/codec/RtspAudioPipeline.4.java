package com.pelvilia.receiver.player.rtspnative.codec;

import app.runtime.control.RuntimeCommand;
import listener.PlaybackListener;
import app.playback.AudioTrackManager;
import app.playback.ChunkedLineParser;
import app.playback.ClockOffset;
import app.playback.CodecStateException;
import app.playback.PausableClock;
import app.playback.PipelineCounters;
import app.playback.PlaybackSpeedPolicy;
import app.playback.PlaybackState;
import app.playback.PlaybackStateTracker;
import playback.PlaybackTimer;
import app.playback.PooledBuffer;
import playback.RateAdaptation;
import app.playback.RenderGate;
import playback.RtspEventSink;
import app.playback.SequenceCounter;
import playback.SlowCallMonitor;
import app.playback.StallRecoveryStateMachine;
import app.playback.StretchStream;
import app.playback.SyncController;
import app.playback.TimeMath;
import app.playback.TimeSegment;
import playback.TimeStretcher;
import app.playback.TimeWindow;
import app.playback.TimestampUnwrapper;
import app.playback.TrackTask;
import rate.AdmissionPolicy;
import rate.RateState;

import android.media.AudioTrack;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class RtspAudioPipeline {
    public TrackTask audioSession;
    public volatile int lastWriteResult;
    public volatile int lastWriteSize;
    public volatile int lastWriteOffset;
    public volatile int lastWriteLimit;
    public volatile boolean flushPending;
    public volatile int lastWriteFrameSize;
    public volatile long syncOffsetUs;
    public volatile boolean eosReceived;
    public volatile long lastWriteDurationMs;
    public long framesWritten;
    public volatile boolean devicePrimed;
    public long lastPositionTime;
    public boolean positionStalled;
    public long lastCommitTime;
    public short lastSampleLeft;
    public short lastSampleRight;
    public boolean hasLastSample;
    public long startTime;
    public volatile long lastWriteGeneration;
    public volatile long lastWriteSessionId;
    public volatile AudioTrack audioTrack;
    public int trackBufferSize;
    public long basePositionUs;
    public volatile int playState;
    public volatile boolean drainDone;
    public volatile boolean deviceWorkerBusy;
    public volatile boolean codecWorkerBusy;
    public PlaybackListener listener;
    public final AtomicLong sequence;
    public final StretchStream inputQueue;
    public final PlaybackSpeedPolicy rateController;
    public final RenderGate bufferTracker;
    public final PipelineCounters stats;
    public final SlowCallMonitor clockSamples;
    public final PlaybackTimer playbackTimer;
    public final AtomicBoolean closed;
    public final AtomicBoolean cancelled;
    public final PlaybackStateTracker clockState;
    public final PausableClock writeProgress;
    public final AudioTrackManager trackManager;
    public final AtomicBoolean codecThreadFailed;
    public final AtomicReference lastError;
    public final AtomicBoolean inputEndRequested;
    public final AtomicLong generation;
    public final AtomicLong expectedToken;
    public final AtomicLong pendingSeekMs;
    public final AtomicLong resyncCount;
    public final AtomicLong audioReadCount;
    public volatile String audioCodecName;
    public volatile String audioDecoderName;
    public final AtomicLong commitCount;
    public final AtomicLong committedBytes;
    public final AtomicLong bufferUnderrunCount;
    public final AtomicLong latencyUs;
    public final AtomicLong bufferedTime;
    public final AtomicLong mediaTime;
    public final AtomicLong positionStallCount;
    public volatile TimeWindow anchor;
    public final AtomicLong driftFrames;
    public final AtomicLong bytesOut;
    public final AtomicLong lastPresentationUs;
    public final AtomicLong discardCount;
    public final AtomicLong audioStallUs;
    public final AtomicLong deadlineCount;
    public final AtomicLong backpressureEvents;
    public final RtspEventSink driftState;
    public final AtomicLong rateChangeCount;
    public volatile int currentRate;
    public final AtomicLong presentedTime;
    public final TimestampUnwrapper jitterBuffer;
    public final TimeMath playbackStats;
    public final PlaybackState ackTracker;
    public final AdmissionPolicy scheduler;
    public final AtomicBoolean resetPending;
    public final StallRecoveryStateMachine clockSync;
    public final ClockOffset driftMonitor;
    public volatile long lastSyncOffsetMs;
    public long lastDeviceNs;
    public long resyncStartPosition;
    public long resyncPendingSince;
    public final RuntimeCommand audioClock;
    public final RateAdaptation rateAdaptation;
    public final boolean rateAdaptationEnabled;

    public final void onStreamEnded() {
        // The busy flag makes this block run once. After that, isTrackActive rejects every write.
        if (!codecWorkerBusy) {
            codecWorkerBusy = true;
            playbackTimer.reset();
            long now = nowMs();
            // A negative value means not yet set. The counter increments only on the first set.
            if (playbackStats.playUs < 0L) {
                playbackStats.durationUs++; // start once
                playbackStats.playUs = Math.max(0L, now);
            }
        }
        updatePlayback();
    }

    public final void captureLastSample(byte[] data, int len, int channels) {
        // 16-bit samples: one channel is 2 bytes per frame. Any other count is treated as two
        // channels, 4 bytes.
        int frameSize = (channels == 1 ? 1 : 2) * 2;
        // The length is clamped to the array. A null, empty or sub-frame input leaves the previous
        // sample untouched.
        int frames = data == null ? 0 : Math.max(0, Math.min(len, data.length)) / frameSize;
        if (frames == 0) {
            return;
        }
        int off = (frames - 1) * frameSize;
        lastSampleLeft = readShortLE(off, data);
        // Mono reuses the one sample for both sides.
        lastSampleRight = channels == 1 ? lastSampleLeft : readShortLE(off + 2, data);
        hasLastSample = true;
    }

    public final void onDrainComplete() {
        // Runs once. Setting drainDone also makes isTrackActive reject later writes.
        if (!drainDone) {
            drainDone = true;
            playbackTimer.reset();
            long now = nowMs();
            if (playbackStats.startUs < 0L) {
                playbackStats.positionBaseUs++; // only once
                playbackStats.startUs = Math.max(0L, now);
            }
            mediaTime.get();
            presentedTime.get();
            flushCounters();
        }
    }

    public final void onStallStarted() {
        // Runs once. Setting the flag blocks further writes through isTrackActive.
        if (!deviceWorkerBusy) {
            deviceWorkerBusy = true;
            playbackTimer.reset();
            long now = nowMs();
            if (playbackStats.pausedUs < 0L) {
                playbackStats.fallbackUs++; // only count once
                playbackStats.pausedUs = Math.max(0L, now);
            }
        }
    }

    public final void adjustPlaybackRate(AudioTrack track,
                                         int sampleRate, long presentationPositionUs) {
        if (!rateAdaptationEnabled) {
            return;
        }
        long now = nowMs();
        int rate = ((RateState) rateAdaptation.state).computeRate(presentationPositionUs, now);
        // Rate computation runs before these checks, so the state updates even when nothing is
        // applied.
        if (track == null || sampleRate <= 0 || rate == currentRate) {
            return;
        }
        try {
            // The rate is in thousandths, and setPlaybackRate takes a sample rate in Hz. For
            // example, 48000 * 1020 / 1000 = 48960. The product is computed in long, capped to int
            // and kept at least 1.
            if (track.setPlaybackRate(Math.max(1, (int) Math.min(2147483647L, (long) sampleRate * rate / 1000L))) != AudioTrack.SUCCESS) {
                // A rejected speed-up stops the fast stall recovery.
                if (rate > 1000) {
                    synchronized (clockSync) {
                        clockSync.fastRecovery = false;
                    }
                }
                return;
            }
            currentRate = rate;
            RateState rateState = (RateState) rateAdaptation.state;
            int tolerance = rateState.tolerance;
            // The state only records rates within ±tolerance of 1000; others are stored as 1000
            // even though currentRate keeps the applied value. For example, with tolerance 50,
            // 1040 is stored and 1100 is stored as 1000.
            rateState.targetRate = rateState.appliedRate = rate >= 1000 - tolerance && rate <= tolerance + 1000 ? rate : 1000;
            rateState.pendingSince = -1L;
            rateState.lastChangeMs = Math.max(0L, now);
            rateChangeCount.incrementAndGet();
        } catch (Throwable ignored) {
            if (rate > 1000) {
                clockSync.setFastRecovery(false);
            }
        }
    }

    public final void resetTimingState() {
        // getAndSet makes one request clear the state at most once, even with concurrent callers.
        if (!resetPending.getAndSet(false)) {
            return;
        }
        ackTracker.firstMediaTime = Long.MIN_VALUE;
        ackTracker.lastMediaTime = Long.MIN_VALUE;
        ackTracker.mediaTimeValid = false;
        ackTracker.firstWallTime = Long.MIN_VALUE;
        ackTracker.lastWallTime = Long.MIN_VALUE;
        ackTracker.wallTimeValid = false;
        ackTracker.lastResetTime = Long.MIN_VALUE;

        AdmissionPolicy s = scheduler;
        s.startTime = Long.MIN_VALUE;
        s.endTime = Long.MIN_VALUE;
        s.count = 0L;
    }

    public final void updateTimestamp(long mediaTs, long now, SequenceCounter tracker, long seq) {
        boolean advancedMediaBoundary = false;
        synchronized (tracker) {
            // Packets from an older sequence are dropped without touching the frontier.
            if (!tracker.matches(seq)) {
                return; // stale packet
            }
            long finalMediaTs = Math.max(0L, mediaTs);
            inputEndRequested.set(true);
            // Only advance the media frontier
            if (finalMediaTs > anchor.position) {
                raiseMax(mediaTime, finalMediaTs);
                anchor = new TimeWindow(finalMediaTs, Math.max(0L, now), 0);
                advancedMediaBoundary = true;
            }
        }
        if (advancedMediaBoundary) {
            Math.max(0L, mediaTs);
            flushCounters();
        }
    }

    public final boolean isInSyncWindow(long o, long n) {
        // Offsets count as the same sync burst only within 100 ms, and only while a sync is
        // pending.
        return flushPending && o >= 0L && n >= o && (n - o) <= 100L;
    }

    public final int writePcm(AudioTrack track, byte[] data, int offset, int length, int limit, int frameSize, boolean markEnd, long epoch) {
        // A write for another track or a stale generation never reaches the device. It only ticks
        // the no-progress clock.
        if (!isTrackActive(track) || epoch != generation.get()) {
            writeProgress.tick(nowMs());
            return 0;
        }
        PausableClock c = writeProgress;
        long n0 = nowMs();
        if (c.running && c.lastTime >= 0L) {
            c.lastTime = n0;
        }
        c.running = false;
        long start = nowMs();
        long callStart = nowMs();
        int written;
        try {
            written = track.write(data, offset, length);
        } finally {
            long callEnd = nowMs();
            clockSamples.recordSlowCall(callStart, callEnd, 0);
        }
        long finish = nowMs();
        lastWriteGeneration = epoch;
        TrackTask s = audioSession;
        lastWriteSessionId = s != null ? s.id : 0L;
        lastWriteResult = written;
        lastWriteSize = length;
        lastWriteOffset = offset;
        lastWriteLimit = limit;
        lastWriteFrameSize = frameSize;
        eosReceived = markEnd;
        lastWriteDurationMs = Math.max(0L, finish - start);
        // A failed write whose track or generation went stale during the call is treated as no
        // progress rather than an error.
        if (written <= 0 && (!isTrackActive(track) || epoch != generation.get())) {
            writeProgress.tick(start);
            return 0;
        }
        clock:
        {
            // Negative results are device errors. The third argument is false only for
            // ERROR_BAD_VALUE.
            if (written < 0) {
                throw new CodecStateException(written, written == AudioTrack.ERROR_BAD_VALUE ? "WRITE_BAD_VALUE" : "WRITE_DEVICE_ERROR",
                        written != AudioTrack.ERROR_BAD_VALUE);
            }
            // Results must be whole frames and no more than requested.
            if (frameSize <= 0 || written > length || written % frameSize != 0) {
                throw new CodecStateException(written, "WRITE_INVALID_RESULT", false);
            }

            if (written > 0) {
                c.reset();
                break clock;
            }

            // Zero-byte writes add their wall time to the stall clock. After 1000 ms in total
            // without progress, a write fails.
            if (c.lastTime >= 0 && !c.running) {
                c.elapsed += Math.max(0L, finish - c.lastTime);
            }
            c.lastTime = finish;

            if (c.elapsed >= 1000L) {
                throw new CodecStateException(0, "WRITE_NO_PROGRESS", true);
            }
        }
        return written;
    }

    /**
     * Commits frames written in one write() call into media-clock tracking.
     */
    public final void commitRawPcm(AudioTrack track, PooledBuffer data, ChunkedLineParser state,
                                   boolean liquidEnded) {
        int position = state.state;
        int limit = data.length;
        int written = writePcm(track, data.data, position, limit - position,
                limit, data.encoding * 2, false, data.offsetUs);
        // A zero result covers both stale writes and writes that made no progress. Neither
        // advances the commit position or counters.
        if (written == 0) {
            return;
        }
        PooledBuffer head = (PooledBuffer) state.buffer;
        // The write must fit in the unread part of the head buffer and be whole frames of encoding
        // * 2 bytes.
        if (head == null || written <= 0
                || written > head.length - state.state
                || written % (head.encoding * 2) != 0) {
            throw new IllegalArgumentException("invalid raw PCM commit");
        }
        state.state += written;
        commitCount.incrementAndGet();
        committedBytes.addAndGet(written);
        this.framesWritten += (long) written / ((long) data.encoding * 2);
        // The sample is taken from the last whole frame before the new commit position.
        captureLastSample(data.data, state.state, data.encoding);
        lastCommitTime = state.getCurrentTimeUs();
        // Once closed, leave the track and clock alone
        if (closed.get()) {
            return;
        }
        if (!closed.get() && track != null && this.framesWritten > 0) {
            devicePrimed = true;
            updatePlayback();
        }
        int sr = data.sampleRate;
        long mediaTs = data.timeUs;
        long ticket = data.offsetUs;
        TimeWindow playback = resolvePlaybackState(track, sr);
        long pts = playback.position;
        long clock = playback.time;
        long n = nowMs();
        updateRepeatedPosition(pts, n);
        long pres = this.jitterBuffer.estimate(sr, mediaTs, pts, clock);
        this.bufferUnderrunCount.set(this.jitterBuffer.unwrapped);
        // Long.MIN_VALUE means no presentation estimate yet, so clock, resync and rate steps are
        // skipped.
        if (pres == Long.MIN_VALUE) {
            return;
        }
        raiseMax(this.presentedTime, pres);
        long media = mediaTime.get();
        this.audioClock.dispatchProgress(pres);
        // At stream end, rate adaptation gets no position.
        if (liquidEnded) {
            adjustPlaybackRate(track, sr, Long.MIN_VALUE);
            return;
        }
        // Resync and rate adaptation run only when the unwrapper holds no points.
        if (((ArrayDeque) this.jitterBuffer.points).isEmpty()) {
            AtomicLong token = expectedToken;
            resync:
            {
                // The first commit for a pending ticket only records the start position. Release
                // is judged on later commits.
                if (token.get() == ticket) {
                    if (resyncStartPosition == Long.MIN_VALUE) {
                        resyncStartPosition = pts;
                        resyncPendingSince = -1L;
                        return;
                    }
                    long n2 = Math.max(0L, n);
                    long startPosition = resyncStartPosition;
                    AtomicLong seekTime = pendingSeekMs;
                    // The token is released once the position has advanced and media leads
                    // presentation by -45000..120000 µs continuously for 300 ms. The
                    // compare-and-set makes only one caller release it.
                    if (pts > startPosition && media > 0L && pres > 0L) {
                        long error = media - pres;
                        if (error >= -45_000L && error <= 120_000L) {
                            long since = resyncPendingSince;
                            if (since < 0L) {
                                resyncPendingSince = n2;
                            } else if (n2 - since >= 300L && token.compareAndSet(ticket, 0L)) {
                                resyncCount.incrementAndGet();
                                resyncStartPosition = Long.MIN_VALUE;
                                resyncPendingSince = -1L;
                                seekTime.set(0L);
                                break resync;
                            }
                        } else {
                            resyncPendingSince = -1L;
                        }
                    } else {
                        resyncPendingSince = -1L;
                    }
                    // A pending seek that has waited 2 s also releases the token
                    long seekAt = seekTime.get();
                    if (seekAt <= 0L || n2 - seekAt < 2000L || !token.compareAndSet(ticket, 0L)) {
                        return;
                    }
                    resyncStartPosition = Long.MIN_VALUE;
                    resyncPendingSince = -1L;
                    seekTime.set(0L);
                }
            }
            long devicePosition = this.getPositionAt(nowMs());
            RtspEventSink probe = driftState;
            probe.position = devicePosition;
            probe.valid = devicePosition != Long.MIN_VALUE;
            adjustPlaybackRate(track, sr, devicePosition);
        }
    }

    public final boolean isTrackActive(AudioTrack input) {
        return input != null && input == audioTrack && !closed.get() && !cancelled.get()
                && !clockState.stopRequested.get()
                && !deviceWorkerBusy && !drainDone && !codecWorkerBusy;
    }

    public final long computeMediaPosition(long epoch, long sinkPosition, long pos, long now) {
        StretchStream queue = inputQueue;
        TimeStretcher stage = queue.stage;
        long position = Long.MIN_VALUE;
        if (stage != null && epoch == queue.epoch && epoch == stage.epoch) {
            SyncController mapper = stage.mapper;
            // Advance the mapper's output edge monotonically before interpolating.
            if (epoch == mapper.anchorPosition && sinkPosition >= mapper.sinkFrames && sinkPosition <= mapper.queuedFrames) {
                mapper.sinkFrames = sinkPosition;
                // Segments fully played out are dropped, and the last one dropped supplies the
                // checkpoint time.
                while (!mapper.segments.isEmpty() && ((TimeSegment) mapper.segments.peekFirst()).outputFrame <= mapper.sinkFrames) {
                    TimeSegment segment = (TimeSegment) mapper.segments.removeFirst();
                    mapper.pendingCheckpoint = SyncController.interpolateTime(segment, mapper.pendingAnchor = segment.outputFrame);
                }
                position = queue.stage.mapOutputPosition(epoch, sinkPosition);
                // Phase 4 means the sink passed the queued end with nothing left to map. Phase 2
                // moves to 3 on the first mapped position.
                if (sinkPosition >= queue.endPosition && position == Long.MIN_VALUE) {
                    queue.phase = 4;
                } else if (position != Long.MIN_VALUE && queue.phase == 2) {
                    queue.phase = 3;
                }
            }
        }
        if (position != Long.MIN_VALUE) {
            long end = inputQueue.endPosition;
            // Past the end of the stretch input: manage the rate return
            if (end >= 0L && end != Long.MAX_VALUE && sinkPosition > end) {
                PlaybackSpeedPolicy ctl = rateController;
                int mode = ctl.mode;
                boolean wasReturned = mode == 3;
                if (position != Long.MIN_VALUE && now >= 0L) {
                    if (mode == 2) {
                        if (PlaybackSpeedPolicy.isSet(pos)
                                && now <= ctl.maxPosition
                                && pos < 180_000L) {
                            ctl.mode = 3;
                            ctl.lastSeekPosition = position;
                            ctl.stableSince = now;
                            int base = ctl.currentRate;
                            int excess = Math.max(1, base - 1000);
                            long accumulated = Math.max(0L, pos - 80_000L);
                            // This is a ceiling division of the excess position by the per-mille
                            // speed-up. For example, pos = 120000 and rate 1040 give 40000 / 40 =
                            // 1000, a reserve of 1300, capped to 1200.
                            long ramp = (accumulated + excess - 1L) / excess;
                            long reserve = Math.max(300L, ramp + 300L);
                            // The cap depends on how fast the rate being returned from is: 1080 or
                            // more allows 1800, 1050–1079 allows 900, and lower rates allow 1200.
                            long cap = base >= 1080 ? 1_800L : base >= 1050 ? 900L : 1_200L;
                            ctl.limitPosition = PlaybackSpeedPolicy.addClamped(now, Math.min(cap, reserve));
                        }
                    } else if (mode == 3) {
                        if (position > ctl.lastSeekPosition) {
                            ctl.lastSeekPosition = position;
                            ctl.stableSince = now;
                        }
                    }
                }
                // The reduction is counted only on the transition into mode 3, not on every call
                // while in it.
                if (!wasReturned && rateController.mode == 3) {
                    stats.reduceCount += 1L;
                }
            }
            PlaybackSpeedPolicy s = rateController;
            // In mode 3 the rate comes from the policy unless the gate is active, which forces
            // 1000. All other modes report 0.
            playState = s.mode == 3
                    ? bufferTracker.active ? 1000 : s.getRate(pos, now) : 0;
        }
        return position;
    }

    public final void updateRepeatedPosition(long pos, long now) {
        now = Math.max(0L, now);
        // An unchanged position counts as one stall after 250 ms. It is not counted again until
        // the position moves.
        if (lastDeviceNs != Long.MIN_VALUE && pos == lastDeviceNs) {
            // Position unchanged: count a stall once it has lasted 250 ms
            if (now - lastPositionTime < 250L || positionStalled) {
                return;
            }
            positionStalled = true;
            positionStallCount.incrementAndGet();
            return;
        }
        lastDeviceNs = pos;
        lastPositionTime = now;
        positionStalled = false;
    }

    public final void applySyncOffset(long t, boolean s) {
        if (!s) {
            flushPending = false;
            resetOutputState();
            return;
        }
        long n = nowMs();
        long pos = lastSyncOffsetMs;
        // Offsets more than 100 ms apart, or with no sync pending, start from fresh output state.
        if (!isInSyncWindow(pos, n)) {
            resetOutputState();
        }
        // Milliseconds become microseconds with saturation, so t beyond ±Long.MAX_VALUE/1000
        // clamps instead of overflowing. For example, t = 30 gives 30000 before negation.
        long p = t > Long.MAX_VALUE / 1_000L ? Long.MAX_VALUE : t < Long.MIN_VALUE / 1_000L ? Long.MIN_VALUE : t * 1_000L;
        // The stored offset is the negated value. Long.MIN_VALUE cannot be negated, so it maps to
        // Long.MAX_VALUE. For example, t = 30 ends as -30000 µs.
        p = p == Long.MIN_VALUE ? Long.MAX_VALUE : -p;
        syncOffsetUs = p;
        lastSyncOffsetMs = n;
        flushPending = true;
        synchronized (driftMonitor) {
            long s2 = Math.max(0L, n);
            // The offset pushes one way only past +60000 µs or below -25000 µs. Anything between
            // counts as neutral.
            int d = p >= 60_000L ? 1 : p <= -25_000L ? -1 : 0;
            if (d == 0) {
                driftMonitor.direction = 0;
                driftMonitor.directionSince = -1L;
                // A neutral offset outside -20000..40000 µs is not stable enough to start decaying
                // the correction.
                if (p < -20_000L || p > 40_000L) {
                    driftMonitor.stableSince = -1L;
                } else if (driftMonitor.stableSince < 0L) {
                    driftMonitor.stableSince = s2;
                } else if (driftMonitor.offset != 0L
                        && s2 - driftMonitor.stableSince >= 1_000L
                        && s2 - driftMonitor.lastAdjust >= 250L) {
                    long c = driftMonitor.offset;
                    // After 1 s of stable offsets, the correction steps 10000 µs toward zero at
                    // most every 250 ms and never crosses it. For example, 25000 goes to 15000,
                    // then 5000, then 0.
                    c = c > 0L ? Math.max(0L, c - 10_000L) : c < 0L ? Math.min(0L, c + 10_000L) : c;
                    driftMonitor.offset = c;
                    driftMonitor.lastAdjust = s2;
                    driftMonitor.stableSince = s2;
                }
            } else {
                driftMonitor.stableSince = -1L;
                // A direction change restarts the 100 ms hold before any correction is applied.
                if (d != driftMonitor.direction) {
                    driftMonitor.direction = d;
                    driftMonitor.directionSince = s2;
                } else if (driftMonitor.directionSince >= 0L && s2 - driftMonitor.directionSince >= 100L
                        && s2 - driftMonitor.lastAdjust >= 250L) {
                    // The correction moves 10000 µs per step and stays within -30000..60000 µs.
                    driftMonitor.offset = Math.max(-30_000L, Math.min(60_000L, driftMonitor.offset + d * 10_000L));
                    driftMonitor.lastAdjust = s2;
                    driftMonitor.directionSince = s2;
                }
            }
        }
    }

}
