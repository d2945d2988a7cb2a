package com.pelvilia.receiver.player.rtspnative.codec;

import app.playback.AudioBufferQueue;
import app.playback.AudioPlaybackSync;
import app.playback.BufferPool;
import playback.CallTimingStats;
import app.playback.CodecConfig;
import app.playback.CodecGateway;
import app.playback.FrameDropTracker;
import app.playback.ModeTracker;
import playback.PcmFormat;
import app.playback.PositionDebouncer;
import playback.PositionEstimate;
import app.playback.ReconnectPolicy;
import app.playback.RenderGate;
import app.playback.RetryPolicy;
import playback.RtspEventSink;
import app.playback.SampleQueue;
import playback.StallListener;
import app.playback.StallRecoveryStateMachine;
import playback.TimestampBackoff;

import app.runtime.control.RuntimeCommand;

import timing.TimestampCache;

import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * MediaCodec / AudioTrack pipeline for RTSP audio (AAC through MediaCodec,
 * Opus through {@link NativeOpusDecoder}).
 */
public final class RtspAudioPipeline {
    public volatile boolean aacDecoderBusy;
    public volatile int playState;
    public volatile long lastWriteMs;
    public volatile boolean eosReceived;
    public long totalFramesWritten;
    public short bitDepth;
    public long baseTime;
    public MediaCodec codec;
    public NativeOpusDecoder opusDecoder;
    public ByteBuffer[] outputBuffers;
    public volatile AudioTrack audioTrack;
    public int decoderSampleRate;
    public int channelCount;
    public volatile String lastErrorCode;
    public int bufferCount;
    public int outputFrameCount;
    public long baseTimestamp;
    public volatile int inputFrameCount;
    public volatile boolean drainDone;
    public final AtomicLong sequence;
    public final SampleQueue sampleQueue;
    public final BufferPool bufferPool;
    public final CodecGateway codecGateway;
    public volatile String sessionId;
    public final CallTimingStats callStats;
    public final AudioBufferQueue frameQueue;
    public final ModeTracker modeTracker;
    public final FrameDropTracker playbackTimer;
    public final AtomicBoolean closed;
    public final RenderGate renderGate;
    public final AtomicBoolean codecThreadFailed;
    public final AtomicBoolean deviceThreadFailed;
    public final AtomicReference<Runnable> pendingRelease;
    public final AtomicBoolean flushed;
    public final AtomicLong driftFrames;
    public volatile float volume;
    public final AtomicLong decodeCount;
    public final AtomicLong byteCounter;
    public final AtomicLong decodeNanos;
    public final AtomicLong audioLatencyUs;
    public final AtomicLong decodedFrames2;
    public final AtomicLong lagTotalNanos;
    public final ArrayDeque<ReconnectPolicy> pendingQueue;
    public volatile String audioCodecName;
    public final AtomicLong lateFrames;
    public final AtomicLong framesWritten;
    public final AtomicLong earlyFrames;
    public final AtomicLong bytesOut;
    public final AtomicLong correctionCount;
    public final RtspEventSink driftState;
    public final AtomicLong lateCount;
    public volatile int bufferSizeMs;
    public final AtomicLong timestampInterpolations;
    public final AtomicLong timestampRejections;
    public final AtomicLong staleTimestamps;
    public final AtomicLong timestampOutOfRange;
    public final AtomicLong maxTimestampDriftUs;
    public final AtomicLong maxTimestampAheadUs;
    public final AtomicLong maxTimestampBehindUs;
    public final AtomicLong headResets;
    public final PositionDebouncer positionDebouncer;
    public final TimestampBackoff timestampBackoff;
    public final AudioTimestamp audioTimestamp;
    public final TimestampCache timestampCache;
    public final StallListener stallListener;
    public final StallRecoveryStateMachine stallRecovery;
    public volatile long basePosition;
    public boolean firstFrame;
    public volatile long generation;
    public final RuntimeCommand runtimeCommand;
    public final RetryPolicy retryPolicy;
    public final AudioPlaybackSync playbackSync;

    /** Runs the pending release callback once both threads and the decoder have stopped. */
    public final void tryCompleteRelease() {
        // Release needs every condition at once: closed, both thread flags set, no AAC decode in
        // progress and an idle render gate.
        if (closed.get() && codecThreadFailed.get() && deviceThreadFailed.get() && !aacDecoderBusy
                && renderGate.isIdle()) {
            // getAndSet(null) lets only one caller take the callback, so it runs at most once even
            // under concurrent calls.
            Runnable onReleased = pendingRelease.getAndSet(null);
            if (onReleased != null) {
                traceEvent("PHYSICAL_RELEASE_COMPLETE", false);
                onReleased.run();
            }
        }
    }

    /**
     * Estimates the played frame position of {@code track}, combining the wrapped
     * playback head with the (rate-limited) AudioTrack timestamp.
     */
    public final PositionEstimate resolvePlaybackState(AudioTrack track, int sampleRate) {
        checkThread();
        StallRecoveryStateMachine recovery = stallRecovery;
        long epoch;
        // The stall epoch is read under the state machine's lock before querying, and that same
        // epoch is passed to the stall update below.
        synchronized (recovery) {
            epoch = recovery.epoch;
        }
        long queryNanos = System.nanoTime();
        long queryMs = queryNanos / 1000000L;
        long cachedAt = timestampCache.sampledAtNanos;
        boolean queried;
        boolean gotTimestamp;
        // Query the AudioTrack timestamp at most every 50 ms and only outside the backoff window.
        boolean cacheFresh = cachedAt != Long.MIN_VALUE && queryNanos >= cachedAt && queryNanos - cachedAt < 50000000L;
        if (!cacheFresh && queryMs >= timestampBackoff.nextQueryMs) {
            try {
                long callStart = elapsedNow();
                try {
                    gotTimestamp = track.getTimestamp(audioTimestamp);
                } finally {
                    long callEnd = elapsedNow();
                    callStats.record(callStart, callEnd, 2);
                }
            } catch (Throwable e) {
                gotTimestamp = false;
            }
            TimestampCache cache = timestampCache;
            long sampledAt = System.nanoTime();
            long framePosition = audioTimestamp.framePosition;
            long timestampNanos = audioTimestamp.nanoTime;
            // The sample time is stored even when the query fails, so a failed query also waits
            // the 50 ms before the next try.
            cache.sampledAtNanos = sampledAt;
            cache.framePosition = !gotTimestamp ? Long.MIN_VALUE : framePosition;
            cache.value = !gotTimestamp ? 0L : timestampNanos;
            queried = true;
        } else {
            gotTimestamp = false;
            queried = false;
        }
        // The head is read as an unsigned 32-bit count, so -1 becomes 4294967295. The head tracker
        // unwraps it.
        long headFrames = getPlaybackHead(track) & 0xffffffffL;
        long now = System.nanoTime();
        checkThread();
        boolean playing = track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        PositionDebouncer debouncer = positionDebouncer;
        TimestampCache cache = timestampCache;
        long sampledAt = cache.sampledAtNanos;
        long tsFrames;
        // A cached timestamp stays usable for 100 ms, twice the query interval, so calls between
        // queries can still use it.
        if (sampledAt != Long.MIN_VALUE && now >= sampledAt && now - sampledAt <= 100000000L) {
            tsFrames = cache.framePosition;
        } else {
            tsFrames = Long.MIN_VALUE;
        }
        long tsNanos = cache.value;
        long written = totalFramesWritten;
        TimestampCache head = debouncer.headTracker;
        boolean wrapped = head.update(headFrames, playing);
        debouncer.headPosition = head.value;
        // A pending reset is consumed here and reported once, together with any wrap detected on
        // this call.
        boolean reset = debouncer.resetPending | wrapped;
        debouncer.resetPending = false;
        // The head is never reported past the frames written, and a negative written count is
        // treated as 0.
        long maxFrames = Math.max(0L, written);
        long clampedHead = Math.min(debouncer.headPosition, maxFrames);
        long estimate;
        if (sampleRate > 0 && playing) {
            long anchor = debouncer.anchorPosition;
            if (anchor != Long.MIN_VALUE && clampedHead <= anchor) {
                // The head has not moved: extrapolate from the anchor for up to 100 ms.
                if (debouncer.anchorValid) {
                    long anchorNanos = debouncer.anchorNanos;
                    if (anchorNanos != Long.MIN_VALUE && now > anchorNanos) {
                        // At 48000 Hz, 20 ms elapsed gives 960 frames. The 100 ms cap limits this
                        // to 4800 frames, and the result never exceeds maxFrames.
                        long elapsed = Math.min(100000000L, now - anchorNanos);
                        long rate = sampleRate;
                        long advance;
                        if (elapsed > Long.MAX_VALUE / rate) {
                            advance = Long.MAX_VALUE;
                        } else {
                            advance = elapsed * rate / 1000000000L;
                        }
                        estimate = Math.min(advance > 0L && clampedHead > Long.MAX_VALUE - advance ? Long.MAX_VALUE
                                : advance + clampedHead, maxFrames);
                    } else {
                        estimate = clampedHead;
                    }
                } else {
                    estimate = clampedHead;
                }
            } else {
                // The anchor becomes valid only if one already existed, so the first movement
                // after a reset never extrapolates.
                debouncer.anchorValid = anchor != Long.MIN_VALUE;
                debouncer.anchorPosition = clampedHead;
                debouncer.anchorNanos = now;
                estimate = clampedHead;
            }
        } else {
            // When not playing, or when the rate is unknown, the anchor follows the head and
            // extrapolation is off.
            debouncer.anchorPosition = clampedHead;
            debouncer.anchorNanos = now;
            debouncer.anchorValid = false;
            estimate = clampedHead;
        }
        boolean rejected;
        boolean stale;
        boolean outOfRange;
        long driftAbs;
        boolean interpolated;
        long driftSigned;
        if (tsFrames != Long.MIN_VALUE && sampleRate > 0 && playing) {
            boolean fresh;
            // The timestamp must be positive and within 5 s of now, in either direction.
            if (tsNanos > 0L && (now >= tsNanos ? now - tsNanos : tsNanos - now) <= 5000000000L) {
                fresh = true;
            } else {
                fresh = false;
            }
            long headPosition = debouncer.headPosition;
            if (tsFrames >= headPosition) {
                driftAbs = tsFrames - headPosition;
            } else {
                driftAbs = headPosition - tsFrames;
            }
            driftSigned = tsFrames >= headPosition ? tsFrames - headPosition : -(headPosition - tsFrames);
            long rate = sampleRate;
            // The tolerance is 100 ms of frames: 4800 at 48000 Hz.
            long tolerance = 100000L * rate / 1000000L;
            boolean inRange;
            if (tsFrames >= 0L && driftAbs <= tolerance) {
                inRange = true;
            } else {
                inRange = false;
            }
            if (fresh && inRange) {
                long lastTsFrames = debouncer.lastTimestampFrames;
                // A timestamp counts as advancing only if its frame position grew since the last
                // accepted one.
                if (lastTsFrames != Long.MIN_VALUE && tsFrames > lastTsFrames) {
                    debouncer.timestampAdvancing = true;
                    debouncer.timestampAdvanceNanos = now;
                }
                debouncer.lastTimestampFrames = tsFrames;
                long advancedAt;
                // Interpolation is used only within 200 ms of the last observed advance.
                if (debouncer.timestampAdvancing && (advancedAt = debouncer.timestampAdvanceNanos) != Long.MIN_VALUE
                        && now - advancedAt <= 200000000L) {
                    // This can be negative when the timestamp lies in the future, so overflow is
                    // guarded in both directions.
                    long sinceTimestamp = now - tsNanos;
                    long delta;
                    if (sinceTimestamp > 0L && sinceTimestamp > Long.MAX_VALUE / rate) {
                        delta = Long.MAX_VALUE;
                    } else if (sinceTimestamp < 0L && sinceTimestamp < Long.MIN_VALUE / rate) {
                        delta = Long.MIN_VALUE;
                    } else {
                        delta = sinceTimestamp * rate / 1000000000L;
                    }
                    // The interpolated position is clamped to the range 0 to maxFrames.
                    estimate = Math.min(Math.max(0L,
                            delta > 0L && tsFrames > Long.MAX_VALUE - delta ? Long.MAX_VALUE
                            : delta < 0L && tsFrames < Long.MIN_VALUE - delta ? Long.MIN_VALUE : delta + tsFrames), maxFrames);
                    rejected = false;
                    outOfRange = false;
                    interpolated = true;
                } else {
                    rejected = false;
                    outOfRange = false;
                    interpolated = false;
                }
                stale = false;
            } else {
                // A rejected timestamp stops the advance tracking, so interpolation resumes only
                // after a new advance is seen.
                outOfRange = !inRange;
                debouncer.timestampAdvancing = false;
                stale = !fresh;
                rejected = true;
                interpolated = false;
            }
        } else {
            debouncer.timestampAdvancing = false;
            driftSigned = 0L;
            interpolated = false;
            rejected = false;
            stale = false;
            outOfRange = false;
            driftAbs = 0L;
        }
        // Without a usable timestamp, limit growth to 105% of real time since the last update.
        if (!interpolated && debouncer.anchorValid && playing && sampleRate > 0) {
            long lastUpdate = debouncer.lastUpdateNanos;
            if (lastUpdate != Long.MIN_VALUE && now > lastUpdate) {
                long sinceUpdate = now - lastUpdate;
                long rate = sampleRate;
                long advance;
                if (sinceUpdate > Long.MAX_VALUE / rate) {
                    advance = Long.MAX_VALUE;
                } else {
                    advance = sinceUpdate * rate / 1000000000L;
                }
                long limit;
                // 87841638446235960 is about Long.MAX_VALUE / 105, so multiplying by 105 cannot
                // overflow below it. At least one frame of growth is always allowed.
                if (advance > 87841638446235960L) {
                    limit = Long.MAX_VALUE;
                } else {
                    limit = Math.max(1L, advance * 105L / 100L);
                }
                long lastPosition = debouncer.lastPosition;
                estimate = Math.min(estimate, limit > 0L && lastPosition > Long.MAX_VALUE - limit ? Long.MAX_VALUE
                        : lastPosition + limit);
            }
        }
        // The position never goes below the last reported value, but it is still capped by the
        // frames written.
        long position = debouncer.lastPosition = Math.min(debouncer.lastPosition = Math.max(debouncer.lastPosition, estimate), maxFrames);
        debouncer.lastUpdateNanos = now;
        PositionEstimate result = new PositionEstimate(position, clampedHead, interpolated, rejected, stale, outOfRange,
                driftSigned, driftAbs, reset);
        // Stall tracking is fed only for the current track of an open pipeline.
        if (track == audioTrack && !closed.get()) {
            StallRecoveryStateMachine stall = stallRecovery;
            long nowMs = now / 1000000L;
            if (stall.update(epoch, clampedHead, nowMs, playing, reset)) {
                stallListener.onStallDetected();
            }
            if (stallRecovery.isRecovering()) {
                stallListener.onStallCleared(nowMs);
            }
        }
        // Backoff is touched only after a real query that returned true. An accepted timestamp
        // clears it. After maxFailures rejections in a row, queries pause for backoffMs.
        if (queried) {
            TimestampBackoff backoff = timestampBackoff;
            long nowMs = now / 1000000L;
            if (gotTimestamp) {
                if (!rejected) {
                    backoff.failures = 0;
                    backoff.nextQueryMs = 0L;
                } else if (++backoff.failures >= backoff.maxFailures) {
                    backoff.failures = 0;
                    long base = Math.max(0L, nowMs);
                    long delay = backoff.backoffMs;
                    backoff.nextQueryMs = base > Long.MAX_VALUE - delay ? Long.MAX_VALUE : base + delay;
                }
            }
        }
        // A rejected timestamp is cleared from the cache so later calls inside the 100 ms window
        // do not reuse it.
        if (rejected) {
            TimestampCache rejectedCache = timestampCache;
            rejectedCache.framePosition = Long.MIN_VALUE;
            rejectedCache.value = 0L;
        }
        if (interpolated) {
            timestampInterpolations.incrementAndGet();
        }
        if (rejected) {
            timestampRejections.incrementAndGet();
        }
        if (stale) {
            staleTimestamps.incrementAndGet();
        }
        if (outOfRange) {
            timestampOutOfRange.incrementAndGet();
        }
        if (sampleRate > 0 && driftAbs > 0L) {
            // 9223372036854 is Long.MAX_VALUE / 1000000, the largest value whose multiplication
            // cannot overflow. For example, 480 frames at 48000 Hz gives 10000 us.
            long driftUs = driftAbs > 9223372036854L ? Long.MAX_VALUE : driftAbs * 1000000L / sampleRate;
            raiseMax(maxTimestampDriftUs, driftUs);
        }
        if (sampleRate > 0 && driftSigned != 0L) {
            long magnitude;
            if (driftSigned > 0L) {
                magnitude = driftSigned;
            } else {
                magnitude = -driftSigned;
            }
            long magnitudeUs = magnitude <= 9223372036854L ? magnitude * 1000000L / sampleRate : Long.MAX_VALUE;
            raiseMax(driftSigned > 0L ? maxTimestampAheadUs : maxTimestampBehindUs, magnitudeUs);
        }
        if (reset) {
            headResets.incrementAndGet();
        }
        return result;
    }

    public final long computeFramePosition(PcmFormat f, int other) {
        // Bytes per frame are f.encoding times 2. With 2 this is 4, so other = 4000 bytes marks
        // frame 1000.
        int bpc = f.encoding * 2;
        long fwArchived = addFramesToTimestamp(f.timeUs, other / bpc, f.sampleRate);
        return frameQueue.estimateDuration(f.offsetUs,
                fwArchived,
                (f.length - other) / bpc,
                f.sampleRate,
                f.encoding);
    }

    public final long getPlaybackPosition(AudioTrack at, int sr) {
        return resolvePlaybackState(at, sr).lagAllowance;
    }

    /**
     * Estimates the software render position for {@code offsetUs}.
     *
     * @return estimated position, or {@code Long.MIN_VALUE} outside the sync window
     */
    public final long getPositionAt(long offsetUs) {
       // A negative offset is treated as 0.
       if (!isInSyncWindow(basePosition, Math.max(0, offsetUs))) {
           return Long.MIN_VALUE;
       }
        return lastWriteMs;
    }

    // -------------------------------------------------------------------------
    // Opus packet-loss concealment
    // -------------------------------------------------------------------------

    public final void decodeOpusFrame() {
        // This does nothing unless lastErrorCode holds exactly "audio/opus".
        if (!"audio/opus".equals(lastErrorCode)) return;
        NativeOpusDecoder dec = opusDecoder;
        long g = generation;
        FrameDropTracker pt = playbackTimer;
        long now = System.nanoTime();
        long refPts = Long.MIN_VALUE;
        synchronized (pt) {
            // Concealment applies only when the tracker's generation and startUs both match the
            // generation captured above.
            if (g == pt.generation && pt.startUs == g) {
                long endUs = pt.endUs;
                if (endUs != Long.MIN_VALUE && endUs == pt.latestUs) {
                    // After three pending entries the tracker is reset without concealing
                    // anything.
                    if (pt.pendingCount >= 3) {
                        pt.reset();
                    } else if (now - pt.expiryNs >= 0L) {
                        // The concealment deadline has passed: conceal this frame now.
                        pt.reset();
                        refPts = endUs;
                    }
                }
            }
        }
        if (dec != null && refPts != Long.MIN_VALUE) {
            int n = dec.decodeLoss();
            decodeCount.incrementAndGet();
            decodedFrames2.incrementAndGet();
            RtspEventSink ls = driftState;
            int bs = bufferSizeMs;
            // The gap is in microseconds and never negative.
            ls.gapUs = Math.max(0L, System.nanoTime() - ls.lastSeenNanos) / 1000;
            ls.prevArrivalNanos = ls.arrivalNanos; ls.prevIntervalUs = ls.intervalUs;
            // A loss event is counted only when bufferSizeMs is above 1000.
            ls.prevJitterUs = ls.jitterUs; if (bs > 1000) ls.lossEvents++; ls.decodeEvents++;
            writePcm(refPts, dec.pcmBuffer, n, decoderSampleRate, channelCount);
            playbackSync.setFormat(decoderSampleRate, refPts);
            playbackTimer.onFrameSubmitted(g, refPts);
        }
    }

    // -------------------------------------------------------------------------
    // Volume
    // -------------------------------------------------------------------------
    public final void setVolume(float v) {
        // The volume is clamped to 0..1 and stored even if applying it to the track throws.
        volume = Math.max(0f, Math.min(1f, v));
        AudioTrack at = this.audioTrack;
        if (at != null) { try { at.setStereoVolume(volume, volume); } catch (Throwable ignored) { } }
    }

    // -------------------------------------------------------------------------
    // Decode + drain
    // -------------------------------------------------------------------------

    /** Feeds one Opus packet to the native decoder, concealing any preceding gap, and writes the resulting PCM. */
    public final int decodeOpusPacket(CodecConfig buf) {
        NativeOpusDecoder dec = opusDecoder;
        // Returns 2 when there is no decoder and 1 after a packet is decoded.
        if (dec == null) return 2;
        int gap = buf.frameCount;
        if (gap > 0) {
            // The gap must be one to three 960-sample frames: 960, 1920 or 2880. Zero or negative
            // skips concealment.
            if (gap % 960 != 0 || gap > 2880)
                throw new IllegalStateException(AirPlayStatusCodes.formatError(
                        gap, "invalid_opus_plc_duration_samples:"));
            // 1920 samples at 48000 Hz gives 40000 us.
            long gDur = (long) gap * 1_000_000L / decoderSampleRate;
            // Concealed frames end where the real packet starts.
            long plcBase = Math.max(0L, buf.durationUs - gDur);
            for (int gi = 0; gi < gap; gi += 960) {
                int gn = dec.decodeLoss();
                decodeCount.incrementAndGet();
                decodedFrames2.incrementAndGet();
                driftState.plcCount++;
                // Each concealed chunk starts 960 samples after the previous one, 20000 us apart
                // at 48000 Hz.
                writePcm(plcBase + (long) gi * 1_000_000L / decoderSampleRate,
                        dec.pcmBuffer, gn, decoderSampleRate, channelCount);
            }
        }
        long t0 = System.nanoTime();
        int n = dec.decode(buf.sps);
        // The largest single decode time, in nanoseconds, is kept in audioLatencyUs.
        long dt = Math.max(0L, System.nanoTime() - t0);
        // This counts packets, not bytes.
        byteCounter.incrementAndGet();
        decodeNanos.addAndGet(dt);
        raiseMax(audioLatencyUs, dt);
        decodeCount.incrementAndGet();
        writePcm(buf.durationUs, dec.pcmBuffer, n, decoderSampleRate, channelCount);
        return 1;
    }

    /** Drains up to eight decoded MediaCodec output buffers into the PCM queue. */
    public final void drainOutputBuffers() {
        final MediaCodec c = codec;
        if (c == null || outputBuffers == null) return;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The timeout is 0, so this never blocks, and at most eight buffers are handled per call.
        for (int i = 0; i < 8; i++) {
            int idx = c.dequeueOutputBuffer(info, 0);
            if (idx >= 0) {
                if (info.size > 0) {
                    decodeCount.incrementAndGet();
                    MediaFormat out = c.getOutputFormat();
                    // Values in the output format take precedence over the configured rate and
                    // channel count.
                    int sr  = out.containsKey("sample-rate")   ? out.getInteger("sample-rate")   : decoderSampleRate;
                    int chs = out.containsKey("channel-count") ? out.getInteger("channel-count") : channelCount;
                    ByteBuffer outBuf = outputBuffers[idx];
                    // Reads are restricted to the valid region reported by the codec.
                    outBuf.position(info.offset);
                    outBuf.limit(info.offset + info.size);
                    long outPts = info.presentationTimeUs;

                    // Emit silence for queued lost packets of the current generation that
                    // precede this output buffer.
                    while (!pendingQueue.isEmpty()
                           && pendingQueue.peekFirst().backoffMs   <= outPts) {
                        ReconnectPolicy pr = pendingQueue.removeFirst();
                        if (pr.jitterMs != generation) continue;
                        // A positive burstCount is used as the silence sample rate. Otherwise the
                        // output rate is used.
                        int synthCh = pr.burstCount > 0 ? pr.burstCount : sr;
                        int encoding = (pr.mode == 1
                                || chs == 1) ? 1 : 2;
                        long lr = Math.max(0, pr.maxRetries);
                        int fb;
                        // Only 1024, 2048 or 3072 samples produce silence, at 2 bytes per sample
                        // per channel. For example, 2048 stereo gives 8192 zero bytes.
                        long bytesNeeded = ((lr != 0L) && (lr <= 3072L)
                                && (lr % 1024L == 0L))
                                ? lr * (encoding == 1 ? 1 : 2) * 2L : 0L;
                        fb = (bytesNeeded > 0 && bytesNeeded <= Integer.MAX_VALUE)
                                ? (int) bytesNeeded : 0;
                        if (fb > 0) {
                            // 1024 samples at 44100 Hz gives 23219 us, and the silence ends at the
                            // entry's timestamp.
                            long g = (lr * 1_000_000L) / Math.max(1, synthCh);
                            long plcPts = Math.max(0L, pr.backoffMs - g);
                            enqueueFrame(new PcmFormat(
                                    new byte[fb],
                                    plcPts,
                                    synthCh, encoding, generation));
                            // Adds one per 1024 samples, and at least one.
                            lagTotalNanos.addAndGet(Math.max(1L, pr.maxRetries / 1024L));
                        }
                    }

                    // The bytes are copied out because the codec buffer is released just below.
                    byte[] pcm = new byte[info.size];
                    outBuf.get(pcm);
                    enqueueFrame(new PcmFormat(pcm, info.presentationTimeUs, sr, chs, generation));
                }
                // Buffers are released even when empty, so the codec can reuse them.
                c.releaseOutputBuffer(idx, false);
            } else if (idx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = c.getOutputBuffers();
            } else if (idx != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A format change continues the loop. Any other status, such as no output ready
                // yet, ends the drain.
                break;
            }
        }
    }
}
