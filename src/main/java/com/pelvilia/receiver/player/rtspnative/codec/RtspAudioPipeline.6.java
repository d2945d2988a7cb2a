package com.pelvilia.receiver.player.rtspnative.codec;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.os.Build;
import events.PlaybackListener;
import metrics.PlaybackStats;
import app.playback.AudioBufferQueue;
import playback.CallbackTask;
import app.playback.ChunkedLineParser;
import app.playback.ClockOffset;
import app.playback.CodecStateException;
import playback.DiscontinuityStats;
import playback.DropPolicy;
import app.playback.ImageDiskCache;
import app.playback.LatencyStats;
import app.playback.PausableClock;
import playback.PendingRequest;
import playback.PipelineConfig;
import app.playback.PlaybackSpeedPolicy;
import app.playback.PlaybackStateException;
import app.playback.PooledBuffer;
import playback.PositionAnchor;
import playback.RecoveryController;
import app.playback.ReleaseFailedException;
import playback.ReleaseTracker;
import playback.StabilityTracker;
import app.playback.StallRecoveryStateMachine;
import playback.SyncDecider;
import app.playback.TimeWindow;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * State of the native RTSP audio path; runPlaybackLoop is the render loop that consumes frameQueue
 * and feeds audioTrack.
 */
public final class RtspAudioPipeline {
    public CallbackTask audioSession;
    public volatile int deviceStatus;
    public volatile long audioPosition;
    public long anchorBaseUs;
    public int lastWrittenBytes;
    public boolean needsConversion;
    public volatile boolean devicePrimed;
    public long lastWrittenPtsUs;
    public short gainLeft;
    public short gainRight;
    public boolean gainEnabled;
    public long startTimeUs;
    public volatile long lastUpdateNs;
    public MediaCodec codec;
    public ByteBuffer[] inputBuffers;
    public ByteBuffer[] outputBuffers;
    public volatile AudioTrack audioTrack;
    public int decoderSampleRate;
    public volatile String lastErrorCode;
    public int outputChannels;
    public long framesWritten;
    public boolean trackReleased;
    public volatile boolean paused;
    public volatile boolean drainRequested;
    public volatile boolean stopRequested;
    public final PipelineConfig config;
    public PlaybackListener listener;
    public final AtomicLong sequence;
    public final DropPolicy dropPolicy;
    public final PlaybackSpeedPolicy speedPolicy;
    public final StallRecoveryStateMachine stallRecovery;
    public final PendingRequest pendingStart;
    public final AudioBufferQueue frameQueue;
    public final LatencyStats latencyStats;
    public final AtomicBoolean closed;
    public final AtomicReference errorRef;
    public final PendingRequest pendingFlush;
    public final AtomicBoolean cancelled;
    public final RecoveryController recovery;
    public final PausableClock pauseClock;
    public final ReleaseTracker releaseState;
    public final AtomicBoolean holdRequested;
    public final AtomicBoolean holdPending;
    public final AtomicLong currentGeneration;
    public final AtomicLong bytesOut;
    public final AtomicLong staleDrops;
    public volatile float volume;
    public final AtomicLong decodedFrames;
    public final AtomicLong queuedFrames;
    public final AtomicLong lastPresentationUs;
    public final AtomicLong driftFrames;
    public final AtomicLong bytesIn;
    public final AtomicLong latencyUs;
    public final AtomicLong discontinuities;
    public final AtomicLong underrunCount;
    public final AtomicLong mediaTime;
    public final ArrayDeque pendingQueue;
    public volatile String audioCodecName;
    public final AtomicLong firstPtsUs;
    public final AtomicLong startTargetUs;
    public final AtomicLong latestQueuedPtsUs;
    public final AtomicLong seekTargetUs;
    public final AtomicLong fallbackOffsetUs;
    public volatile TimeWindow anchor;
    public final AtomicLong droppedFrames;
    public final AtomicLong resyncCount;
    public final AtomicLong discontinuityCount;
    public final AtomicLong lateDrops;
    public final AtomicLong lastLateUs;
    public final AtomicLong maxLateUs;
    public final AtomicLong lateTrackLatencyUs;
    public final AtomicLong lateQueueSize;
    public final AtomicLong lateQueueSpanUs;
    public final AtomicLong dropBeforeUs;
    public final AtomicLong trackLatencyUs;
    public final AtomicLong writeErrors;
    public final AtomicLong flushCount;
    public final AtomicLong decodeCount;
    public final AtomicLong lastSyncUs;
    public final PositionAnchor positionAnchor;
    public final DiscontinuityStats discontinuityStats;
    public final SyncDecider syncDecider;
    public final StabilityTracker stability;
    public final ClockOffset driftMonitor;
    public boolean resumedAfterDrop;
    public long activeGeneration;
    public long lastPositionUs;
    public long lastFrameIndex;
    public final PlaybackStats playbackStats;
    public final boolean lowLatencyEnabled;
    public final long gapThresholdNs;
    public final long latencyLimitUs;
    public final TimeWindow bufferLimits;
    public final Thread codecThread;

    /**
     * Render loop of the audio worker: takes decoded buffers from the queue, keeps them
     * in step with the playback clock and writes them to the AudioTrack.
     *
     * @return whether a device failure was taken over by the recovery controller
     */
    public final boolean runPlaybackLoop() {
        // The parser remembers the buffer being written to the track and how many bytes of it went
        // out; parser.buffer == buffer means a partial write to resume.
        ChunkedLineParser parser = new ChunkedLineParser((byte) 0);
        try {
            // A failure to raise the priority is ignored, so the loop still runs at the default
            // priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Throwable ignored) {
        }
        // The held buffer survives across iterations until it is written, dropped or replaced; the
        // finally block returns it on every exit path.
        PooledBuffer held = null;
        int writtenBytes = 0;
        boolean resyncPending = false;
        boolean handled = false;
        boolean releaseFailed = false;
        try {
            while (!closed.get() && !cancelled.get()) {
                // With nothing held, the parser must not keep pointing at a buffer that was
                // already released.
                if (held == null) {
                    parser.clear();
                }
                // A pending flush switches to a new generation and drops whatever is held.
                long flushGeneration = pendingFlush.take();
                // Only a positive generation means a flush was requested.
                if (flushGeneration > 0L) {
                    parser.clear();
                    pauseClock.reset();
                    this.activeGeneration = flushGeneration;
                    // Depending on the SDK level the track is torn down rather than flushed.
                    if (requiresTrackRecreate(Build.VERSION.SDK_INT)) {
                        resetState();
                        trackReleased = true;
                    } else {
                        flushTrack();
                    }
                    AudioBufferQueue.releaseBuffer(held);
                    // Long.MIN_VALUE and -1 mark that no position or frame has been seen in the
                    // new generation.
                    lastPositionUs = Long.MIN_VALUE;
                    lastFrameIndex = -1L;
                    held = null;
                    writtenBytes = 0;
                    resyncPending = false;
                }
                syncDecider.update(nowMs());
                pollControl();
                if (recovery.isRecovering() || !syncDecider.isSettled()) {
                    refreshClock();
                }
                boolean holding = notBoth(holdRequested.get(), holdPending.get());
                if (!holding) {
                    releaseHold();
                } else {
                    applyHold();
                }
                long nanoTime = System.nanoTime();
                TimeWindow window = anchor;
                // The volatile anchor is read once, so startNs and lastNs come from the same
                // window even if anchor is replaced meanwhile.
                boolean gapExceeded = isGapExceeded(window.startNs, window.lastNs, nanoTime, gapThresholdNs);
                if (!isLatencyInRange(window.startNs, this.lastSyncUs.get(), latencyLimitUs, gapExceeded)) {
                    onLatencyOutOfRange();
                } else {
                    onDrainComplete();
                }
                updatePlayback();
                // A held buffer is reused instead of taking a new one. The bounded wait keeps the
                // loop checking closed, cancelled and pending flushes.
                PooledBuffer buffer = held == null ? this.frameQueue.take(20L) : held;
                if (buffer == null) {
                    onQueueEmpty(holding);
                    continue;
                }
                held = buffer;

                // Buffers of an older generation are dropped unplayed.
                if (buffer.generation != currentGeneration.get() || buffer.generation != this.activeGeneration) {
                    writtenBytes = 0;
                    staleDrops.incrementAndGet();
                    AudioBufferQueue.releaseBuffer(buffer);
                    held = null;
                    continue;
                }
                // While holding or paused the buffer stays held and the pause clock keeps ticking;
                // the 5 ms sleep keeps this from spinning.
                if (holding || recovery.isHolding()) {
                    pauseClock.tick(nowMs());
                    Thread.sleep(5L);
                    continue;
                }
                if (paused) {
                    pauseClock.tick(nowMs());
                    Thread.sleep(5L);
                    continue;
                }

                if (gapExceeded) {
                    resyncClock();
                    refreshClock();
                } else {
                    // A seek target takes precedence; zero or less means none, so the start target
                    // is used.
                    long targetUs = seekTargetUs.get();
                    if (targetUs <= 0L) {
                        targetUs = startTargetUs.get();
                    }
                    long nowUs = nowMs();
                    long positionUs = getPositionAt(nowUs);
                    // Without a usable position there is nothing to decide against, so the clock
                    // is resynced instead.
                    if (positionUs == Long.MIN_VALUE) {
                        resyncClock();
                        refreshClock();
                    } else {
                        int action = syncDecider.decide(positionUs, nowUs,
                                speedPolicy.isSpeedUpEligible(positionUs, nowUs),
                                speedPolicy.isMidRangeEligible(positionUs, nowUs),
                                stability.isStable(nowUs));
                        // Action 2 keeps the buffer held and waits, since it is not released here.
                        if (action == 2) {
                            pauseClock.tick(nowMs());
                            onStreamEnded();
                            Thread.sleep(5L);
                            continue;
                        }
                        // Catch-up never applies to a buffer already partly written, so a write in
                        // progress is not cut off.
                        if (action == 3 && parser.buffer != buffer) {
                            if (dropPolicy.shouldDrop()) {
                                handleError(1, buffer.generation);
                                AudioBufferQueue.releaseBuffer(buffer);
                                held = null;
                                writtenBytes = 0;
                                continue;
                            }
                            if (tryCatchUp(buffer, targetUs, positionUs)) {
                                held = null;
                                writtenBytes = 0;
                                continue;
                            }
                        }
                        if (isFloatEncoding(action) && parser.buffer != buffer) {
                            if (dropPolicy.shouldDrop()) {
                                handleError(2, buffer.generation);
                                AudioBufferQueue.releaseBuffer(buffer);
                                held = null;
                                writtenBytes = 0;
                                continue;
                            }
                            resync(targetUs, this.lastSyncUs.get());
                            AudioBufferQueue.releaseBuffer(buffer);
                            held = null;
                            // The resync above already re-anchored, so a pending one is dropped.
                            resyncPending = false;
                            continue;
                        }
                        refreshClock();
                    }
                }

                // The buffer is already partly written: finish it.
                if (parser.buffer == buffer) {
                    long dropBefore = this.dropBeforeUs.get();
                    CallbackTask session = audioSession;
                    // A resumed buffer is dropped if the parser no longer admits the current
                    // session or its position is before dropBefore. resumedAfterDrop makes the
                    // next written buffer go through applyGain.
                    if (!parser.isAdmittedAt(session == null ? 0L : session.id)
                            || dropBefore > 0L && parser.getCurrentTimeUs() < dropBefore) {
                        droppedFrames.incrementAndGet();
                        this.resumedAfterDrop = true;
                        pauseClock.reset();
                        parser.clear();
                        AudioBufferQueue.releaseBuffer(buffer);
                        held = null;
                        continue;
                    }
                    updatePlayback();
                    writePending(this.audioTrack, buffer, parser, gapExceeded);
                    PooledBuffer pending = parser.buffer;
                    boolean complete = pending != null && parser.written == pending.size;
                    // An incomplete write keeps the buffer held; the next pass resumes it through
                    // the branch above.
                    if (!complete) {
                        Thread.sleep(5L);
                        continue;
                    }
                    parser.clear();
                    AudioBufferQueue.releaseBuffer(buffer);
                    held = null;
                    continue;
                }

                long targetUs = seekTargetUs.get();
                long startUs = targetPositionUs(nanoTime);
                if (startUs <= 0L) {
                    long fallbackUs = fallbackOffsetUs.get();
                    startTargetUs.get();
                    startUs = fallbackTarget(startUs, fallbackUs);
                }
                long presentUs = resolveTargetUs(startUs, startTargetUs.get(), buffer.timeUs, gapExceeded);
                // If no track can be created for this rate and encoding, the buffer is dropped
                // rather than blocking the loop.
                initAudioTrack(buffer.sampleRate, buffer.encoding);
                AudioTrack track = this.audioTrack;
                if (track == null) {
                    AudioBufferQueue.releaseBuffer(buffer);
                    held = null;
                    continue;
                }
                updatePlayback();
                long trackBufferUs = getTrackBufferUs(buffer.sampleRate);
                this.trackLatencyUs.set(trackBufferUs);
                long offsetUs = driftMonitor.applyOffset(computeTargetLatency());
                long deadlineUs = sumNonNegative(presentUs, bufferLimits.computeLag(offsetUs, trackBufferUs));
                // Without a seek target, the buffer's own presentation time is the target.
                if (targetUs <= 0L) {
                    targetUs = presentUs;
                }
                long playbackOffsetUs = accumulateOffset(targetUs, audioPosition, devicePrimed);
                long nowUs = nowMs();
                long positionUs = getPositionAt(nowUs);

                if (tryWriteDirect(track, buffer, writtenBytes, trackBufferUs, positionUs, nowUs, deadlineUs, playbackOffsetUs)) {
                    // A converted buffer replaces the original in held and is written from byte 0
                    // on the next pass; a failed conversion reports error 4 and drops it.
                    if (needsConversion) {
                        PooledBuffer converted = convertBuffer(buffer);
                        if (converted == null) {
                            handleError(4, buffer.generation);
                            AudioBufferQueue.releaseBuffer(buffer);
                            held = null;
                        } else {
                            AudioBufferQueue.releaseBuffer(buffer);
                            held = converted;
                        }
                        writtenBytes = 0;
                        continue;
                    }
                    int lastWrite = lastWrittenBytes;
                    // Only a positive count is added, so a zero or negative write result leaves
                    // the offset unchanged. For example, writes of 1024 and 3072 bytes give
                    // writtenBytes 4096.
                    if (lastWrite > 0) {
                        writtenBytes += lastWrite;
                    }
                    if (!isFullyWritten(writtenBytes, buffer.size)) {
                        continue;
                    }
                    AudioBufferQueue.releaseBuffer(buffer);
                    held = null;
                    writtenBytes = 0;
                    continue;
                }

                long dropBefore = this.dropBeforeUs.get();
                if (isBeforeEpoch(buffer.timeUs, dropBefore)) {
                    droppedFrames.incrementAndGet();
                    playbackStats.onDrop();
                    AudioBufferQueue.releaseBuffer(buffer);
                    held = null;
                    continue;
                }
                // compareAndSet clears only the value that was read, so a newer dropBefore set
                // meanwhile survives.
                if (dropBefore > 0L) {
                    this.dropBeforeUs.compareAndSet(dropBefore, 0L);
                }
                int verdict = bufferLimits.classify(buffer.timeUs, deadlineUs, trackBufferUs, playbackOffsetUs);
                // Verdict 2 means the buffer is early: sleep and keep it held for the next pass.
                if (verdict == 2) {
                    Thread.sleep(bufferLimits.delayMs(buffer.timeUs, deadlineUs, trackBufferUs));
                    continue;
                }
                if (verdict == 3) {
                    // Too late to play: count it and drop it.
                    long lateUs = Math.max(0L, playbackOffsetUs - buffer.timeUs);
                    this.lateDrops.incrementAndGet();
                    flushCounters();
                    this.lastLateUs.set(lateUs);
                    recordMax(maxLateUs, lateUs);
                    this.lateTrackLatencyUs.set(trackBufferUs);
                    lateQueueSize.set(this.frameQueue.size());
                    lateQueueSpanUs.set(Math.max(0L, latestQueuedPtsUs.get() - buffer.timeUs));
                    droppedFrames.incrementAndGet();
                    // The next written buffer re-anchors the position only if the device was
                    // already primed.
                    resyncPending = devicePrimed;
                    this.playbackStats.onDrop();
                    AudioBufferQueue.releaseBuffer(buffer);
                    held = null;
                    continue;
                }

                // Staleness is taken before any re-anchoring, so both branches below compare
                // against the same lastWrittenPtsUs.
                boolean stale = isStale(lastWrittenPtsUs, buffer.timeUs);
                boolean resynced;
                if (resyncPending) {
                    positionAnchor.reset(buffer.timeUs, anchorBaseUs);
                    resyncCount.incrementAndGet();
                    this.discontinuityCount.incrementAndGet();
                    discontinuityStats.onReset();
                    this.lastSyncUs.get();
                    flushCounters();
                    flushCounters();
                    this.playbackStats.onResync();
                    long lastUs = lastWrittenPtsUs;
                    long ptsUs = buffer.timeUs;
                    // A forward jump of more than 22 ms restarts the sync decider.
                    if (isStale(lastUs, ptsUs) && ptsUs - lastUs > 22000L) {
                        stability.reset();
                        syncDecider.restart(nowMs());
                    }
                    resyncPending = false;
                    resynced = true;
                } else {
                    resynced = false;
                }
                // When a pending resync already re-anchored on this buffer, the same jump is not
                // counted a second time.
                if (stale && !resynced) {
                    positionAnchor.reset(buffer.timeUs, anchorBaseUs);
                    resyncCount.incrementAndGet();
                    this.discontinuityCount.incrementAndGet();
                    discontinuityStats.onGap(buffer.timeUs - lastWrittenPtsUs);
                    this.lastSyncUs.get();
                    flushCounters();
                    flushCounters();
                    this.playbackStats.onResync();
                    long lastUs = lastWrittenPtsUs;
                    long ptsUs = buffer.timeUs;
                    // For example, last 1000000 µs and pts 1030000 µs is a 30000 µs jump, which
                    // restarts stability and the sync decider.
                    if (isStale(lastUs, ptsUs) && ptsUs - lastUs > 22000L) {
                        stability.reset();
                        syncDecider.restart(nowMs());
                    }
                }
                if (this.resumedAfterDrop || stale || isClockSkewed(lastWrittenPtsUs, buffer.timeUs)) {
                    boolean gain = this.gainEnabled;
                    // With gain disabled, applyGain is still called, with both gains at 0.
                    short left = gain ? gainLeft : (short) 0;
                    short right = gain ? gainRight : (short) 0;
                    applyGain(buffer.data, buffer.size, buffer.encoding, buffer.sampleRate, left, right);
                    this.resumedAfterDrop = false;
                }
                // The anchor is taken once, from the first buffer written after a reset. A
                // negative pts is clamped to 0.
                if (!positionAnchor.isSet()) {
                    PositionAnchor anchorState = positionAnchor;
                    long ptsUs = buffer.timeUs;
                    long headPosition = playbackHeadPosition(track, buffer.sampleRate);
                    if (anchorState.ptsUs == Long.MIN_VALUE) {
                        anchorState.ptsUs = Math.max(0L, ptsUs);
                        // The head position is kept to its low 32 bits as an unsigned value, so -1
                        // becomes 4294967295.
                        anchorState.frames = 0xffffffffL & headPosition;
                    }
                }
                CallbackTask session = audioSession;
                // Without a session, id 0 is used.
                long sessionId = session == null ? 0L : session.id;
                parser.begin(buffer, sessionId);
                writePending(track, buffer, parser, gapExceeded);
                PooledBuffer pending = parser.buffer;
                // A partly written buffer stays held, and the next pass continues it through the
                // parser branch.
                if (pending != null && parser.written == pending.size) {
                    parser.clear();
                    AudioBufferQueue.releaseBuffer(buffer);
                    held = null;
                } else {
                    Thread.sleep(5L);
                }
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller still sees it; the loop ends.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Failures after close or cancel are not reported.
            if (!closed.get() && !cancelled.get()) {
                releaseFailed = e instanceof ReleaseFailedException;
                // A release failure is never recoverable. A PlaybackStateException follows its own
                // flag, and any other exception counts as recoverable.
                boolean recoverable = !releaseFailed
                        && (!(e instanceof PlaybackStateException) || ((PlaybackStateException) e).recoverable);
                String code;
                if (releaseFailed) {
                    code = "FINAL_RELEASE_FAILED";
                } else if (e instanceof PlaybackStateException) {
                    code = ((PlaybackStateException) e).code;
                } else if (e instanceof CodecStateException) {
                    code = ((CodecStateException) e).code;
                } else {
                    code = "DEVICE_EXCEPTION";
                }
                // The state report is built before recovery runs and is attached to the exception;
                // it is reported again after onFailure.
                ImageDiskCache report = reportState(code, true);
                if (e instanceof PlaybackStateException) {
                    ((PlaybackStateException) e).report = report;
                }
                handled = recovery.onFailure(e, nowMs(), recoverable);
                reportState(code, true);
                trackReleased = true;
                if (!handled) {
                    reportFatal("NATIVE_RTSP_AUDIO_DEVICE_FAILED", e);
                }
            }
        } catch (Throwable e) {
            // Errors reach here only from outside Exception. They are reported unless closed, and
            // handled stays false.
            if (!closed.get()) {
                reportFatal("NATIVE_RTSP_AUDIO_DEVICE_FAILED", e);
            }
        } finally {
            // The finally block runs on every exit, so the held buffer is returned and state is
            // reset even after a failure.
            AudioBufferQueue.releaseBuffer(held);
            resetState();
        }
        try {
            // A release failure found by resetState overrides handled and makes the loop return
            // false. Recovery is told only if not closed and the catch above did not already
            // report a release failure.
            Throwable failure = releaseState.failure;
            if (failure != null) {
                throw new ReleaseFailedException(failure);
            }
            return handled;
        } catch (ReleaseFailedException e) {
            reportState("FINAL_RELEASE_FAILED", true);
            if (!closed.get() && !releaseFailed) {
                recovery.onFailure(e, nowMs(), false);
            }
            reportFatal("NATIVE_RTSP_AUDIO_DEVICE_FAILED", e);
            return false;
        }
    }
}
