/*
 * Plays interleaved 16-bit PCM through one Android AudioTrack and keeps a timeline that maps each
 * submitted frame to a time, anchored at the first buffer's timestamp. Most operations go through
 * checkOwner, which requires the constructing thread and the construction generation. writeBuffer
 * and tryPlay return 2 until start or resume has run. writeBuffer writes contiguous data directly,
 * pads short forward gaps with a fade to silence, and rebases the timeline on larger jumps (a
 * resync). tryPlay starts the track once the target time reaches the timeline, updateRate trims
 * the track's sample rate from offsets that fillPresentationInfo derives, and flush returns to the
 * unanchored state.
 */
package com.pelvilia.receiver.airplay;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import audio.AdmissionPolicy;
import audio.AudioTrackFactory;
import audio.RateState;
import app.cast.dispatch.BackoffState;
import app.player.ui.FrameTimer;
import app.playback.PlaybackAdapter;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Android {@link AudioTrack} sink for s16le PCM. */
public final class AudioTrackOutput extends AudioOutput {
    private static final int BYTES_PER_SAMPLE = 2;
    private static final int LEGACY_AUDIO_CHUNK_FRAMES = 2_048;

    public final MdnsStepper positionGuard = new MdnsStepper(); public final MdnsStepper writeGuard = new MdnsStepper();
    public final MdnsStepper playGuard = new MdnsStepper(); public final MdnsStepper pauseGuard = new MdnsStepper();
    public final MdnsStepper flushGuard = new MdnsStepper();
    public final AudioTrack audioTrack;
    /**
     * Captured at construction; checkOwner and close reject calls from any other thread.
     */
    public final Thread ownerThread = Thread.currentThread();
    public final BackoffState clockTracker;
    public final RunState releaseState;
    public final PlaybackClock callbacks;
    /**
     * Equals 3,000,000 × quantumMicros / sampleRate rounded up. It is the largest forward
     * timestamp gap, in timeline units, that writeBuffer pads instead of resyncing.
     */
    public final int quantumFrames;
    public final long expectedEpoch;
    public final int sampleRate;
    public final int frameBytes;
    /**
     * Non-null only below API 22. When present, writePcm writes through this array and the
     * early-start and late-start checks apply.
     */
    public final byte[] fallbackBuffer;
    /**
     * Five milliseconds of frames, at least one: 240 at 48,000 Hz and 220 at 44,100 Hz. This is
     * the length of both the fade-in and the fade-out ramps.
     */
    public final int minDelayFrames;
    /**
     * Holds faded copies of caller frames; its 65,536 bytes match the largest buffer writeBuffer
     * accepts.
     */
    public final ByteBuffer scratchBuffer = ByteBuffer.allocateDirect(65_536);
    public final AdmissionPolicy playheadTracker = new AdmissionPolicy(0);
    /**
     * Pending gap fill. A limit of zero means no fill is queued, and writeBuffer drains any queued
     * fill before it accepts caller data.
     */
    public final ByteBuffer pcmBuffer;
    /**
     * Frames of fade-in still owed to the next caller data.
     */
    public int remainingDelayFrames;
    /**
     * The last written frame, used as the starting level of a fade-out fill; for mono, both fields
     * hold the same sample.
     */
    public short lastSampleLeft;
    public short lastSampleRight;
    public long resyncCount; public long silentFrames;
    public long latencyOffsetNs; public long lastRateUpdateNs;
    public final RateState rateController;
    /**
     * Timeline time of submitted frame zero. The value -1 means unanchored, and the next
     * writeBuffer then takes its timestamp as the anchor.
     */
    public long timelineBase = -1;
    /**
     * syncBaseFrames is the submitted-frame count at the last resync; presentation hints and
     * playhead positions from before it belong to the old timeline.
     */
    public long playoutEpochUs; public long syncBaseFrames;
    public long framesWritten; public volatile long framesSubmitted;
    public volatile long playheadFrames;
    /**
     * Playback rate in thousandths of nominal, where 1,000 is the configured sample rate.
     */
    public volatile int currentRate = 1_000;
    public boolean started;
    /**
     * awaitingSync is set by a resync and cleared once caller data is written; while it is set,
     * fill output counts as silent frames.
     */
    public boolean closed; public boolean awaitingSync; public volatile boolean playing;
    public volatile boolean rateFallback;
    public final int capacityFrames;

    public AudioTrackOutput(long generation, int sampleRate, int samplesPerFrame,
                            int quantumMicros, PlaybackClock callbacks, boolean exactProfile, RunState releaseState) {
        if ((sampleRate != 44_100 && sampleRate != 48_000)
                || quantumMicros < 1 || quantumMicros > 1_024) {
            throw new IllegalArgumentException("invalid audio quantum");
        }
        // For example, quantumMicros 1,024 at 48,000 Hz gives exactly 64,000, and quantumMicros 1
        // at 44,100 Hz gives 69.
        long frameUs = 3_000_000L * quantumMicros;
        int exactFrames = (int)((frameUs + sampleRate - 1) / sampleRate);
        rateController = RateState.forSdk(Build.VERSION.SDK_INT);
        clockTracker = new BackoffState();
        this.releaseState = releaseState;
        this.callbacks = callbacks;
        quantumFrames = exactFrames;
        if (generation <= 0 || (sampleRate != 44_100 && sampleRate != 48_000)
                || samplesPerFrame < 1 || samplesPerFrame > 2) {
            throw new IllegalArgumentException("invalid PCM output configuration");
        }
        expectedEpoch = generation;
        this.sampleRate = sampleRate;
        frameBytes = samplesPerFrame * BYTES_PER_SAMPLE;
        fallbackBuffer = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1
                ? new byte[samplesPerFrame * LEGACY_AUDIO_CHUNK_FRAMES] : null;
        minDelayFrames = Math.max(1, sampleRate * 5 / 1_000);
        remainingDelayFrames = minDelayFrames;
        // Sized floor(sampleRate × quantumFrames / 1,000,000) + 1 frames, so any non-resync fill,
        // rounded from a gap of at most quantumFrames units, fits. The 48,000 Hz, 1,024 example
        // gives 3,073 frames.
        pcmBuffer = ByteBuffer.allocateDirect((int)(((long)sampleRate
                * quantumFrames / 1_000_000) + 1) * frameBytes);
        ((Buffer) pcmBuffer).limit(0);
        int channels = samplesPerFrame == 2
                ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int minimum = AudioTrack.getMinBufferSize(sampleRate, channels,
                AudioFormat.ENCODING_PCM_16BIT);
        int bytesPerSecond = sampleRate * frameBytes;
        // A device minimum above half a second of audio is refused.
        if (minimum <= 0 || minimum > bytesPerSecond / 2) {
            throw new UnsupportedOperationException("PCM buffer budget unsupported");
        }
        // 60 ms of device buffer for the exact profile, 120 ms otherwise, rounded up to whole frames.
        int bufferBytes = Math.max(minimum, bytesPerSecond * (exactProfile ? 60 : 120) / 1_000);
        bufferBytes = (bufferBytes + frameBytes - 1) / frameBytes * frameBytes;
        // For example, 48,000 Hz stereo is 192,000 bytes per second, which gives 11,520 bytes and
        // 2,880 frames for the exact profile when the device minimum is smaller.
        capacityFrames = bufferBytes / frameBytes;
        PlaybackAdapter adapter = null;
        String fallbackReason = "";
        if (exactProfile && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioTrack exact = null;
            Throwable failure = null;
            try {
                exact = AudioTrackFactory.create(sampleRate, channels, bufferBytes);
                // releaseState.running is false while this object holds a live track and becomes
                // true once that track is released.
                releaseState.running = false;
                if (exact.getState() == AudioTrack.STATE_INITIALIZED) {
                    boolean lowLatency = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && exact.getPerformanceMode() == AudioTrack.PERFORMANCE_MODE_LOW_LATENCY;
                    // On API 26 and later, a track that did not get low-latency mode is still
                    // used, with the reason recorded.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !lowLatency) {
                        fallbackReason = "performance_mode_not_granted";
                    }
                    adapter = new PlaybackAdapter(exact,
                            lowLatency ? "low_latency" : "game",
                            fallbackReason, 28);
                } else {
                    fallbackReason = "profile_not_initialized";
                }
            }
            catch (RuntimeException | LinkageError e) {
                fallbackReason = e.getClass().getSimpleName();
                failure = e;
            }
            // The exact profile failed: release it and fall back to a standard track.
            if (adapter == null) {
                if (exact != null) { exact.release(); releaseState.running = true; }
                if (failure instanceof LinkageError) throw (LinkageError) failure;
            }
        } else if (exactProfile) {
            fallbackReason = "sdk_below_21";
        }
        if (adapter == null) {
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels,
                    AudioFormat.ENCODING_PCM_16BIT, bufferBytes, AudioTrack.MODE_STREAM);
            releaseState.running = false;
            adapter = new PlaybackAdapter(track, "standard",
                    fallbackReason, 28);
        }
        audioTrack = (AudioTrack)adapter.primary;
        // Any failure while validating the track or registering the playhead source releases the
        // track before the error propagates, with release errors added as suppressed.
        try {
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
                throw new AirPlayStateException("AudioTrack initialization failed");
            callbacks.register(this::playheadFrames);
        } catch (RuntimeException | Error e) {
            try { audioTrack.release(); releaseState.running = true; }
            catch (RuntimeException | Error release) { e.addSuppressed(release); }
            throw e;
        }
    }

    public long playheadFrames() {
        // The head position is a 32-bit counter. Masking reads it as unsigned, and the tracker's
        // unwrapped count is published in the volatile playheadFrames field.
        int raw; try { raw = audioTrack.getPlaybackHeadPosition(); }
        finally { positionGuard.leave(); }
        playheadTracker.update(raw & 0xFFFFFFFFL, playing);
        playheadFrames = playheadTracker.unwrapped;
        return playheadFrames;
    }

    /**
     * The result is timelineBase plus 1,000,000 units per second of frames. Splitting the index
     * into whole seconds and a remainder keeps the multiplication small. At 48,000 Hz, frame
     * 72,000 is 1 second plus 24,000 frames, giving timelineBase + 1,500,000. The guard throws
     * before the seconds term pushes the sum past its bound.
     */
    public long framesToNanos(long frameIndex) {
        long seconds = frameIndex / sampleRate;
        long remainder = frameIndex % sampleRate;
        if (seconds > (9_223_372_036_853_775_807L - timelineBase) / 1_000_000L) {
            throw new IllegalStateException("audio timeline exhausted");
        }
        return timelineBase + seconds * 1_000_000L
                + remainder * 1_000_000L / sampleRate;
    }

    @Override public void start(long generation) { checkOwner(generation); started = true; }
    @Override public void startWithPresentation(long generation) {
        checkOwner(generation);
        // From API 23 onward this path is refused, so start or resume must be used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            throw new IllegalStateException("presentation feedback required");
        }
        started = true;
    }
    @Override public long getFramesWritten() { return framesWritten; }
    @Override public void resume(long generation) { checkOwner(generation); started = true; }
    @Override public void updateRate(long generation, long nowUs,
                                     FadeState presentation) {
        checkOwner(generation);
        // Runs only while playing, and only once nowUs has advanced at least 50,000,000 units past
        // the last accepted update.
        if (!playing || nowUs - lastRateUpdateNs < 50_000_000L) return;
        lastRateUpdateNs = nowUs;
        // Long.MIN_VALUE tells the controller that no usable error exists; offsets beyond ±500,000
        // are treated the same way.
        long error = presentation.valid ? presentation.offsetUs : Long.MIN_VALUE;
        if (error != Long.MIN_VALUE
                && Math.abs(error) > 500_000L) {
            error = Long.MIN_VALUE;
        }
        long nowMs = nowUs / 1_000_000L;
        int rate = rateController.computeRate(error, nowMs);
        if (rateFallback) rate = 1_000;
        if (rate == currentRate) return;
        boolean changed = true; try {
            // The track rate is sampleRate × rate / 1,000, so a rate of 1,002 at 48,000 Hz
            // requests 48,096 Hz.
            changed = audioTrack.setPlaybackRate((int)((long)sampleRate * rate / 1_000))
                    == AudioTrack.SUCCESS;
        } catch (RuntimeException unavailable) { changed = false; }
        if (changed) {
            currentRate = rate;
            int deviation = rateController.maxDeviation;
            // The controller's applied and target rates become the new rate when it lies within
            // maxDeviation of 1,000, and 1,000 otherwise.
            int applied = rate >= 1_000 - deviation && rate <= deviation + 1_000 ? rate : 1_000;
            rateController.appliedRate = applied; rateController.targetRate = applied;
            rateController.lastChangeMs = -1; rateController.lastUpdateMs = Math.max(0, nowMs);
            return;
        }
        // A refused or throwing change switches later updates to the nominal rate; if the nominal
        // rate itself was refused, the call throws.
        rateFallback = true;
        if (rate == 1_000) throw new IllegalStateException("AudioTrack cannot restore nominal rate");
    }
    @Override public boolean isReady() {
        return playing && timelineBase >= 0 && framesSubmitted > 0;
    }
    @Override public boolean isReleased() { return closed && releaseState.running; }
    @Override public long getLatencyOffset() { return latencyOffsetNs; }
    @Override public void fillPresentationInfo(long generation, long timestampNs,
                                               FadeState presentation) {
        // Invalidating the result first means every early return leaves no stale offset behind.
        checkOwner(generation); presentation.valid = false;
        FrameTimer hint = callbacks.find(timestampNs);
        // A hint is used only while playing and only when all of these hold: its frame is positive
        // and lies from the last resync up to the submitted count, it was captured no later than
        // timestampNs, and it was captured at most 100,000,000 units earlier.
        if (!playing || hint == null || hint.timestampNs <= 0
                || hint.frameIndex < syncBaseFrames
                || hint.frameIndex > framesSubmitted
                || hint.frameIndex <= 0 || timestampNs < hint.timestampNs
                || timestampNs - hint.timestampNs > 100_000_000L) return;
        presentation.frameIndex = hint.frameIndex;
        long mediaTime = presentation.mediaTimeUs = framesToNanos(hint.frameIndex);
        // The offset is the hint's capture time divided by 1,000, minus the frame's timeline time;
        // updateRate uses it as the controller error.
        presentation.offsetUs = (presentation.timestampNs = hint.timestampNs) / 1_000 - mediaTime;
        presentation.valid = true;
    }
    /**
     * Returns 2 before start and 3 when the buffer cannot be placed on the timeline. Returns 1
     * when none of the caller's frames were written in this call, and 0 when some were. A 1
     * returned after writing fill leaves the caller's buffer untouched.
     */
    @Override public int writeBuffer(long generation, long timestampNs, ByteBuffer pcm) {
        checkOwner(generation);
        if (!started) return 2;
        // Buffers must be direct, frame-aligned and at most the scratch buffer's size. Timestamps
        // are capped at Long.MAX_VALUE / 1,000.
        if (!pcm.isDirect() || pcm.remaining() == 0
                || pcm.remaining() > 65_536
                || pcm.remaining() % frameBytes != 0
                || timestampNs < 0
                || timestampNs > 9_223_372_036_854_775L) {
            throw new IllegalArgumentException("invalid direct PCM buffer/PTS");
        }
        if (isAheadOfSchedule(timestampNs, System.nanoTime() / 1_000)) {
            return 1;
        }
        if (timelineBase < 0) timelineBase = timestampNs;
        long anchor = framesToNanos(framesSubmitted);
        // fillNs is the gap between this buffer and the timeline time of the next frame to submit.
        // At 48,000 Hz the tolerance is 2,000,000 / 48,000 + 1 = 42. A gap of 1,000 becomes
        // round(48,000 × 1,000 / 1,000,000) = 48 fill frames, while a negative gap or one above
        // quantumFrames gives -1.
        int fillFrames; long fillNs = timestampNs - anchor;
        // Near-contiguous PTS needs no fill; a short forward gap is filled, anything else resyncs.
        if (Math.abs(fillNs) <= 2_000_000L / sampleRate + 1) fillFrames = 0;
        else if (fillNs >= 0 && fillNs <= quantumFrames)
            fillFrames = (int)(((long)sampleRate * fillNs + 500_000) / 1_000_000);
        else fillFrames = -1;
        // Below API 22, a fill becomes a resync when the anchor's scheduled time, playoutEpochUs +
        // anchor, is already more than 80,000 behind now.
        boolean lateStart = fallbackBuffer != null && playing && fillFrames > 0 && playoutEpochUs + anchor
                < System.nanoTime() / 1_000 - 80_000L;
        if (fillFrames < 0 || lateStart) {
            if (timestampNs < anchor || !playing) return 3;
            // A resync already waiting for caller data keeps its rebased timeline and only
            // recomputes the fill.
            if (!awaitingSync) {
                long buffered = framesSubmitted - playheadFrames();
                // buffered counts frames queued in the device but not yet played; a value outside
                // 0 to capacityFrames refuses the buffer.
                if (buffered < 0 || buffered > capacityFrames) return 3;
                long nowUs = System.nanoTime() / 1_000 - playoutEpochUs;
                if (timestampNs > nowUs + 500_000L) {
                    return 1;
                }
                // due is when the queued frames finish playing. Setting timelineBase to earliest −
                // playedFrameNs makes framesToNanos(framesSubmitted) equal earliest, the earlier
                // of due and the timestamp. An earliest value below playedFrameNs would need a
                // negative base, so that case is refused.
                long due = nowUs + buffered * 1_000_000L / sampleRate;
                long playedBaseUs = framesSubmitted / sampleRate * 1_000_000L;
                long playedFrameNs = playedBaseUs + framesSubmitted % sampleRate
                        * 1_000_000L / sampleRate;
                long earliestNs = Math.min(timestampNs, due);
                if (earliestNs < playedFrameNs) return 3;
                timelineBase = earliestNs - playedFrameNs;
                syncBaseFrames = framesSubmitted;
                // Stale hints are dropped, the jump is kept as the latency offset and counted, any
                // queued fill is discarded, and the fade-in is rearmed.
                callbacks.reset(); latencyOffsetNs = fillNs; resyncCount++;
                awaitingSync = true; ((Buffer) pcmBuffer).clear(); ((Buffer) pcmBuffer).limit(0);
                remainingDelayFrames = minDelayFrames;
            }
            // On the rebased timeline the gap is timestamp − earliest, which is zero when the
            // timestamp came before due. It is capped at the fill buffer's frame capacity.
            fillNs = Math.max(0, timestampNs - framesToNanos(framesSubmitted));
            fillFrames = (int)Math.min(pcmBuffer.capacity() / frameBytes,
                    (fillNs * sampleRate + 500_000) / 1_000_000);
        }
        if (!pcmBuffer.hasRemaining() && fillFrames > 0) {
            // Fill the gap with the last written sample fading out to silence.
            int channels = frameBytes / BYTES_PER_SAMPLE; int sampleRate = this.sampleRate;
            short left = lastSampleLeft; short right = lastSampleRight; ((Buffer) pcmBuffer).clear();
            int frames = Math.min(fillFrames,
                    Math.max(1, sampleRate * 5 / 1_000));
            // The first `frames` outputs ramp linearly from the last sample to zero and the rest
            // are zero. With frames 3 and a last sample of 300, the output is 200, 100, 0, 0 and
            // so on. Samples are written little-endian.
            for (int i = 0; i < fillFrames; i++) {
                int remainder = Math.max(0, frames - i - 1);
                int value = left * remainder / frames;
                pcmBuffer.put((byte)value).put((byte)(value >> 8));
                if (channels == 2) {
                    value = remainder * right / frames;
                    pcmBuffer.put((byte)value).put((byte)(value >> 8));
                }
            }
            ((Buffer) pcmBuffer).flip();
        }
        // A pending fill is drained before any caller data, at most capacityFrames per call. Once
        // the fill is empty, the fade-in is rearmed so that the next caller data ramps up from
        // silence.
        if (pcmBuffer.hasRemaining()) {
            int count = Math.min(pcmBuffer.remaining(), capacityFrames * frameBytes);
            if (count == 0) return 1;
            int position = pcmBuffer.position();
            count = writePcm(pcmBuffer, count);
            recordWrite(pcmBuffer, position, count);
            if (awaitingSync) silentFrames += count / frameBytes;
            else framesWritten += count / frameBytes;
            if (!pcmBuffer.hasRemaining()) remainingDelayFrames = minDelayFrames;
            return 1;
        }
        int frames = Math.min(pcm.remaining() / frameBytes, capacityFrames);
        if (frames == 0) return 1;
        int startPosition = pcm.position();
        ByteBuffer source = pcm; boolean fading = remainingDelayFrames > 0;
        if (fading) {
            // Ramp the first frames after a start or resync up from silence.
            int channels = frameBytes / BYTES_PER_SAMPLE;
            int delay = minDelayFrames;
            source = scratchBuffer;
            ((Buffer) source).clear();
            // Gain is (delay − remaining + frame + 1) / delay, capped at 1. With 240 of 240 frames
            // owed, frame 0 plays at 1/240 and frame 239 at full level; a ramp resumed with 100
            // owed starts at 141/240. Absolute reads leave pcm's position unchanged.
            for (int frame = 0; frame < frames; frame++) {
                int gain = Math.min(delay, delay - remainingDelayFrames + frame + 1);
                for (int channel = 0; channel < channels; channel++) {
                    int value = PcmUtils.readShort(pcm,
                            startPosition + frame * channels * BYTES_PER_SAMPLE
                                    + channel * BYTES_PER_SAMPLE) * gain / delay;
                    source.put((byte)value).put((byte)(value >> 8));
                }
            }
            ((Buffer) source).flip();
        }
        int count = writePcm(source, frames * frameBytes);
        // Scratch data starts at index 0, so recordWrite finds the last written frame there rather
        // than at the caller's position.
        recordWrite(source, fading ? 0 : startPosition, count);
        // If no frame has ever been written, the anchor is dropped so that the next call sets it
        // again.
        if (framesSubmitted == 0) timelineBase = -1;
        if (count > 0) awaitingSync = false;
        if (fading) {
            ((Buffer) pcm).position(startPosition + count);
            remainingDelayFrames = Math.max(0, remainingDelayFrames - count / frameBytes);
        }
        return count == 0 ? 1 : 0;
    }
    @Override public long getPlaybackTime(long generation) {
        checkOwner(generation);
        // Returns -1 until the head has moved past the last resync point, and also when the head
        // is beyond the submitted count.
        if (!playing || timelineBase < 0) return -1;
        long playedFrame = playheadFrames();
        if (playedFrame <= syncBaseFrames || playedFrame > framesSubmitted) return -1;
        return framesToNanos(playedFrame);
    }
    @Override public int tryPlay(long generation, long targetUs) {
        checkOwner(generation);
        // The target time is shifted onto the timeline by removing the playout epoch.
        long masterPlayout = targetUs - playoutEpochUs;
        if (!started) return 2;
        // Below API 22 the track starts before any data, which is the state in which
        // isAheadOfSchedule holds back early buffers.
        if (fallbackBuffer != null && !playing && timelineBase < 0) {
            try { audioTrack.play(); playing = true; } finally { playGuard.leave(); }
        }
        if (timelineBase < 0 || framesSubmitted == 0) return 1;
        if (!playing) {
            // Playback waits until the target reaches the timeline start; a target more than
            // 80,000 past it returns 3 instead of starting.
            if (masterPlayout < timelineBase) return 1;
            if (masterPlayout - timelineBase > 80_000L) {
                return 3;
            }
        }
        if (!playing) {
            try { audioTrack.play(); playing = true; } finally { playGuard.leave(); }
        }
        return 0;
    }
    @Override public boolean flush(long generation) {
        checkOwner(generation); if (timelineBase < 0 && !playing) return false;
        callbacks.reset();
        try { audioTrack.pause(); audioTrack.flush(); } finally {
            pauseGuard.leave(); callbacks.reset(); }
        // If the nominal rate cannot be restored, the call throws before any state is cleared.
        if (currentRate != 1_000 && audioTrack.setPlaybackRate(sampleRate) != AudioTrack.SUCCESS) {
            throw new IllegalStateException("AudioTrack cannot reset playback rate");
        }
        currentRate = 1_000;
        rateController.appliedRate = 1_000; rateController.targetRate = 1_000;
        rateController.lastChangeMs = -1; rateController.lastUpdateMs = -rateController.intervalMs;
        lastRateUpdateNs = 0; framesSubmitted = 0;
        // The head tracker restarts empty, and the last samples are zeroed so that the next fill
        // fades from silence. The fields started, resyncCount, silentFrames, framesWritten and
        // playoutEpochUs are kept.
        playheadTracker.lastRaw = Long.MIN_VALUE; playheadTracker.unwrapped = 0; playheadTracker.wrapOffset = 0;
        playheadFrames = 0;
        syncBaseFrames = 0; timelineBase = -1; playing = false;
        ((Buffer) pcmBuffer).clear(); ((Buffer) pcmBuffer).limit(0); remainingDelayFrames = minDelayFrames;
        lastSampleLeft = 0; lastSampleRight = 0; awaitingSync = false;
        return true;
    }
    @Override public long getSilentFrames() { return silentFrames; }
    @Override public long getResyncCount() { return resyncCount; }
    @Override public void setPlayoutEpoch(long generation, long epochUs) {
        checkOwner(generation);
        // The epoch must lie between 0 and 500,000, and while playing with data it may be lowered
        // but not raised.
        if (epochUs < 0 || epochUs > 500_000L ||
                (playing && framesSubmitted > 0 && epochUs > playoutEpochUs)) {
            throw new IllegalStateException("invalid active playout epoch");
        }
        playoutEpochUs = epochUs;
    }
    @Override public void setVolume(long generation, float gain) {
        checkOwner(generation);
        if (Float.isNaN(gain) || gain < 0f || gain > 1f) {
            throw new IllegalArgumentException("invalid gain");
        }
        int result = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1
                ? audioTrack.setStereoVolume(gain, gain) : audioTrack.setVolume(gain);
        if (result != AudioTrack.SUCCESS) throw new IllegalStateException("volume rejected");
    }
    @Override public boolean isStalled(long generation, long nowUsRaw) {
        checkOwner(generation);
        if (timelineBase < 0 || framesSubmitted <= 0) return false;
        long nowUs = nowUsRaw;
        // Reports a stall when the last submitted frame's timeline time plus the epoch is more
        // than 80,000 behind nowUs.
        return framesToNanos(framesSubmitted - 1) + playoutEpochUs
                < nowUs - 80_000L;
    }
    /**
     * close is idempotent and checks the thread but not the generation; setting closed makes every
     * later checkOwner call fail.
     */
    @Override public void close() {
        if (Thread.currentThread() != ownerThread) throw new IllegalStateException("wrong media owner");
        if (closed) return;
        closed = true; started = false; callbacks.release();
        // The track goes with its output; releaseState tells the owner it is gone.
        audioTrack.release(); releaseState.running = true;
    }

    /**
     * On the array path below API 22, the returned byte count also advances source. Each write
     * there is bounded by the array size and, before playback, by the device space not yet filled
     * (capacityFrames − framesSubmitted frames), rounded down to whole frames.
     */
    public int writePcm(ByteBuffer source, int requestedBytes) {
        try {
            if (fallbackBuffer == null) return PcmWriter.write(audioTrack, source, requestedBytes);
            // Pre-22 devices write through a heap array, limited to free device space until playback starts.
            int requested = Math.min(requestedBytes, fallbackBuffer.length);
            if (!playing) {
                requested = (int)Math.min(requested, Math.max(0, capacityFrames - framesSubmitted) * frameBytes);
            }
            requested -= requested % frameBytes;
            if (requested == 0) return 0;
            // Copying through a duplicate leaves source's position unchanged until the write count
            // is known.
            source.duplicate().get(fallbackBuffer, 0, requested);
            int count = audioTrack.write(fallbackBuffer, 0, requested);
            if (count > requested) throw new IllegalStateException("invalid PCM write count");
            if (count > 0) ((Buffer) source).position(source.position() + count);
            return count;
        } finally { writeGuard.leave(); }
    }

    public void recordWrite(ByteBuffer source, int sourcePosition, int count) {
        // A negative count, such as an AudioTrack error code, throws, and so does a partial frame.
        if (count < 0 || count % frameBytes != 0) throw new IllegalStateException("nonblocking PCM write failed");
        framesSubmitted += count / frameBytes;
        if (count > 0) {
            // The last frame starts frameBytes before the end of the written span; for example,
            // 400 bytes of 4-byte frames written from index 0 put it at index 396.
            int lastFrame = sourcePosition + count - frameBytes;
            lastSampleLeft = PcmUtils.readShort(source, lastFrame);
            lastSampleRight = frameBytes == 4
                    ? PcmUtils.readShort(source, lastFrame + BYTES_PER_SAMPLE) : lastSampleLeft;
        }
    }

    /**
     * Rejects calls from another thread, calls after close, and any generation other than the one
     * given at construction.
     */
    public void checkOwner(long requestGeneration) {
        if (Thread.currentThread() != ownerThread) throw new IllegalStateException("wrong media owner");
        if (closed || requestGeneration != expectedEpoch) throw new IllegalStateException("stale PCM output");
    }

    public boolean isAheadOfSchedule(long timestampNs, long nowUs) {
        // Applies only below API 22, while playing and before any frame has been submitted.
        if (fallbackBuffer == null || !playing || framesSubmitted != 0) return false;
        // The first sample after start is held back while it is more than 20 ms ahead of its deadline.
        return timestampNs + playoutEpochUs > nowUs + 20_000L;
    }
}
