package com.pelvilia.receiver.player.rtspnative.codec;
import app.playback.AudioBufferQueue;
import app.playback.AudioTrackCompat;
import app.playback.BufferPool;
import app.playback.ClockState;
import app.playback.ComponentHolder;
import app.playback.ForwardGapStats;
import app.playback.ModeTracker;
import app.playback.PlaybackStateTracker;
import app.playback.PooledBuffer;
import app.playback.RuntimeEnums;
import app.playback.SampleQueue;
import app.playback.SessionToken;
import app.playback.StallRecoveryStateMachine;
import app.playback.SyncStateStats;
import app.playback.UnderrunSnapshot;

import app.runtime.control.RuntimeCommand;
import android.media.AudioTrack;
import android.os.Build;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

public final class RtspAudioPipeline {
    private static final long MAX_AUDIO_SYNC_DRIFT_US = 22000L;

    public volatile int deviceStatus;
    public volatile long audioPosition;
    public short lastSequence;
    public boolean firstFrame;
    public volatile long lastEventTimeMs;
    public volatile AudioTrack audioTrack;
    public volatile String audioMimeType;
    public boolean started;
    public final SampleQueue deviceController;
    public final AtomicLong sequence;
    public volatile String sessionId;
    public final AudioBufferQueue frameQueue;
    public final BufferPool clockSource;
    public final PlaybackStateTracker stateTracker;
    public final AtomicLong generation;
    public final AtomicLong audioStallUs;
    public final AtomicLong discardCount;
    public final AtomicLong framesDropped;
    public final AtomicLong discontinuities;
    public final AtomicLong codecInputBytes;
    public final AtomicLong codecOutputBytes;
    public final AtomicLong decodeCount;
    public final AtomicLong timedDecodeCount;
    public final AtomicLong decodeNanos;
    public final AtomicLong latencySamples;
    public final AtomicLong audioSinkCount;
    public final AtomicLong deviceFramesWritten;
    public final AtomicLong pendingFrameCount;
    public final AtomicLong duplicatedChunks;
    public volatile String decoderName;
    public volatile String audioCodecName;
    public final AtomicLong commitCount;
    public final AtomicLong cancelAttempts;
    public final AtomicLong bufferUnderrunCount;
    public volatile String outputRoute;
    public volatile String lastAudioError;
    public final AtomicLong audioFramesWritten;
    public final ComponentHolder audioOutput;
    public final AtomicLong trimmedFrames;
    public final AtomicLong writeFrames;
    public final AtomicLong pullFrames;
    public final AtomicLong lagFrames;
    public final AtomicLong driftFrames;
    public final AtomicLong silenceInsertCount;
    public final AtomicLong silenceInsertedUs;
    public final AtomicLong gapSkipCount;
    public final AtomicLong gapSkippedUs;
    public final AtomicLong lateDropCount;
    public final AtomicLong lateDroppedUs;
    public final AtomicLong deadlineCount;
    public final AtomicLong bufferDuration;
    public final AtomicLong lateFrames;
    public volatile int bufferSizeMs;
    public final AtomicLong earlyFrames;
    public final AtomicLong bufferedUs2;
    public final AtomicLong flushCount;
    public final AtomicLong errorCount;
    public final AtomicLong maxLagUs;
    public final AtomicLong audioWriteCount;
    public final AtomicLong audioReadCount;
    public final AtomicLong correctionCount;
    public final AtomicLong expectedToken;
    public final AtomicLong lastTimestampNs;
    public final AtomicLong bytesOut;
    public final AtomicLong lastPresentationUs;
    public final ForwardGapStats forwardGapStats;
    public final SyncStateStats syncStats;
    public final StallRecoveryStateMachine clockSync;
    public boolean released;
    public final RuntimeCommand audioClock;
    public final ModeTracker audioFormat;
    public final boolean enabled;
    public final ClockState clockState;

    public final SessionToken buildStats() {
        StallRecoveryStateMachine stallRecoveryStateMachine = clockSync;
        long now = nowMs();
        long holdRemainingMs;
        int state;
        long lastPosition;
        int consecutiveCount;
        // The stall state, position and count are read under the state machine's own lock so they
        // come from the same moment.
        synchronized (stallRecoveryStateMachine) {
            long clampedNow = Math.max(0L, now);
            // A hold time is only reported in state 6. Both now and the remainder are floored at
            // zero, so a passed deadline shows 0.
            holdRemainingMs = stallRecoveryStateMachine.state == 6
                    ? Math.max(0L, stallRecoveryStateMachine.holdUntil - clampedNow) : 0L;
            state = stallRecoveryStateMachine.state;
            lastPosition = stallRecoveryStateMachine.lastPosition;
            consecutiveCount = stallRecoveryStateMachine.consecutiveCount;
        }
        long timedDecodes = timedDecodeCount.get();
        long decodeNs = decodeNanos.get();
        long queueFreeCount = frameQueue.getFreeCount();
        long trimmed = trimmedFrames.get();
        long allocatedBytes = clockSource.getAllocatedBytes();
        boolean hasTrack = audioTrack != null;
        long inputBytes = codecInputBytes.get();
        long outputBytes = codecOutputBytes.get();
        long decodes = decodeCount.get();
        String decoder = decoderName;
        String codec = audioCodecName;
        long sinkCount = audioSinkCount.get();
        // Zero timed decodes report 0 instead of dividing by zero. 45,000,000 ns over 30 decodes
        // gives 1,500 us.
        long averageDecodeUs = timedDecodes == 0L ? 0L : decodeNs / timedDecodes / 1000L;
        long latencyMs = latencySamples.get() / 1000L;
        long commits = commitCount.get();
        long cancels = cancelAttempts.get();
        long underruns = bufferUnderrunCount.get();
        long clockQueue = clockState.queue();
        long clockHeadAge = clockState.headAge();
        long clockBytesQueued = clockState.bytesQueued();
        long clockDroppedSamples = clockState.droppedSamples();
        long queueSize = frameQueue.getSize();
        long queuedBytes = frameQueue.getQueuedBytes();
        long totalBuffers = queueFreeCount + trimmed + allocatedBytes;
        long poolFreeCount = clockSource.getFreeCount();
        long positionMs = audioPosition / 1000L;
        long writes = writeFrames.get();
        long pulls = pullFrames.get();
        long lags = lagFrames.get();
        long drifts = driftFrames.get();
        long deadlines = deadlineCount.get();
        long lates = lateFrames.get();
        int bufferSize = this.bufferSizeMs;
        long earlies = earlyFrames.get();
        long buffered = bufferedUs2.get();
        long corrections = correctionCount.get();
        String stageName = RuntimeEnums.getStageName(state);
        long lastPositionMs = lastPosition / 1000L;
        long bufferDurationMs = bufferDuration.get() / 1000L;
        String mode = audioFormat.mode;
        String route = outputRoute;
        String audioError = lastAudioError;
        ModeTracker format = audioFormat;
        int frameCount;
        // LATM streams report the diagnostics output frame count. Every other MIME type, including
        // null, reports format.count.
        if ("audio/mp4a-latm".equals(audioMimeType)) {
            frameCount = format.outputFrameCountForDiagnostics;
        } else {
            frameCount = format.count;
        }
        long framesWritten = audioFramesWritten.get();
        int sdkInt = Build.VERSION.SDK_INT;
        ComponentHolder holder = audioOutput;
        long underrunTotal;
        // AudioTrack.getUnderrunCount exists from API 24 only. Older devices report the last
        // stored total.
        if (sdkInt >= 24) {
            AtomicReference anchor = (AtomicReference) holder.anchor;
            UnderrunSnapshot snapshot = (UnderrunSnapshot) anchor.get();
            // With no track attached, the stored total is final and no lock is taken.
            if (snapshot.track == null) {
                underrunTotal = snapshot.total;
            } else {
                ReentrantLock lock = (ReentrantLock) holder.lock;
                AtomicLong contentionCount = (AtomicLong) holder.contentionCount;
                // tryLock keeps the stats call from blocking on the audio path. On contention it
                // counts the miss and reports the last published total.
                if (!lock.tryLock()) {
                    contentionCount.incrementAndGet();
                    underrunTotal = ((UnderrunSnapshot) anchor.get()).total;
                } else {
                    // Folds the track's new underruns into the shared snapshot; any failure falls back to the last value.
                    try {
                        UnderrunSnapshot current = (UnderrunSnapshot) anchor.get();
                        AudioTrack track = current.track;
                        underrunTotal = current.total;
                        if (track != null) {
                            ((AudioTrackCompat) holder.compat).getClass();
                            int reported = Math.max(0, track.getUnderrunCount());
                            int lastReported = current.lastCount;
                            int delta;
                            // A count lower than the last one means the track's counter started
                            // over, so the whole new count is taken as the delta. A last count of
                            // 7 and a report of 10 add 3, while a report of 2 after a restart adds
                            // 2.
                            if (reported >= lastReported) {
                                delta = reported - lastReported;
                            } else {
                                delta = reported;
                            }
                            UnderrunSnapshot updated = new UnderrunSnapshot(current.track, current.generation,
                                    addSaturated(underrunTotal, (long) delta), reported);
                            boolean swapped = false;
                            // The retry goes on only while the anchor still holds the snapshot
                            // read above. If another writer replaced it, this update is dropped
                            // and their total is reported, so an underrun is never added twice.
                            do {
                                if (anchor.compareAndSet(current, updated)) {
                                    swapped = true;
                                    break;
                                }
                            } while (anchor.get() == current);
                            if (swapped) {
                                underrunTotal = updated.total;
                            } else {
                                contentionCount.incrementAndGet();
                                underrunTotal = ((UnderrunSnapshot) anchor.get()).total;
                            }
                        }
                    } catch (Throwable e) {
                        contentionCount.incrementAndGet();
                        underrunTotal = ((UnderrunSnapshot) anchor.get()).total;
                    } finally {
                        lock.unlock();
                    }
                }
            }
        } else {
            underrunTotal = ((UnderrunSnapshot) ((AtomicReference) holder.anchor).get()).total;
        }
        ((AtomicLong) audioOutput.contentionCount).get();
        long deviceFrames = deviceFramesWritten.get();
        long pendingFrames = pendingFrameCount.get();
        long duplicates = duplicatedChunks.get();
        long flushes = flushCount.get();
        long errors = errorCount.get();
        long maxLag = maxLagUs.get();
        long writeCount = audioWriteCount.get();
        long readCount = audioReadCount.get();
        long token = expectedToken.get();
        long timestampNs = lastTimestampNs.get();
        long bytesWritten = bytesOut.get();
        long presentationUs = lastPresentationUs.get();
        long discards = discardCount.get();
        long dropped = framesDropped.get();
        long stallUs = audioStallUs.get();
        long discontinuityCount = discontinuities.get();
        long silenceInserts = silenceInsertCount.get();
        long silenceUs = silenceInsertedUs.get();
        long gapSkips = gapSkipCount.get();
        long gapSkipUs = gapSkippedUs.get();
        long lateDrops = lateDropCount.get();
        long lateDropUs = lateDroppedUs.get();
        ForwardGapStats gapStats = forwardGapStats;
        long schedulerCount = gapStats.schedulerCount;
        long forwardGapCount = gapStats.forwardGapCount;
        String gapJson = AirPlayStatusCodes.appendLongThen(ReceiverConstants.builderOf(schedulerCount,
                "{\"version\":1,\"schedulerCount\":", ",\"forwardGapCount\":").append(forwardGapCount)
                .append(",\"totalCount\":").append(schedulerCount + forwardGapCount)
                .append(",\"smallForwardGapCount\":").append(gapStats.smallForwardGapCount)
                .append(",\"lastForwardGapUs\":").append(gapStats.lastForwardGapUs)
                .append(",\"maxForwardGapUs\":"), gapStats.maxForwardGapUs, "}");
        SyncStateStats stats = syncStats;
        long statsNow = nowMs();
        String deviceJson = stateTracker.toDebugString(nowMs());
        long clampedStatsNow = Math.max(0L, statsNow);
        long videoClockSince = stats.videoClockSince;
        long audioLeadSince = stats.audioLeadSince;
        long videoVisibilitySince = stats.videoVisibilitySince;
        // Each "Active" flag is true while its since-time is zero or more. Each duration passes
        // that since-time and the clamped now to durationMs.
        StringBuilder builder = new StringBuilder("{\"version\":1,\"videoClockCount\":").append(stats.videoClockCount)
                .append(",\"videoClockDurationMs\":")
                .append(SyncStateStats.durationMs(stats.videoClockTotalMs, videoClockSince, clampedStatsNow))
                .append(",\"videoClockActive\":").append(videoClockSince >= 0L)
                .append(",\"audioLeadCount\":").append(stats.audioLeadCount).append(",\"audioLeadDurationMs\":")
                .append(SyncStateStats.durationMs(stats.audioLeadTotalMs, audioLeadSince, clampedStatsNow))
                .append(",\"audioLeadActive\":").append(audioLeadSince >= 0L)
                .append(",\"videoVisibilityCount\":").append(stats.videoVisibilityCount)
                .append(",\"videoVisibilityDurationMs\":")
                .append(SyncStateStats.durationMs(stats.videoVisibilityTotalMs, videoVisibilitySince, clampedStatsNow))
                .append(",\"videoVisibilityActive\":").append(videoVisibilitySince >= 0L)
                .append(",\"videoVisibilityLastReleasedAtMs\":").append(stats.videoVisibilityLastReleasedAtMs);
        // When the state tracker returns null, the device field is left out instead of written as
        // null.
        String syncJson = ReceiverConstants.appendAndBuild(deviceJson == null ? "" : ",\"device\":".concat(deviceJson),
                "}", builder);
        String session = this.sessionId;
        return new SessionToken(hasTrack, inputBytes, outputBytes, decodes, decoder, codec, sinkCount, timedDecodes,
                averageDecodeUs, latencyMs, commits, cancels, underruns, clockQueue, clockHeadAge, clockBytesQueued,
                clockDroppedSamples, queueSize, queuedBytes, totalBuffers, queueFreeCount, trimmed, poolFreeCount,
                allocatedBytes, positionMs, writes, pulls, lags, drifts, deadlines, lates, bufferSize, earlies,
                buffered, corrections, stageName, lastPositionMs, consecutiveCount, holdRemainingMs, bufferDurationMs,
                mode, route, audioError, frameCount, framesWritten, underrunTotal, deviceFrames, pendingFrames,
                duplicates, flushes, errors, maxLag, writeCount, readCount, token, timestampNs, bytesWritten,
                presentationUs, discards, dropped, stallUs, discontinuityCount, silenceInserts, silenceUs, gapSkips,
                gapSkipUs, lateDrops, lateDropUs, gapJson, syncJson, session);
    }

    public final void flushCounters() {
        this.generation.get();
    }

    /**
     * Decides whether a late buffer is dropped instead of played. Returning true means the buffer
     * was released here and must not be used again; false leaves it untouched.
     */
    public final boolean trimStaleEntries(PooledBuffer pooledBuffer, long j, long j2) {
        long bufferDurationUs = bufferDuration.get();
        // The cutoff is the playback position plus half the slack between buffered and reserved
        // time, both floored at zero. For example, j = 1,000,000, buffered 200,000 and j2 = 50,000
        // give a cutoff of 1,075,000 us.
        long cutoffUs = sumNonNegative(Math.max(0L, j),
                Math.max(0L, (Math.max(0L, bufferDurationUs) - Math.max(0L, j2)) / 2L));
        long timeUs = pooledBuffer.timeUs;
        int droppedEntries = 0;
        if (timeUs >= cutoffUs) {
            return false;
        }
        long durationUs = AudioBufferQueue.bufferDuration(pooledBuffer);
        // A buffer longer than the whole drift budget is never dropped, so one drop can never skip
        // more than 22 ms.
        if (durationUs > MAX_AUDIO_SYNC_DRIFT_US) {
            return false;
        }
        AudioBufferQueue.releaseBuffer(pooledBuffer);
        AudioBufferQueue queue = this.frameQueue;
        // Whatever the dropped buffer did not use is the budget for trimming queued entries in the
        // same call. A 10,000 us buffer leaves 12,000 us.
        long budgetUs = MAX_AUDIO_SYNC_DRIFT_US - durationUs;
        synchronized (queue) {
            long maxUs = Math.max(0L, budgetUs);
            // A buffer that used the whole budget ends trimming here, but it still counts as one
            // dropped frame below.
            if (maxUs != 0L) {
                // Drops stale head entries until the remaining drift budget is used up.
                long trimmedUs = 0L;
                while (!queue.entries.isEmpty() && ((PooledBuffer) queue.entries.peekFirst()).timeUs < cutoffUs) {
                    PooledBuffer head = (PooledBuffer) queue.entries.peekFirst();
                    long headDurationUs = AudioBufferQueue.bufferDuration(head);
                    // Only whole entries are removed. With 12,000 us left and heads of 5,000 us
                    // each, two are dropped and the third stops the loop, because 5,000 is more
                    // than the 2,000 still free.
                    if (headDurationUs > maxUs - trimmedUs) {
                        break;
                    }
                    queue.entries.removeFirst();
                    // The running totals are floored at zero so they never go negative even if
                    // they drift from the entries.
                    queue.totalBytes = Math.max(0L, queue.totalBytes - head.size);
                    queue.totalDurationUs = Math.max(0L,
                            queue.totalDurationUs - Math.max(0L, AudioBufferQueue.bufferDuration(head)));
                    queue.droppedCount += 1L;
                    queue.trimmedCount += 1L;
                    droppedEntries++;
                    if (headDurationUs > Long.MAX_VALUE - trimmedUs) {
                        trimmedUs = Long.MAX_VALUE;
                    } else {
                        trimmedUs += headDurationUs;
                    }
                    head.recycle();
                    if (trimmedUs >= maxUs) {
                        break;
                    }
                }
            }
        }
        // The extra one counts the buffer passed in, which was released before the queue was
        // trimmed.
        trimmedFrames.addAndGet(droppedEntries + 1L);
        // The audio clock is paused after every drop, including when no queued entry was trimmed.
        this.audioClock.dispatchPause();
        return true;
    }
}
