package com.pelvilia.receiver.airplay;

import clock.LatencyEstimator;
import app.cast.dispatch.BackoffState;
import cast.extension.ReceiverAdapter;
import app.mirror.MirrorSession;
import app.mirror.HostEventSink;
import app.mirror.TimedEvent;
import app.mirror.TimingEvent;
import app.playback.BitReader;
import app.playback.RenderGate;
import app.playback.TimeoutTracker;
import app.player.ui.DoubleTapDetector;

import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

public final class MirrorMediaSession implements AutoCloseable {
    public int audioSampleRate;
    public int audioChannels;
    public GeometryInfo geometry;
    /**
     * Zero means no PCM path is set up. A type 16 configuration sets it to the channel field times
     * four, each type 17 packet must be exactly this many bytes, and several checks treat a
     * non-zero value like a live audio stage.
     */
    public int pcmBytesPerFrame;
    /**
     * True while pcmBuffer holds PCM the renderer has not yet taken. While it is set, type 17
     * packets are refused and step pulls no more decoded PCM. Each write or trim recomputes it
     * from pcmBuffer.hasRemaining.
     */
    public boolean pcmPending;
    public boolean directAudio;
    public ReferenceVideoDecoder videoStage;
    /**
     * A video stage that close has already closed but whose stopped flag is not yet set.
     * releaseRetiredVideo drops it once stopped, and no new stream is admitted while it remains.
     */
    public ReferenceVideoDecoder retiredVideoStage;
    public long videoFrameCount;
    public AudioCodecStage audioStage;
    public boolean playbackNotified;
    public AudioCodecStage retiredAudioStage;
    public boolean audioStartNotified;
    public volatile ReferenceAudioReceiver nativeAudio;
    public boolean firstFrameNotified;
    public ReferenceAudioReceiver retiredNativeAudio;
    public boolean geometrySent;
    public long mediaStreamId;
    public long reportedVideoDrops;
    /**
     * Holds the native receiver's renderedFrames value that was last added into
     * receiver.writtenPcmFrames, so that step and releaseRetiredNativeAudio add only the growth
     * since then.
     */
    public long audioPresentedUs;
    public long pendingStreamId;
    public boolean pendingFlag;
    public boolean audioPolicy;
    public boolean synchronousAudio;
    public boolean audioLegacyPolicy;
    public boolean videoAudioPolicy;
    public long audioFenceId;
    public long audioFenceDuration;
    /**
     * Audio stream id taken from the extra field of the latest audio configuration for the active
     * stream. It is reset to zero when a new stream id becomes active.
     */
    public long activeAudioStreamId;
    /**
     * retireAudio sets this to the audio id that failed. While it equals activeAudioStreamId, data
     * and configuration for that id are accepted and dropped, and the status line reports audio as
     * unavailable.
     */
    public long lastAudioStreamId;
    /**
     * With retireAudioOnFault on, pendingAudioStreamId and audioRetireStartNs record which audio
     * configuration is waiting for retired audio to drain and when it first arrived, so that a
     * wait longer than 1.5 seconds raises an error.
     */
    public long pendingAudioStreamId;
    public long audioRetireStartNs;
    public boolean videoPolicyEnabled;
    public boolean retireAudioOnFault;
    /**
     * Filled by type 15 events when retireAudioOnFault is on; takeStandbySession hands it out
     * once, after all audio state is gone.
     */
    public SampleInfo pendingStandby;
    public AudioOutput audioRenderer;
    public AudioOutput retiredRenderer;
    public volatile long audioLatencyUs;
    public long lastTimingPollNs;
    public volatile long activeStreamId;
    public long videoFrameSequence;
    public long pcmPtsUs;
    public EventQueue frameSource;
    public long audioStartUs;
    public boolean audioResyncPending;
    public volatile long configLatencyUs;
    public volatile long audioTrimCount;
    public final AirPlayReceiver receiver;
    /**
     * Holds one pending chunk of PCM between receipt or decode and the renderer. The code counts
     * frames as four bytes each, so the 64 KiB buffer holds 16384 frames.
     */
    public final ByteBuffer pcmBuffer = ByteBuffer.allocateDirect(64 * 1024);
    /**
     * Filled by audioStage.readPcm; its nextRetryTimeUs becomes the presentation time of the PCM
     * that was just read.
     */
    public final BackoffState pcmChunk = new BackoffState();
    public final PresentationTime clockSnapshot = new PresentationTime();
    /**
     * Mode handed to stopAudio when close runs; shutdown raises it to 3 and each newly admitted
     * stream sets it back to 2.
     */
    public int resetMode = 2;
    public final PlaybackClock readyGate = new PlaybackClock();
    public final LatencyEstimator latencyEstimator = new LatencyEstimator();
    /**
     * Video clock and render timestamps in microseconds, with -1 meaning unknown;
     * videoPresentationUs reports videoClockUs only when there is neither a texture path nor
     * presentation feedback.
     */
    public long videoClockUs = -1L;
    public long videoRenderUs = -1L;
    /**
     * Recovery and latency tracker. It is built with true below API 22, and the code reads that
     * back as videoMode and uses it to choose the legacy recovery rules.
     */
    public final PlaybackRecoveryTracker audioSync = new PlaybackRecoveryTracker(Build.VERSION.SDK_INT < 22);
    public final FadeState timingSample = new FadeState(false);
    /**
     * Filled by audioRenderer.queryTiming in sampleAudioClock with a playback position and the
     * time it was sampled.
     */
    public final PlaybackPosition audioRefHolder = new PlaybackPosition(2);
    public final TimeoutTracker timingState = new TimeoutTracker();
    public final RenderGate frameDropPolicy = new RenderGate();
    public float volume = 1f;
    /**
     * Last volume pushed to the renderer from step. Starting at -1 makes the first comparison
     * differ whenever the target volume is non-negative.
     */
    public float appliedVolume = -1f;
    /**
     * Serves as a per-generation gain holder: downTime keeps the generation, downX the linear gain
     * in 0..1, and downY the gain in decibels that is handed to the native receiver.
     */
    public final DoubleTapDetector volumeState = new DoubleTapDetector(1);
    public volatile Surface surface;
    public final ReceiverAdapter adapter;

    public MirrorMediaSession(AirPlayReceiver receiver, Surface surface, ReceiverAdapter adapter) {
        this.receiver = receiver;
        this.surface = surface;
        this.adapter = adapter;
    }

    /**
     * Turns on fault retirement. With it on, audio ids become mandatory, type 15 creates a standby
     * record, output uses LegacyPcmAudioDevice, a new native receiver starts paused until video
     * presents, and retireAudio can drop failed audio while video keeps running.
     */
    public static void enableRetireAudioOnFault(MirrorMediaSession session) {
        session.retireAudioOnFault = true;
    }

    public static boolean isVideoPolicyEnabled(MirrorMediaSession session) {
        return session.videoPolicyEnabled;
    }

    /**
     * Decides whether an incoming audio event should begin or continue an output reset. It returns
     * true when a recovery is underway or was just started. It returns false when there is no
     * renderer, when output is not ready, or when a newly started reset on API 22+ fails to flush
     * the renderer.
     */
    public static boolean recoverAudioForEvent(MirrorMediaSession session, int type, long nowNs) {
        boolean recovered = false;
        // A type 3 event below API 22 with a video stage returns false without touching recovery
        // state.
        if (type == 3 && Build.VERSION.SDK_INT < 22 && session.videoStage != null) {
            System.nanoTime();
        } else if (session.audioRenderer != null) {
            long clockNs = session.refreshAudioClock(nowNs);
            boolean resetting = session.audioSync.isRecovering();
            PlaybackRecoveryTracker tracker = session.audioSync;
            boolean audioEvent = type == 4 || type == 17;
            boolean outputReady;
            // Output counts as ready only if the renderer is ready or a recovery is already
            // running, and playback is audio-only or timing is confirmed or frame dropping is
            // active. Below API 22 the output must also pass isAudioOutputAllowed.
            if (resetting || session.audioRenderer.isReady()) {
                if (!session.isAudioOnly() && !session.timingState.ready && !session.frameDropPolicy.active) {
                    outputReady = false;
                } else {
                    outputReady = Build.VERSION.SDK_INT >= 22 || session.isAudioOutputAllowed();
                }
            } else {
                outputReady = false;
            }
            long nowUs = clockNs / 1000L;
            // The progress deadline is checked first, so a recovery that has run out of time ends
            // before this event is judged.
            tracker.checkProgressDeadline(nowUs);
            boolean reset;
            // Only type 4 (audio access unit) and type 17 (PCM) events can trigger a reset, and
            // only while output is ready.
            if (audioEvent && outputReady) {
                if (tracker.isRecovering()) {
                    reset = true;
                } else {
                    boolean legacy = tracker.videoMode;
                    // In legacy mode, an event inside the cooldown window extends the grace period
                    // and is treated as part of the current reset rather than starting a new one.
                    if (legacy && nowUs < tracker.cooldownUntilUs) {
                        tracker.extendGrace(nowUs);
                        reset = true;
                    } else {
                        reset = tracker.tryStartRecovery(nowUs);
                    }
                    if (legacy && reset) {
                        tracker.resetPending = true;
                    }
                }
            } else {
                reset = false;
            }
            if (reset) {
                // Only a reset started by this call flushes the renderer, and only on API 22+. If
                // the flush fails, the counters and estimator stay untouched and false is
                // returned.
                if (!resetting && Build.VERSION.SDK_INT >= 22) {
                    if (!session.audioRenderer.flush(session.activeStreamId)) {
                        return recovered;
                    }
                    session.receiver.audioOutputResets += 1L;
                    session.latencyEstimator.reset();
                    session.resyncLegacyCodec(nowUs);
                }
                recovered = true;
            }
        }
        return recovered;
    }

    public static boolean isAudioOutputAllowed(MirrorMediaSession session) {
        return session.isAudioOutputAllowed();
    }

    public static long activeAudioStreamIdOf(MirrorMediaSession session) {
        return session.activeAudioStreamId;
    }

    /**
     * Settles the retired native receiver by adding its frames rendered since the last count, then
     * forgets it. The Math.max keeps a counter that has fallen below the stored value from
     * subtracting written frames.
     */
    public final void releaseRetiredNativeAudio() {
        ReferenceAudioReceiver retired = retiredNativeAudio;
        if (retired == null) {
            return;
        }
        long rendered = retired.renderedFrames;
        receiver.writtenPcmFrames += Math.max(0L, rendered - audioPresentedUs);
        audioPresentedUs = 0L;
        retiredNativeAudio = null;
    }

    /**
     * Hands out the standby record only when no audio stage, native receiver, renderer or PCM path
     * remains, readyGate is idle and every retired audio part is released. Handing it out clears
     * the field, so each record is returned at most once.
     */
    public final SampleInfo takeStandbySession() {
        if (pendingStandby != null && audioStage == null && nativeAudio == null && audioRenderer == null
                && pcmBytesPerFrame == 0 && readyGate.isIdle() && releaseRetiredAudio()) {
            SampleInfo reusable = pendingStandby;
            pendingStandby = null;
            return reusable;
        }
        return null;
    }

    /**
     * Clears the retired video stage once it reports stopped. The result is true when no retired
     * video remains, including when there never was one.
     */
    public final boolean releaseRetiredVideo() {
        if (retiredVideoStage != null && retiredVideoStage.stopped) retiredVideoStage = null;
        return retiredVideoStage == null;
    }

    /**
     * Handles one media event and returns true when it was consumed. It returns false where the
     * event cannot be taken yet, such as a full codec queue, PCM still pending, or retired stages
     * still draining. Envelope checks throw IllegalStateException or IllegalArgumentException,
     * fault events throw AirPlayStateException, and anything else thrown passes through
     * sneakyThrow unchanged.
     */
    public final boolean handleMediaEvent(long nowNs, long receivedNs, ByteBuffer packet) {
        try {
            // The header is read with absolute getters, so the packet position is not moved and
            // any payload still lies between position and limit. Checks such as hasRemaining and
            // remaining therefore test only the payload.
            int type = packet.getInt(0);
            int primary = packet.getInt(20);
            int secondary = packet.getInt(24);
            long streamId = packet.getLong(4);
            long extra = packet.getLong(12);
            // Type 19 sets the media policy for a stream id. primary must be 0, 1 or 2: 0 turns
            // policy off, 1 or 2 turns it on, and 2 also selects the legacy policy unless the
            // receiver renders to a texture. No payload is allowed.
            if (type == 19) {
                if (packet.hasRemaining() || streamId <= 0L || primary < 0 || primary > 2) {
                    throw new IllegalStateException("media policy envelope");
                }
                boolean policy = primary != 0;
                boolean legacyPolicy = receiver.renderMode != RenderMode.TEXTURE && primary == 2;
                // A secondary of 1 asks for video policy, which is refused when policy is off.
                if (secondary == 1 && !policy) {
                    throw new IllegalStateException("current mirror playback is retired");
                }
                // Once a stream is active under a policy, a later type 19 for the same id may
                // repeat it but not change it.
                if (streamId == activeStreamId && mediaStreamId == streamId
                        && (audioPolicy != policy || audioLegacyPolicy != legacyPolicy)) {
                    throw new IllegalStateException("media policy changed within an output generation");
                }
                mediaStreamId = streamId;
                audioPolicy = policy;
                audioLegacyPolicy = legacyPolicy;
                // The receiver's presentation token is touched only when no host is attached or
                // the stream's generation is the active one. Turning policy off clears the token
                // only if it still holds this id.
                if (receiver.host == null || streamId >>> 32 == receiver.activeGeneration) {
                    if (policy) {
                        receiver.presentationToken.set(streamId);
                    } else {
                        receiver.presentationToken.compareAndSet(streamId, 0L);
                    }
                }
                if (secondary < 0 || secondary > 1) {
                    throw new IllegalStateException("mirror intent envelope");
                }
                // For the stream already playing, the first request for video policy clears the
                // start timeout if timing has not started. The flag is then OR-ed in, so it never
                // turns off again within the stream.
                if (streamId == activeStreamId) {
                    if (secondary == 1 && !videoPolicyEnabled) {
                        if (!timingState.hasStarted) {
                            timingState.timeoutUs = 0L;
                        }
                    }
                    videoPolicyEnabled |= secondary == 1;
                }
                // Recorded for the next time this id is configured as a new stream, where
                // videoPolicyEnabled is taken from it.
                pendingStreamId = streamId;
                pendingFlag = secondary == 1;
                return true;
            }
            // Type 21 reports an audio fault. extra must be a non-zero 32-bit audio id and primary
            // must be 1 or 2, with secondary 0 when primary is 2.
            if (type == 21) {
                if (packet.hasRemaining() || extra < 1L || extra > 4294967295L || primary < 1 || primary > 2
                        || primary == 2 && secondary != 0) {
                    throw new IllegalStateException("audio fault envelope");
                }
                // The fault is raised only for the active stream's current audio id, and not if
                // that id already failed. secondary carries the stage in its high 16 bits and the
                // detail in its low 16, so 0x00030007 reads stage=3 detail=7.
                if (streamId == activeStreamId && extra == activeAudioStreamId && extra != lastAudioStreamId) {
                    throw new AirPlayStateException(primary == 2 ? "audio ingress quota exhausted"
                            : "native audio transport failed stage=" + (secondary >>> 16) + " detail=" + (secondary & 0xffff));
                }
                return true;
            }
            // Type 20 is the audio control fence. It records the stream id and a duration of 1 to
            // 2^32-1 that a later synchronous audio configuration must match, and it may flush the
            // native receiver.
            if (type == 20) {
                if (packet.hasRemaining() || streamId <= 0L || extra < 1L || extra > 4294967295L || secondary < 0
                        || secondary > 1 || primary < 0 || primary > 65535) {
                    throw new IllegalStateException("reference audio control envelope");
                }
                audioFenceId = streamId;
                audioFenceDuration = extra;
                // Fails when video policy is on and an audio configuration is still waiting on a
                // retiring device, with no native receiver and no recorded failure for the current
                // audio id.
                if (streamId == activeStreamId && videoPolicyEnabled && pendingAudioStreamId != 0L && nativeAudio == null
                        && lastAudioStreamId != activeAudioStreamId) {
                    throw new AirPlayStateException("audio candidate cannot claim a retiring device during FLUSH");
                }
                // With secondary 1 the native receiver flushes to position primary; otherwise it
                // passes -1.
                if (streamId == activeStreamId && synchronousAudio && nativeAudio != null) {
                    nativeAudio.flushTo(secondary != 1 ? -1 : primary, extra);
                }
                return true;
            }
            // Type 5 ends a session. It closes the current stream when the id matches exactly or
            // shares its generation; for example, 0x0000000500000001 closes an active
            // 0x0000000500000002.
            if (type == 5) {
                if (streamId == activeStreamId || activeStreamId != 0L && streamId >>> 32 == activeStreamId >>> 32) {
                    close();
                    receiver.publishMediaProgress(streamId >>> 32, true);
                    receiver.status = "Session ended";
                }
                // The host is told the generation is done only after every retired stage is
                // released and readyGate is idle. Until then false is returned and the event is
                // not consumed.
                if (readyGate.isIdle() && releaseRetiredVideo() && releaseRetiredAudio()) {
                    Marker listener = receiver.host;
                    if (listener != null) {
                        ((HostEventSink) listener).control(streamId >>> 32);
                    }
                    return true;
                }
                return false;
            }
            // With fault retirement on, type 15 stops audio for the active stream and records a
            // standby entry instead of going through the type 10 and 15 teardown at the end of
            // this method.
            if (type == 15 && retireAudioOnFault) {
                if (streamId == activeStreamId) {
                    stopAudio(1);
                }
                pendingStandby = new SampleInfo(streamId, primary, false);
                return true;
            }
            // Everything except types 10 and 15 is handled in this branch; those two fall through
            // to the audio teardown below.
            if (type != 10 && type != 15) {
                // Type 11 carries geometry and colour data for the active stream; events for other
                // streams are consumed silently.
                if (type == 11) {
                    if (streamId != activeStreamId) {
                        return true;
                    }
                    if (packet.remaining() != 20 || primary <= 0 || secondary <= 0) {
                        throw new IllegalStateException("geometry envelope");
                    }
                    // Width and height are packed as width << 32 | height, so 1920x1080 becomes
                    // 0x0000078000000438.
                    receiver.videoShape = (long) primary << 32 | secondary & 0xffffffffL;
                    int sdk = Build.VERSION.SDK_INT;
                    // Below API 22 the new size is passed to the decoder only if the decoder is
                    // still on the current configuration sequence, and the decoder's waiters are
                    // woken to pick it up.
                    if (sdk < 22) {
                        ReferenceVideoDecoder stage = videoStage;
                        if (stage != null) {
                            long sequence = videoFrameSequence;
                            if (stage.isCurrent(sequence)) {
                                stage.pendingFrame.set(new FrameInput(sequence, primary, secondary));
                                stage.notifyWaiters();
                            }
                        }
                    }
                    // The colour record is built from five ints at fixed offsets past the header,
                    // around the width and height.
                    receiver.videoGeometryInfo = new ColorInfo(packet.getInt(32), packet.getInt(36), primary, secondary,
                            packet.getInt(40), packet.getInt(44), packet.getInt(48));
                    // Below API 22 the host hears of the size only while the decoder matches the
                    // current sequence. The notice says whether timing is confirmed and whether
                    // presentation feedback is used, the latter only without synchronous audio.
                    if (receiver.host != null) {
                        if (sdk < 22) {
                            ReferenceVideoDecoder stage = videoStage;
                            if (stage == null || !stage.isCurrent(videoFrameSequence)) {
                                return true;
                            }
                        }
                        Marker listener = receiver.host;
                        long session = streamId >>> 32;
                        boolean confirmed = timingState.ready;
                        boolean feedback = !synchronousAudio && receiver.hasVideoPresentationFeedback();
                        ((HostEventSink) listener).size(session, primary, secondary, confirmed, feedback);
                        geometrySent = true;
                    }
                    return true;
                }
                // Type 6 sets the volume. Events from another generation are ignored while a
                // stream is active, and when none is active any generation is accepted.
                if (type == 6) {
                    if (activeStreamId != 0L && streamId >>> 32 != activeStreamId >>> 32) {
                        return true;
                    }
                    DoubleTapDetector gain = volumeState;
                    float decibels = Float.intBitsToFloat(primary);
                    long session = streamId >>> 32;
                    // A new generation starts at linear gain 1 and 0 dB before the new value is
                    // applied, so volume never carries over between generations.
                    if (session != gain.downTime) {
                        gain.downTime = session;
                        gain.downX = 1.0F;
                        gain.downY = 0.0F;
                    }
                    gain.downY = decibels;
                    double db = decibels;
                    // Decibels are converted to linear gain as 10^(dB/20), clamped to 0..1: -6 dB
                    // gives about 0.501, and +3 dB is clamped to 1.0.
                    gain.downX = Math.max(0.0F, Math.min(1.0F, (float) Math.pow(10.0, db / 20.0)));
                    volume = volumeState.downX;
                    AudioOutput output = audioRenderer;
                    if (output != null) {
                        output.setVolume(activeStreamId, receiver.outputVolume * volume);
                    }
                    return true;
                }
                // A type 12 reconfiguration for any stream but the active one is consumed without
                // effect.
                if (type == 12 && streamId != activeStreamId) {
                    return true;
                }
                // Types outside the configuration set {1, 2, 12, 14, 16} are data for the active
                // stream only; data for other streams is consumed and dropped.
                if (type != 1 && type != 2 && type != 12 && type != 14 && type != 16) {
                    if (streamId != activeStreamId) {
                        return true;
                    }
                    // Type 3 video data is not taken through this method: it throws while a video
                    // stage exists and otherwise returns false.
                    if (type == 3) {
                        if (videoStage != null) {
                            throw new IllegalStateException("reference video requires its independent frame source");
                        }
                        return false;
                    }
                    // Type 4 is an encoded audio access unit with its PTS in extra. Units for an
                    // audio id that already failed are dropped, and synchronous sessions do not
                    // accept them here.
                    if (type == 4) {
                        long failed = lastAudioStreamId;
                        if (failed != 0L && failed == activeAudioStreamId) {
                            return true;
                        }
                        if (synchronousAudio) {
                            if (nativeAudio != null) {
                                throw new IllegalStateException("synchronous audio accepts only its independent native receiver");
                            }
                            return false;
                        }
                        AudioCodecStage stage = audioStage;
                        if (stage != null) {
                            stage.checkStream(streamId);
                            // Each unit must carry 1 to 16384 bytes and a non-negative PTS.
                            if (packet.remaining() == 0 || packet.remaining() > 16384 || extra < 0L) {
                                throw new IllegalArgumentException("invalid audio AU/PTS");
                            }
                            synchronized (stage.lock) {
                                // Units older than the stage's minimum PTS are counted as
                                // discarded and reported as consumed.
                                if (extra < stage.minPtsUs) {
                                    stage.discardedUnits += 1L;
                                    return true;
                                }
                                // Back-pressure: the queued units plus the units inside a started
                                // codec (input minus output) may not reach 16. With 10 queued, 30
                                // in and 25 out the total is 15, so one more unit is accepted and
                                // the next is refused with false.
                                if (stage.queuedUnits + (stage.started ? Math.max(0L, stage.inputCount - stage.outputCount) : 0L) >= 16L) {
                                    return false;
                                }
                                stage.inputQueue.addLast(new AccessUnit(extra, packet));
                                stage.queuedUnits++;
                            }
                            // The worker is woken after the lock is released so it can take the
                            // unit at once.
                            LockSupport.unpark(stage.worker);
                            return true;
                        }
                        return false;
                    }
                    // Any other data type is rejected; what remains is type 17, raw PCM.
                    if (type != 17) {
                        throw new IllegalStateException("unknown media event");
                    }
                    long failed = lastAudioStreamId;
                    if (failed != 0L && failed == activeAudioStreamId) {
                        return true;
                    }
                    if (synchronousAudio) {
                        if (nativeAudio != null) {
                            throw new IllegalStateException("synchronous audio accepts only its independent native receiver");
                        }
                        return false;
                    }
                    // A PCM packet must match the configured packet size exactly and needs a type
                    // 16 configuration first.
                    if (pcmBytesPerFrame == 0 || packet.remaining() != pcmBytesPerFrame) {
                        throw new IllegalStateException("PCM payload bounds");
                    }
                    // Only one PCM packet is held at a time; while one is pending the next gets
                    // false.
                    if (pcmPending) {
                        return false;
                    }
                    pcmBuffer.clear();
                    // Copying through a duplicate leaves the caller's packet position unchanged.
                    pcmBuffer.put(packet.duplicate());
                    pcmBuffer.flip();
                    pcmPtsUs = extra;
                    pcmPending = true;
                    return true;
                }
                // A configuration for a new stream id first tears down the current stream. close
                // runs on every attempt until retired stages are released and readyGate is idle,
                // and only then does the new id become active.
                if (activeStreamId != streamId) {
                    close();
                    if (!releaseRetiredVideo() || !releaseRetiredAudio() || !readyGate.isIdle()) {
                        return false;
                    }
                    activeStreamId = streamId;
                    ((AtomicReference) receiver.progressStats.core).set(null);
                    ((AtomicReference) receiver.terminalStats.core).set(null);
                    long session = streamId >>> 32;
                    receiver.publishMediaProgress(session, false);
                    resetMode = 2;
                    // Synchronous audio is chosen only if a type 19 event turned policy on for
                    // exactly this id before it was configured.
                    synchronousAudio = mediaStreamId == streamId && audioPolicy;
                    videoAudioPolicy = synchronousAudio && audioLegacyPolicy;
                    if (synchronousAudio) {
                        if (receiver.host == null || session == receiver.activeGeneration) {
                            receiver.presentationToken.set(streamId);
                        }
                    }
                    // Video policy comes from the pending flag only when the last type 19 event
                    // named this same id.
                    videoPolicyEnabled = pendingStreamId == streamId && pendingFlag;
                    audioRetireStartNs = 0L;
                    pendingAudioStreamId = 0L;
                    lastAudioStreamId = 0L;
                    activeAudioStreamId = 0L;
                    receiver.audioFaultState = null;
                    DoubleTapDetector gain = volumeState;
                    // Gain is reset only when the generation changes, so a type 6 volume event
                    // that arrived before this configuration keeps its effect.
                    if (session != gain.downTime) {
                        gain.downTime = session;
                        gain.downX = 1.0F;
                        gain.downY = 0.0F;
                    }
                    volume = gain.downX;
                    timingState.timeoutUs = 0L;
                    timingState.ready = false;
                    timingState.hasStarted = false;
                    configLatencyUs = 0L;
                    audioTrimCount = 0L;
                }
                // Start of the configuration latency measurement that ends below in
                // configLatencyUs and the video time budget check.
                long preloadNs = System.nanoTime();
                int remaining = packet.remaining();
                byte[] media = new byte[remaining];
                packet.duplicate().get(media);
                // Types 2, 14 and 16 configure audio; types 1 and 12 configure video in the else
                // branch.
                if (type != 1 && type != 12) {
                    // With fault retirement on, the audio id must be non-zero and fit in 32 bits.
                    if (retireAudioOnFault && (extra < 1L || extra > 4294967295L)) {
                        throw new IllegalStateException("audio stream identity missing");
                    }
                    activeAudioStreamId = extra;
                    long failed = lastAudioStreamId;
                    // A configuration for an audio id that already failed is consumed and ignored.
                    if (failed != 0L && failed == extra) {
                        return true;
                    }
                    // Audio cannot be configured while retired audio is still draining, or while
                    // no renderer exists and readyGate is busy. With fault retirement on, the
                    // first refusal records when this audio id arrived, and refusals for the same
                    // id more than 1.5 s later throw.
                    if (!releaseRetiredAudio() || audioRenderer == null && !readyGate.isIdle()) {
                        if (retireAudioOnFault) {
                            if (pendingAudioStreamId != extra) {
                                pendingAudioStreamId = extra;
                                audioRetireStartNs = receivedNs;
                                return false;
                            }
                            if (nowNs - audioRetireStartNs > 1500000000L) {
                                throw new AirPlayStateException("audio device retirement exceeded its finite admission budget");
                            }
                        }
                        return false;
                    }
                    audioRetireStartNs = 0L;
                    pendingAudioStreamId = 0L;
                    // Only one audio path may exist per stream: a codec stage, a native receiver
                    // or a PCM path.
                    if (audioStage != null || nativeAudio != null || pcmBytesPerFrame != 0) {
                        throw new IllegalStateException("duplicate audio configuration");
                    }
                    audioSampleRate = primary;
                    audioChannels = secondary;
                    // Types 14 and 16 are marked direct unless the synchronous path below clears
                    // it; isAudioOnly relies on this flag.
                    boolean lowLatency = type == 14 || type == 16;
                    directAudio = lowLatency;
                    if (synchronousAudio) {
                        // Synchronous audio needs a type 20 fence for this same stream id with a
                        // positive duration; PCM here must be 44100 Hz, with a channel field of 1
                        // to 1024 and no payload.
                        if (audioFenceId != streamId || audioFenceDuration <= 0L) {
                            throw new IllegalStateException("reference audio control fence missing");
                        }
                        if (type == 16 && (primary != 44100 || secondary < 1 || secondary > 1024 || remaining != 0)) {
                            throw new IllegalStateException("reference PCM configuration");
                        }
                        directAudio = false;
                        audioPresentedUs = 0L;
                        try {
                            // A failure while building the native receiver is counted in
                            // receiver.audioFailures before it is thrown again.
                            nativeAudio = new ReferenceAudioReceiver(receiver.nativeHandle, streamId, activeAudioStreamId,
                                    audioFenceDuration, primary, secondary, type == 16, media);
                        } catch (RuntimeException | LinkageError constructFailure) {
                            receiver.audioFailures += 1L;
                            throw constructFailure;
                        }
                        // With fault retirement on, the receiver starts neither running nor
                        // anchored; step starts it and anchors its clock once video frames are
                        // presented.
                        if (retireAudioOnFault) {
                            ReferenceAudioReceiver audio = nativeAudio;
                            audio.running = false;
                            audio.clock.anchored = false;
                        }
                        ReferenceAudioReceiver audio = nativeAudio;
                        try {
                            audio.receiveThread.start();
                            audio.renderThread.start();
                            audio.consumerThread.start();
                        } catch (RuntimeException | Error startFailure) {
                            boolean runtime = startFailure instanceof RuntimeException;
                            Throwable failure;
                            if (runtime) {
                                failure = new AirPlayStateException("audio owner thread start failed", startFailure);
                            } else {
                                failure = startFailure;
                            }
                            audio.failure = failure;
                            audio.stopped = true;
                            // If starting the three owner threads fails, threads still in NEW
                            // state are marked done, since they never ran to set their own flags,
                            // before the receiver is closed.
                            if (audio.receiveThread.getState() == Thread.State.NEW) {
                                audio.receiveDone = true;
                            }
                            if (audio.renderThread.getState() == Thread.State.NEW) {
                                audio.renderDone = true;
                            }
                            if (audio.consumerThread.getState() == Thread.State.NEW) {
                                audio.consumeDone = true;
                            }
                            audio.close();
                            // A RuntimeException is thrown as the wrapping AirPlayStateException,
                            // while an Error is thrown as it came.
                            if (runtime) {
                                throw (AirPlayStateException) failure;
                            }
                            throw startFailure;
                        }
                        nativeAudio.setVolume(volumeState.downY, receiver.outputVolume);
                        receiver.audioFaultState = null;
                        return true;
                    }
                    // Type 16 sets up a PCM path of 44100 Hz with no payload, and each type 17
                    // packet must then be the channel field times four bytes.
                    if (type == 16) {
                        if (primary != 44100 || secondary < 1 || secondary > 1024 || remaining != 0) {
                            throw new IllegalStateException("PCM configuration bounds");
                        }
                        pcmBytesPerFrame = secondary * 4;
                    } else {
                        AacConfig config;
                        // Type 14 takes a 2-byte AudioSpecificConfig: a 5-bit object type of 2
                        // (AAC-LC), a 4-bit rate index matching primary (3 is 48000, 4 is 44100),
                        // channel configuration 2 and three zero bits. For example, bytes 0x12
                        // 0x10 split as 00010 0100 0010 000, which is type 2 at 44100 Hz in
                        // stereo.
                        if (lowLatency) {
                            if (remaining != 2) {
                                throw new IllegalArgumentException("invalid AAC-LC ASC");
                            }
                            BitReader reader = new BitReader(media);
                            int profile = reader.read(5);
                            int index = reader.read(4);
                            int channelIndex = reader.read(4);
                            if (profile != 2 || primary != (index == 3 ? 48000 : index == 4 ? 44100 : 0) || channelIndex != 2
                                    || reader.read(3) != 0) {
                                throw new IllegalArgumentException("ASC does not match AAC-LC negotiation");
                            }
                            config = new AacConfig(media, primary, 2);
                        } else {
                            // Type 2 takes a 4 to 64 byte AudioSpecificConfig that must describe
                            // object type 39 (AAC-ELD), two channels and primary as its rate.
                            if (media.length < 4 || media.length > 64) {
                                throw new IllegalArgumentException("invalid ASC");
                            }
                            BitReader reader = new BitReader(media);
                            int objectType = reader.read(5);
                            // Object type 31 is the escape value: the real type is 32 plus the
                            // next six bits.
                            int profile = objectType == 31 ? reader.read(6) + 32 : objectType;
                            int index = reader.read(4);
                            // Rate index 15 means an explicit 24-bit rate follows, and indexes
                            // other than 3, 4 and 15 map to 0, which never matches a negotiated
                            // rate.
                            int configuredRate = index == 15 ? reader.read(24) : index == 3 ? 48000 : index == 4 ? 44100 : 0;
                            int channelIndex = reader.read(4);
                            if (profile != 39 || primary != configuredRate || 2 != channelIndex) {
                                throw new IllegalArgumentException("ASC does not match AAC-ELD negotiation");
                            }
                            config = new AacConfig(media, primary, 39);
                        }
                        // The codec stage takes the legacy flag below API 22, the same split the
                        // recovery tracker uses.
                        audioStage = new AudioCodecStage(config, streamId, Build.VERSION.SDK_INT < 22);
                    }
                    int channelCount = audioChannels;
                    boolean synchronizeReceiver = !isAudioOnly();
                    AudioOutput output;
                    // Newer platforms get AudioTrackOutput, unless fault retirement is on, in
                    // which case the legacy PCM device is used. In audio-only playback the
                    // renderer is not synchronized to the receiver.
                    if (!retireAudioOnFault && Build.VERSION.SDK_INT >= 22) {
                        output = new AudioTrackOutput(streamId, primary, 2, channelCount, readyGate, synchronizeReceiver,
                                new RunState());
                    } else {
                        output = new LegacyPcmAudioDevice(streamId, primary, channelCount, readyGate, synchronizeReceiver);
                    }
                    audioRenderer = output;
                    output.setVolume(streamId, receiver.outputVolume * volume);
                    receiver.audioFaultState = null;
                } else {
                    // An existing video stage may only be reconfigured by type 12; a second type 1
                    // throws.
                    if (videoStage != null) {
                        if (type != 12) {
                            throw new IllegalStateException("duplicate video configuration");
                        }
                        int sdk = Build.VERSION.SDK_INT;
                        // On API 19 to 21 a portrait size, or a decoder that is already ready,
                        // counts as forcing a reset when deciding whether audio timing has
                        // started.
                        boolean forceReset = sdk >= 19 && sdk < 22 && primary < secondary || videoStage.isReady();
                        AudioOutput output = audioRenderer;
                        boolean timingStarted;
                        if (output != null && output.isReady()) {
                            if (sdk < 22) {
                                timingStarted = forceReset || !(audioRenderer.getPlaybackTime(activeStreamId) < 0L
                                        || audioRenderer.isStalled(activeStreamId, System.nanoTime() / 1000L));
                            } else {
                                timingStarted = sdk == 22 && !audioRenderer.isStalled(activeStreamId, System.nanoTime() / 1000L);
                            }
                        } else {
                            timingStarted = false;
                        }
                        // With synchronous audio a reconfiguration is always admitted. Otherwise
                        // frameDropPolicy.updateGate decides from timing readiness and the
                        // recovery state, and a true answer means not admitted.
                        boolean admitted = synchronousAudio || !frameDropPolicy.updateGate(sdk, timingState.ready,
                                audioSync.isRecovering() || audioSync.isInCooldown(System.nanoTime() / 1000L), timingStarted);
                        // When not admitted, buffered audio is flushed and recovery is cleared so
                        // audio starts again against the new video. Outside legacy mode the learnt
                        // latency survives the reset.
                        if (!admitted) {
                            AudioOutput current = audioRenderer;
                            if (current != null && current.flush(activeStreamId)) {
                                receiver.audioOutputResets += 1L;
                            }
                            PlaybackRecoveryTracker tracker = audioSync;
                            if (!tracker.videoMode) {
                                long latency = tracker.latencyUs;
                                tracker.reset();
                                tracker.latencyUs = latency;
                            }
                            latencyEstimator.reset();
                        }
                        // A resync is left pending only if a renderer exists; step performs it
                        // once timing is confirmed.
                        audioResyncPending = !admitted && audioRenderer != null;
                    }
                    // Timing stays confirmed across a reconfiguration only when a video stage
                    // already exists and was confirmed, and the deadline and started flags are
                    // cleared either way.
                    boolean gateVideo = videoStage != null || synchronousAudio
                            ? videoStage != null && timingState.ready : false;
                    timingState.timeoutUs = 0L;
                    timingState.ready = false;
                    timingState.hasStarted = false;
                    timingState.ready = gateVideo;
                    if (videoStage == null) {
                        reportedVideoDrops = 0L;
                    }
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk < 22) {
                        videoClockUs = -1L;
                        videoRenderUs = 0L;
                    }
                    receiver.lastPresentedUs.set(-1L);
                    playbackNotified = false;
                    firstFrameNotified = false;
                    // On API 22+ the host gets an unconfirmed size notice at once. Below that
                    // geometrySent stays false and step sends the notice when the decoder reports
                    // its format.
                    geometrySent = sdk >= 22;
                    if (AirPlayReceiver.hostOf(receiver) != null && geometrySent) {
                        Marker listener = AirPlayReceiver.hostOf(receiver);
                        long session = streamId >>> 32;
                        boolean feedback = !synchronousAudio && receiver.hasVideoPresentationFeedback();
                        ((HostEventSink) listener).size(session, primary, secondary, false, feedback);
                    }
                    // When timing is not carried over, a kind 1 timing event for the next
                    // configuration sequence is posted to the host dispatcher and its thread is
                    // unparked.
                    if (AirPlayReceiver.hostOf(receiver) != null && !gateVideo) {
                        Marker listener = AirPlayReceiver.hostOf(receiver);
                        long nextSequence = videoFrameSequence + 1L;
                        long elapsed = SystemClock.elapsedRealtime();
                        HostEventSink sink = (HostEventSink) listener;
                        MirrorSession dispatcher = sink.host;
                        dispatcher.pendingTiming.set(new TimingEvent(sink.generation, streamId >>> 32, nextSequence, 1, elapsed));
                        LockSupport.unpark(dispatcher.hostThread);
                    }
                    // The payload starts with a 4-byte header whose first byte may be at most 2,
                    // followed by the parameter sets.
                    if (media.length < 4 || (media[0] & 0xff) > 2) {
                        throw new IllegalArgumentException("color envelope");
                    }
                    // Splits the bytes after the header into parameter sets; the first two are
                    // handed to the decoder.
                    byte[][] parameterSets = AirPlayReceiver.splitParameterSets(Arrays.copyOfRange(media, 4, remaining));
                    if (!synchronousAudio) {
                        throw new IllegalStateException("current mirror playback is retired");
                    }
                    // The decoder is created once per stream and reused by type 12
                    // reconfigurations.
                    if (videoStage == null) {
                        videoStage = new ReferenceVideoDecoder(adapter.createSession(streamId), videoAudioPolicy);
                    }
                    videoFrameCount = 0L;
                    videoStage.streamTag = extra;
                    ReferenceVideoDecoder stage = videoStage;
                    // Raising the sequence makes work queued for an older configuration fail the
                    // decoder's isCurrent checks.
                    long sequence = videoFrameSequence += 1L;
                    Surface target = surface;
                    stage.configure(sequence, target, primary, secondary, parameterSets[0], parameterSets[1]);
                    GeometryInfo info = geometry;
                    // Geometry stored by setGeometry for this generation is applied now, because
                    // it may have arrived before the decoder existed.
                    if (info != null && info.generation == streamId >>> 32) {
                        ReferenceVideoDecoder current = videoStage;
                        int width = info.width;
                        int height = info.height;
                        if (width > 0 && height > 0) {
                            current.pendingResize.set(new FrameInput(0L, width, height));
                            current.notifyWaiters();
                        }
                        if (geometry.flag) {
                            ReferenceVideoDecoder released = videoStage;
                            released.flushRequested.set(true);
                            released.notifyWaiters();
                        }
                    }
                    // With no host attached, a flush is requested from the decoder right after
                    // configuration.
                    if (AirPlayReceiver.hostOf(receiver) == null) {
                        ReferenceVideoDecoder released = videoStage;
                        released.flushRequested.set(true);
                        released.notifyWaiters();
                    }
                    AirPlayReceiver.setVideoShape(receiver, (long) primary << 32 | secondary & 0xffffffffL);
                    receiver.videoShape = AirPlayReceiver.getVideoShape(receiver);
                    String status = timingState.ready ? "Mirroring" : "AVC " + primary + "x" + secondary + " / negotiated decoder";
                    long failed = lastAudioStreamId;
                    receiver.status = failed != 0L && failed == activeAudioStreamId ? "Mirroring (audio unavailable)" : status;
                }
                // The largest configuration time seen is kept for describeState; video
                // configurations must also fit TimeoutTracker's time budget or they throw.
                long elapsedNs = System.nanoTime() - preloadNs;
                configLatencyUs = Math.max(configLatencyUs, elapsedNs / 1000L);
                if ((type == 1 || type == 12) && !TimeoutTracker.isValidTimestamp(elapsedNs)) {
                    throw new IllegalStateException("video initialization exceeded bounded budget");
                }
                return true;
            }
            // Types 10 and 15 stop the active stream's audio. A type 10 is consumed at once with
            // fault retirement on; otherwise the event is consumed only when readyGate is idle and
            // retired audio is released.
            if (streamId == activeStreamId) {
                stopAudio(1);
                return type == 10 && retireAudioOnFault || readyGate.isIdle() && releaseRetiredAudio();
            }
            return true;
        } catch (Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    /**
     * Ends the current stream: audio is stopped in resetMode, the video stage is closed and
     * retired, and the receiver's video fields are cleared. Stages are only moved to retired
     * fields, so callers still wait on the release methods before starting a new stream.
     */
    @Override
    public final void close() {
        stopAudio(resetMode);
        EventQueue source = frameSource;
        if (source != null) {
            // Waits for any work still holding the frame source monitor.
            synchronized (source) {}
        }
        LatencyEstimator estimator = latencyEstimator;
        estimator.reset();
        estimator.estimateUs = 0L;
        if (videoStage != null) {
            videoStage.close();
            retiredVideoStage = videoStage;
            videoStage = null;
        }
        releaseRetiredVideo();
        receiver.fallbackShape = 0L;
        receiver.videoShape = 0L;
        receiver.videoGeometryInfo = null;
        receiver.videoColor = "";
        reportedVideoDrops = 0L;
        playbackNotified = false;
        audioStartNotified = false;
        firstFrameNotified = false;
        geometrySent = false;
        // The presentation token is cleared only if it still belongs to this stream, so a token
        // already set by a newer stream survives.
        receiver.presentationToken.compareAndSet(activeStreamId, 0L);
        activeStreamId = 0L;
        pcmPending = false;
        videoAudioPolicy = false;
        synchronousAudio = false;
        videoRenderUs = -1L;
        videoClockUs = -1L;
        timingState.timeoutUs = 0L;
        timingState.ready = false;
        timingState.hasStarted = false;
    }

    /**
     * Audio-only means a direct (type 14 or 16, non-synchronous) stream with no video stage, and
     * either no host is attached or the receiver has audio disabled.
     */
    public final boolean isAudioOnly() {
        boolean direct = directAudio;
        boolean hasVideo = videoStage != null;
        boolean hasHost = receiver.host != null;
        boolean allowed = receiver.audioDisabled;
        return direct && !hasVideo && (!hasHost || allowed);
    }

    /**
     * Audio-only output is allowed unless a host is attached whose active generation differs from
     * this stream's. Otherwise output needs confirmed timing or active frame dropping, and with a
     * host both the active and the confirmed generation must equal the stream's; for example
     * generation 7 with active 7 and confirmed 6 is not allowed.
     */
    public final boolean isAudioOutputAllowed() {
        boolean audioOnly = isAudioOnly();
        boolean gateOpen = timingState.ready || frameDropPolicy.active;
        boolean hasHost = receiver.host != null;
        long session = activeStreamId >>> 32;
        long hostStream = receiver.activeGeneration;
        long visibleStream = receiver.confirmedGeneration;
        return !(audioOnly ? hasHost && session != hostStream
                : !gateOpen || hasHost && (session != hostStream || session != visibleStream));
    }

    /**
     * Clears each retired audio part that has finished, without blocking, and returns true only
     * when none remains.
     */
    public final boolean releaseRetiredAudio() {
        ReferenceAudioReceiver retired = retiredNativeAudio;
        if (retired != null && retired.isDrained()) {
            releaseRetiredNativeAudio();
        }
        AudioCodecStage stage = retiredAudioStage;
        if (stage != null && stage.stopped) {
            retiredAudioStage = null;
        }
        AudioOutput output = retiredRenderer;
        if (output != null && output.isReleased()) {
            retiredRenderer = null;
        }
        return retiredAudioStage == null && retiredRenderer == null && retiredNativeAudio == null;
    }

    /**
     * Blocking counterpart of releaseRetiredAudio: it waits for the retired receiver's threads and
     * the retired codec worker to end before dropping them.
     */
    public final void joinRetiredAudio() {
        ReferenceAudioReceiver retired = retiredNativeAudio;
        if (retired != null) {
            ReferenceAudioReceiver.joinUninterruptibly(retired.consumerThread);
            ReferenceAudioReceiver.joinUninterruptibly(retired.receiveThread);
            ReferenceAudioReceiver.joinUninterruptibly(retired.renderThread);
            Thread clockThread = retired.cancelThread;
            if (clockThread != null) {
                ReferenceAudioReceiver.joinUninterruptibly(clockThread);
            }
            retired.releaseAudio();
            if (retiredNativeAudio.isDrained()) {
                releaseRetiredNativeAudio();
            }
        }
        AudioOutput output = retiredRenderer;
        if (output != null) {
            output.prepare();
            if (retiredRenderer.isReleased()) {
                retiredRenderer = null;
            }
        }
        AudioCodecStage stage = retiredAudioStage;
        if (stage != null) {
            boolean interrupted = false;
            // Joins until the worker is dead, noting any interrupt and restoring the thread's
            // interrupt status afterwards instead of giving up early.
            while (true) {
                Thread worker = stage.worker;
                if (!worker.isAlive()) {
                    break;
                }
                try {
                    worker.join();
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            retiredAudioStage = null;
        }
    }

    /**
     * Builds a one-line diagnostic string. Counters the code does not track are printed as zero,
     * and "first" is always printed as false.
     */
    public final String describeState(long now) {
        StringBuilder builder = new StringBuilder("first=");
        builder.append(false);
        builder.append(" confirmed=");
        builder.append(timingState.ready);
        builder.append(" startLeftUs=");
        builder.append((timingState.timeoutUs - now) / 1000L);
        builder.append(" audioStartLeftUs=");
        builder.append((audioStartUs - now) / 1000L);
        builder.append(" configUs=");
        builder.append(configLatencyUs);
        builder.append(" visible=");
        builder.append(receiver.confirmedGeneration == activeStreamId >>> 32);
        builder.append(" pcm=");
        builder.append(pcmPending);
        builder.append(" pcmLeadUs=");
        builder.append(pcmPending ? pcmPtsUs - now / 1000L : 0L);
        builder.append(" audio=");
        AudioCodecStage stage = audioStage;
        String absent = "absent";
        String audio;
        if (stage == null) {
            audio = "absent";
        } else {
            Long zero = 0L;
            Object[] args = {stage.inputCount, stage.outputCount, stage.queuedUnits, stage.pendingCount, zero, zero,
                    stage.stopped, stage.codecName, zero, zero, stage.ptsDeltaUs, stage.frameDistance, stage.recoveries,
                    stage.discardedUnits, stage.expiredPcm, stage.pcmSamples, zero, zero, stage.flushes, stage.recreates,
                    zero, zero, zero, zero, zero, zero};
            audio = new FormattedText("input=%s output=%s queuedAU=%s queuedPCM=%s codecCallMaxUs=%s prepareMaxUs=%s stopped=%s codec=%s codecLeadUs=%s/%s codecPtsDeltaUs=%s codecFrameDistance=%s codecRecoveries=%s discardedAU=%s expiredPCM=%s pcmSamples=%s codecInOutMaxUs=%s/%s codecFlushes=%s codecRecreates=%s codecPolls(input/output/empty)=%s/%s/%s codecTotalWallUs(input/output)=%s/%s codecProfileAtUs=%s",
                    args).toString();
        }
        StringBuilder withVideo = builder.append(audio).append(" video=");
        ReferenceVideoDecoder video = videoStage;
        return withVideo.append(video != null ? "reference queued=" + video.decodeState + " stopped=" + video.stopped : absent)
                .toString();
    }

    /**
     * Closes with reset mode 3 instead of the default 2 set for each new stream.
     */
    public final void shutdown() {
        resetMode = 3;
        close();
    }

    /**
     * Stops the current audio path and resets all audio timing and recovery state. The receiver,
     * renderer and codec stage are closed and moved into retired fields, and the caller must wait
     * for them through releaseRetiredAudio or joinRetiredAudio.
     */
    public final void stopAudio(int mode) {
        try {
            if (nativeAudio != null) {
                nativeAudio.close();
                retiredNativeAudio = nativeAudio;
                nativeAudio = null;
            }
            frameDropPolicy.active = false;
            audioStartUs = 0L;
            audioResyncPending = false;
            audioSync.reset();
            audioLatencyUs = 0L;
            lastTimingPollNs = 0L;
            latencyEstimator.reset();
            // Long.MIN_VALUE is the sentinel for no measured A/V phase, also written on each step.
            receiver.measuredAvPhaseUs = Long.MIN_VALUE;
            AutoCloseable output = audioRenderer;
            if (output != null) {
                // A RuntimeException from closing the renderer is swallowed so that the renderer
                // is still retired and the remaining state is still cleared.
                try {
                    output.close();
                } catch (RuntimeException ignored) {
                }
                retiredRenderer = audioRenderer;
                audioRenderer = null;
            }
            AudioCodecStage stage = audioStage;
            if (stage != null) {
                stage.close();
                retiredAudioStage = audioStage;
                audioStage = null;
            }
            pcmPending = false;
            directAudio = false;
            pcmBytesPerFrame = 0;
            pcmBuffer.clear();
        } catch (Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    /**
     * Returns a media position in microseconds that audio playback has surely passed. It is now
     * minus the tracker latency minus a margin: one nominal packet plus 80 ms in legacy mode, or
     * 500 ms otherwise, and never below zero.
     */
    public final long guaranteedAudioPositionUs(long now) {
        PlaybackRecoveryTracker tracker = audioSync;
        boolean legacy = tracker.videoMode;
        long newestPts = -1L;
        // Only during a legacy recovery that has already flushed is the newest queued PTS looked
        // up, from both the codec input queue and the frame source.
        if (legacy && tracker.resetDone && tracker.isRecovering()) {
            AudioCodecStage stage = audioStage;
            if (stage != null) {
                stage.checkStream(activeStreamId);
                synchronized (stage.lock) {
                    AccessUnit newest = stage.inputQueue.peekLast();
                    if (newest != null) {
                        newestPts = newest.ptsUs;
                    }
                }
            }
            EventQueue source = frameSource;
            if (source != null) {
                newestPts = Math.max(newestPts, source.latestPtsUs(activeStreamId));
            }
        }
        PlaybackRecoveryTracker current = audioSync;
        int frames = audioChannels;
        int sampleRate = audioSampleRate;
        long rate = sampleRate;
        // Nominal packet length rounded up, ceil(audioChannels * 1e6 / rate); with 2 and 48000
        // this is ceil(41.67) = 42 µs.
        long nominalPacketUs = (frames * 1000000L + rate - 1L) / rate;
        long observed = now - current.latencyUs;
        boolean legacyMode = current.videoMode;
        // Example outside legacy mode: now 10,000,000 µs and latency 200,000 µs give 10,000,000 -
        // 200,000 - 500,000 = 9,300,000 µs.
        long guaranteed = Math.max(0L, observed - (legacyMode ? nominalPacketUs + 80000L : 500000L));
        // In a flushed legacy recovery the result is raised toward the newest queued PTS, but
        // never past now minus the latency.
        return legacyMode && current.resetDone && newestPts >= 0L
                ? Math.max(guaranteed, Math.min(now - current.latencyUs, newestPts)) : guaranteed;
    }

    /**
     * Periodic driver for the session, given the current time in nanoseconds. With synchronous
     * audio it watches the native receiver and decoder and returns early. Otherwise it polls the
     * codec, updates latency and recovery state, handles stalls and trims, and moves pending PCM
     * to the renderer.
     */
    public final void step(long now) {
        if (synchronousAudio) {
            releaseRetiredAudio();
            ReferenceVideoDecoder video = videoStage;
            long firstFrameNs;
            if (video == null) {
                firstFrameNs = 0L;
            } else {
                firstFrameNs = video.lastRenderTime;
            }
            // The first rendered frame starts the startup deadline at its render time plus
            // 3000000000, unless a deadline is already set, and tells the host once through a kind
            // 2 timing event.
            if (firstFrameNs > 0L && !firstFrameNotified) {
                TimeoutTracker timing = timingState;
                long deadline = timing.timeoutUs;
                timing.timeoutUs = deadline == 0L ? 3000000000L + firstFrameNs : deadline;
                firstFrameNotified = true;
                Marker listener = receiver.host;
                if (listener != null && !timing.ready) {
                    long session = activeStreamId >>> 32;
                    long sequence = videoFrameSequence;
                    long elapsed = SystemClock.elapsedRealtime();
                    HostEventSink sink = (HostEventSink) listener;
                    MirrorSession dispatcher = sink.host;
                    dispatcher.pendingTiming.set(new TimingEvent(sink.generation, session, sequence, 2, elapsed));
                    LockSupport.unpark(dispatcher.hostThread);
                }
            }
            ReferenceAudioReceiver worker = nativeAudio;
            if (worker != null) {
                // A failure recorded by the native receiver is thrown on this thread:
                // SecurityException and LinkageError as they are, anything else wrapped.
                if (worker.failure instanceof SecurityException) {
                    throw (SecurityException) worker.failure;
                }
                if (worker.failure instanceof LinkageError) {
                    throw (LinkageError) worker.failure;
                }
                if (worker.failure != null) {
                    throw new AirPlayStateException("reference synchronous audio failed", worker.failure);
                }
                if (!worker.stopped) {
                    PlaybackClock watchdog = worker.clock;
                    long checkNs = System.nanoTime();
                    long lastContent = watchdog.lastMarkNanos;
                    // Content watchdog: if the last content mark, or the last flush when later, is
                    // more than 1.5 s old while input arrived within the last 100 ms, the decoder
                    // is producing only filler and the session fails.
                    if (lastContent != 0L && checkNs - Math.max(lastContent, watchdog.lastFlushNs) > 1500000000L
                            && watchdog.lastInputNs != 0L && checkNs - watchdog.lastInputNs < 100000000L) {
                        throw new AirPlayStateException("audio decoder supplied only compensation while content input continued");
                    }
                    long decodeStarted = watchdog.stageStartNanos.get();
                    long writeStarted = watchdog.pendingWrites.get();
                    long lastWrite = watchdog.lastWriteNs;
                    long lastInput = watchdog.lastInputNs;
                    // Decode and device-write calls that started but have run past their budget
                    // fail the session.
                    if (PlaybackClock.isOverdue(watchdog.stageStartNanos, decodeStarted, checkNs)) {
                        throw new AirPlayStateException("audio decode did not return within its budget");
                    }
                    if (PlaybackClock.isOverdue(watchdog.pendingWrites, writeStarted, checkNs)) {
                        throw new AirPlayStateException("audio device write did not return within its budget");
                    }
                    // Device watchdog: once anchored, if no write has happened for 1.5 s past the
                    // latest of the last write, flush and anchor while input is still arriving,
                    // the device has stopped taking PCM.
                    if (watchdog.anchored && lastWrite != 0L
                            && checkNs - Math.max(Math.max(lastWrite, watchdog.lastFlushNs), watchdog.anchorNanos) > 1500000000L
                            && lastInput != 0L && checkNs - lastInput < 100000000L) {
                        throw new AirPlayStateException("audio device accepted no PCM while input continued");
                    }
                }
                // With fault retirement, a paused receiver is started only after the video
                // renderer has a non-zero presentation time equal to its decode time, and its
                // clock is anchored at that moment if it was not already.
                if (retireAudioOnFault && isAudioOutputAllowed()) {
                    ReferenceVideoDecoder current = videoStage;
                    if (current != null) {
                        VideoRenderer renderer = current.output;
                        if (!current.closed && renderer != null) {
                            long submitted = renderer.presentationTime;
                            if (submitted != 0L && renderer.decodeTime == submitted && renderer.presentationTime == submitted) {
                                worker.backend = videoStage.output;
                                if (!worker.running) {
                                    PlaybackClock watchdog = worker.clock;
                                    long activatedNs = System.nanoTime();
                                    if (!watchdog.anchored) {
                                        watchdog.anchorNanos = activatedNs;
                                    }
                                    watchdog.anchored = true;
                                    worker.running = true;
                                    LockSupport.unpark(worker.renderThread);
                                }
                            }
                        }
                    }
                }
                // Volume is passed in decibels together with the receiver's output volume on each
                // step.
                worker.setVolume(volumeState.downY, receiver.outputVolume);
                // Adds only the frames rendered since the last step to the receiver's total; see
                // audioPresentedUs.
                long rendered = worker.renderedFrames;
                receiver.writtenPcmFrames += Math.max(0L, rendered - audioPresentedUs);
                audioPresentedUs = rendered;
            }
            ReferenceVideoDecoder current = videoStage;
            if (current != null) {
                long sequence = videoFrameSequence;
                PresentationTime snapshot = clockSnapshot;
                current.checkFailure();
                VideoRenderer renderer = current.output;
                RenderSink frame;
                long frameId;
                boolean detectedFrame;
                // A new frame counts only when the sink reports the current configuration sequence
                // and a frame id different from the last one seen, so repeated polls of the same
                // frame are not counted twice.
                if (renderer != null && current.isCurrent(sequence) && (frame = renderer.getSink()) != null
                        && frame.presentationTime == sequence && (frameId = frame.frameId) != current.lastFrameId) {
                    current.lastFrameId = frameId;
                    current.renderedFrames = frame.frameCount;
                    snapshot.timeUs = frame.timeUs;
                    detectedFrame = true;
                } else {
                    detectedFrame = false;
                }
                CodecFrame format = videoStage.currentConfiguration;
                long coded;
                if (format == null) {
                    coded = 0L;
                } else {
                    coded = (long) format.width << 32 | format.height & 0xffffffffL;
                }
                // A coded size different from the known shape replaces it and clears geometrySent,
                // so the host is sent the new size below.
                if (coded != 0L && coded != receiver.videoShape) {
                    receiver.videoShape = coded;
                    receiver.fallbackShape = coded;
                    geometrySent = false;
                }
                CodecFrame currentFormat = videoStage.currentConfiguration;
                ColorInfo color;
                if (currentFormat == null) {
                    color = null;
                } else {
                    color = (ColorInfo) currentFormat.cryptoInfo;
                }
                // The decoder's colour record is compared by identity and adopted when it is a
                // different object.
                if (color != null && color != receiver.videoGeometryInfo) {
                    receiver.videoGeometryInfo = color;
                }
                // Sends any pending size notice once the decoder is on the current sequence,
                // unconfirmed unless timing is already ready.
                if (!geometrySent && videoStage.isCurrent(videoFrameSequence)) {
                    geometrySent = true;
                    Marker listener = receiver.host;
                    if (listener != null) {
                        long session = activeStreamId >>> 32;
                        int width = (int) (receiver.videoShape >>> 32);
                        int height = (int) receiver.videoShape;
                        boolean confirmed = timingState.ready;
                        ((HostEventSink) listener).size(session, width, height, confirmed, false);
                    }
                }
                videoClockUs = -1L;
                receiver.videoColor = videoStage.statusText;
                // pendingTimestamp is read as a running drop count, so only its growth since the
                // last step is added to the receiver.
                long dropped = videoStage.pendingTimestamp.get();
                receiver.droppedLateVideoFrames += dropped - reportedVideoDrops;
                reportedVideoDrops = dropped;
                // The first detected frame confirms timing, which also makes isAudioOutputAllowed
                // able to pass.
                if (detectedFrame) {
                    long rendered = videoStage.renderedFrames;
                    receiver.submittedFrames += Math.max(0L, rendered - videoFrameCount);
                    videoFrameCount = rendered;
                    videoRenderUs = clockSnapshot.timeUs;
                    timingState.ready = true;
                    long failed = lastAudioStreamId;
                    receiver.status = failed != 0L && failed == activeAudioStreamId ? "Mirroring (audio unavailable)"
                            : "Mirroring (reference media policy)";
                }
                // The confirmed playback notice goes to the host once per configuration, since
                // playbackNotified is cleared when video is configured.
                if (timingState.ready) {
                    Marker listener = receiver.host;
                    if (listener != null && !playbackNotified) {
                        playbackNotified = true;
                        long session = activeStreamId >>> 32;
                        int width = (int) (receiver.videoShape >>> 32);
                        int height = (int) receiver.videoShape;
                        ((HostEventSink) listener).size(session, width, height, true, false);
                    }
                }
                receiver.measuredAvPhaseUs = Long.MIN_VALUE;
            }
            return;
        }
        // From here on, the path without synchronous audio.
        AudioCodecStage stage = audioStage;
        if (stage != null) {
            stage.poll();
        }
        int sdk = Build.VERSION.SDK_INT;
        // During a pre-API 22 recovery, pending PCM is written first at its own timestamp. If the
        // write starts an output recovery, the step ends there; otherwise now is read again.
        if (sdk < 22 && audioSync.isRecovering() && pcmPending) {
            AudioOutput output = audioRenderer;
            if (output != null && output.hasPendingData() && isAudioOutputAllowed()) {
                long ptsUs = pcmPtsUs;
                // The PTS advances by the frames already consumed from the chunk: 4096 bytes
                // consumed are 1024 frames, which at 44100 Hz add 1024000000 / 44100 = 23219 µs.
                if (writePcm(pcmBuffer.position() / 4 * 1000000L / audioSampleRate + ptsUs, System.nanoTime() / 1000L)) {
                    return;
                }
                now = System.nanoTime();
            }
        }
        ReferenceVideoDecoder video = videoStage;
        boolean staleVideo;
        if (video != null) {
            long sequence = videoFrameSequence;
            // Video counts as stale when it is closed, on an older sequence, or its clock and
            // render timestamps are not plausible for now; a missing stage counts as stale too.
            staleVideo = !(!video.closed && video.isCurrent(sequence)
                    && PlaybackRecoveryTracker.isTimestampPlausible(videoClockUs, videoRenderUs, now / 1000L));
        } else {
            staleVideo = true;
        }
        audioSync.updateVideoGate(videoFrameSequence, timingState.timeoutUs / 1000L, timingState.ready && staleVideo);
        PresentationTime none = PresentationTime.UNSET;
        audioSync.updateState(videoFrameSequence, none);
        if (sdk < 22) {
            AudioCodecStage legacyStage = audioStage;
            if (legacyStage != null) {
                long streamId = activeStreamId;
                long nowUs = now / 1000L;
                long mediaUs = nowUs - audioLatencyUs;
                legacyStage.checkStream(streamId);
                if (legacyStage.started) {
                    boolean outputPending;
                    synchronized (legacyStage.lock) {
                        // Below API 22 the codec's output deadline is only ever raised, to now
                        // minus the audio latency, and the worker is woken if output is waiting.
                        legacyStage.pendingDeadlineUs = Math.max(legacyStage.pendingDeadlineUs, mediaUs);
                        outputPending = legacyStage.hasPending();
                    }
                    if (outputPending) {
                        LockSupport.unpark(legacyStage.worker);
                    }
                }
                // While recovering, the codec is moved forward to the guaranteed position so
                // decoding resumes near what is being played.
                if (audioSync.isRecovering()) {
                    audioStage.advance(activeStreamId, guaranteedAudioPositionUs(nowUs), nowUs - audioLatencyUs);
                }
            }
        }
        AudioOutput output = audioRenderer;
        if (output != null) {
            output.fillPresentationInfo(activeStreamId, now, timingSample);
            // Rate updates and latency corrections apply only when audio plays alongside video.
            if (!isAudioOnly()) {
                audioRenderer.updateRate(activeStreamId, now, timingSample);
                FadeState sample = timingSample;
                if (sample.valid) {
                    PlaybackRecoveryTracker tracker = audioSync;
                    long latency = sample.offsetUs;
                    long sampleNs = sample.timestampNs;
                    if (!tracker.isRecovering()) {
                        long offset = tracker.latencyUs;
                        // A correction needs a learnt latency, a sample that is newer than the
                        // last used, not in the future and at most 100 ms old, an offset of 0 to
                        // 500 ms, and at least 50 ms since the last correction.
                        if (offset != 0L && sampleNs > tracker.lastSampleNs && sampleNs > 0L && sampleNs <= now
                                && now - sampleNs <= 100000000L && latency >= 0L && latency <= 500000L
                                && now - tracker.lastCorrectionNs >= 50000000L) {
                            tracker.lastCorrectionNs = now;
                            tracker.lastSampleNs = sampleNs;
                            // Offsets up to 30 ms are treated as zero.
                            if (latency <= 30000L) {
                                latency = 0L;
                            }
                            // Corrections only lower the latency, by at most 5 ms each. From
                            // 200,000 µs, an offset of 150,000 gives 195,000, and an offset of
                            // 198,000 gives 198,000.
                            if (latency < offset) {
                                tracker.latencyUs = offset - Math.min(5000L, offset - latency);
                                audioLatencyUs = audioSync.latencyUs;
                                audioRenderer.setPlayoutEpoch(activeStreamId, audioLatencyUs);
                            }
                        }
                    }
                }
            }
            FadeState sample = timingSample;
            if (sample.valid) {
                LatencyEstimator estimator = latencyEstimator;
                long positionUs = sample.mediaTimeUs;
                long sampleNs = sample.timestampNs;
                // Lag is the sample's clock time in microseconds minus the media position it
                // reports, and is kept only within 0 to 500 ms.
                long lagUs = sampleNs / 1000L - positionUs;
                if (positionUs >= 0L && sampleNs > 0L && sampleNs <= now && now - sampleNs <= 100000000L
                        && lagUs >= 0L && lagUs <= 500000L) {
                    long lastSeen = estimator.lastSeenNs;
                    // A gap of a second or more, or time going backwards, clears the estimator so
                    // stale lags do not mix with new ones.
                    if (lastSeen != 0L && (now < lastSeen || now - lastSeen >= 1000000000L)) {
                        estimator.reset();
                    }
                    if (sampleNs > estimator.lastTimestampNs) {
                        long lastAccept = estimator.lastAcceptNs;
                        // At most one lag is accepted every 50 ms, into a ring buffer; the
                        // estimate changes only once the ring is full.
                        if (lastAccept == 0L || now >= lastAccept && now - lastAccept >= 50000000L) {
                            estimator.lastSeenNs = now;
                            estimator.lastAcceptNs = now;
                            estimator.lastTimestampNs = sampleNs;
                            int index = estimator.index;
                            long[] samples = estimator.samples;
                            samples[index] = lagUs;
                            estimator.index = (index + 1) % samples.length;
                            if ((estimator.count = Math.min(estimator.count + 1, samples.length)) >= samples.length) {
                                int length = samples.length;
                                long[] sorted = estimator.sorted;
                                System.arraycopy(samples, 0, sorted, 0, length);
                                Arrays.sort(sorted);
                                long median = sorted[sorted.length / 2];
                                long estimate = estimator.estimateUs;
                                // The estimate follows the median by at most 5 ms per step and
                                // only when they differ by more than 10 ms. From 0, a median of
                                // 30,000 gives 5,000, and a median of 0 pulls any estimate down.
                                if (median > estimate + 10000L) {
                                    estimator.estimateUs = Math.min(5000L, median - estimate) + estimate;
                                } else if (estimate > 10000L + median || median == 0L) {
                                    estimator.estimateUs = estimate - Math.min(5000L, estimate - median);
                                }
                            }
                        }
                    }
                }
            }
        }
        audioSync.updateState(videoFrameSequence, none);
        long stepNs = System.nanoTime();
        long stepUs = stepNs / 1000L;
        receiver.measuredAvPhaseUs = Long.MIN_VALUE;
        ReferenceVideoDecoder currentVideo = videoStage;
        AudioOutput currentOutput = audioRenderer;
        FadeState sample;
        // A valid timing sample feeds the tracker directly. Without one, the audio clock is polled
        // at most every 50 ms, or sooner while a ready decoder holds the gate.
        if (currentOutput != null && (sample = timingSample).valid) {
            PlaybackRecoveryTracker tracker = audioSync;
            long positionUs = sample.mediaTimeUs + audioLatencyUs;
            long sampleNs = timingSample.timestampNs;
            long presentationUs = videoPresentationUs() + audioLatencyUs;
            long displayClock = receiver.renderMode == RenderMode.TEXTURE ? stepNs
                    : receiver.hasVideoPresentationFeedback() ? -1L : videoRenderUs;
            boolean audioOnly = isAudioOnly();
            ReferenceVideoDecoder decoder = videoStage;
            boolean videoLive;
            if (decoder != null) {
                long sequence = videoFrameSequence;
                videoLive = !decoder.closed && decoder.isCurrent(sequence);
            } else {
                videoLive = false;
            }
            tracker.updatePresentation(positionUs, sampleNs, presentationUs, displayClock, audioOnly, videoLive, stepUs);
        } else if (currentOutput != null && audioSync.pollMode != 0
                && (stepNs - lastTimingPollNs >= 50000000L
                || currentVideo != null && currentVideo.isReady() && audioSync.isGateHeld(stepUs))) {
            stepNs = sampleAudioClock(stepNs);
        }
        audioSync.checkProgressDeadline(stepNs / 1000L);
        boolean confirmed = timingState.ready;
        Marker listener = receiver.host;
        // Confirmed playback is announced to the host once, here with the feedback flag, for
        // streams that do not take the synchronous path.
        if (listener != null && confirmed && !playbackNotified) {
            playbackNotified = true;
            long session = activeStreamId >>> 32;
            int width = (int) (receiver.videoShape >>> 32);
            int height = (int) receiver.videoShape;
            boolean feedback = receiver.hasVideoPresentationFeedback();
            ((HostEventSink) listener).size(session, width, height, true, feedback);
        }
        TimeoutTracker timing = timingState;
        if (timing.ready) {
            frameDropPolicy.active = false;
        }
        // In legacy mode, audio that is still not allowed to play after the startup deadline fails
        // the session, unless a recovery is running. With fault retirement and video policy on,
        // this waits until timing has started.
        if ((audioStage != null || pcmBytesPerFrame != 0) && (timing.hasStarted || !retireAudioOnFault || !videoPolicyEnabled)) {
            PlaybackRecoveryTracker tracker = audioSync;
            boolean allowed = isAudioOutputAllowed();
            long deadlineUs = timingState.timeoutUs / 1000L;
            long checkUs = System.nanoTime() / 1000L;
            if (tracker.videoMode && !allowed && !tracker.isRecovering() && deadlineUs > 0L && checkUs > deadlineUs) {
                throw new IllegalStateException("audio output admission exceeded startup deadline");
            }
        }
        // Runs a resync left pending by a video reconfiguration once timing is confirmed; the flag
        // is cleared whether or not the recovery starts.
        if (audioResyncPending && timingState.ready && (sdk >= 22 || isAudioOutputAllowed())) {
            long clockUs = refreshAudioClock(System.nanoTime() / 1000L * 1000L) / 1000L;
            if (audioSync.tryStartRecovery(clockUs)) {
                resyncLegacyCodec(clockUs);
            }
            audioResyncPending = false;
        }
        // The renderer volume is updated only when the product changes, to avoid a call on every
        // step.
        float targetVolume = volume * receiver.outputVolume;
        AudioOutput volumeOutput = audioRenderer;
        if (volumeOutput != null && targetVolume != appliedVolume) {
            volumeOutput.setVolume(activeStreamId, targetVolume);
            appliedVolume = targetVolume;
        }
        pollAudioOutput();
        if (Build.VERSION.SDK_INT < 22 && audioRenderer != null) {
            long clockUs = refreshAudioClock(System.nanoTime() / 1000L * 1000L) / 1000L;
            PlaybackRecoveryTracker tracker = audioSync;
            boolean stalled;
            // Before API 22, output counts as stalled when the renderer reports it, or when it is
            // not ready and PCM has been trimmed or expired.
            if (!audioRenderer.isStalled(activeStreamId, clockUs)) {
                if (!audioRenderer.isReady()) {
                    if (audioTrimCount > 0L) {
                        stalled = true;
                    } else {
                        AudioCodecStage trimStage = audioStage;
                        stalled = trimStage != null && trimStage.expiredPcm > 0L;
                    }
                } else {
                    stalled = false;
                }
            } else {
                stalled = true;
            }
            boolean allowed = isAudioOutputAllowed();
            long trims = audioTrimCount;
            AudioCodecStage trimStage = audioStage;
            // Trims from this class and PCM expired by the codec are summed and compared with the
            // last total to detect new trimming.
            long trimTotal = trims + (trimStage == null ? 0L : trimStage.expiredPcm);
            boolean legacy = tracker.videoMode;
            if (legacy) {
                boolean trimmed = trimTotal > tracker.lastTrimCount;
                tracker.lastTrimCount = trimTotal;
                if (trimmed) {
                    long lastTrim = tracker.lastTrimUs;
                    // A trim more than 500 ms after the previous one may schedule a legacy reset
                    // on its own.
                    if (lastTrim >= 0L && clockUs - lastTrim > 500000L && legacy && tracker.shouldStartRecovery(clockUs, false)) {
                        tracker.resetPending = true;
                    }
                }
                // Stalls are counted only while output had been flowing, capped at 3. A new trim
                // more than 500 ms after the previous one restarts the count.
                if (trimmed && tracker.outputFlowing && stalled && allowed) {
                    if (tracker.stallStartUs < 0L || clockUs - tracker.lastTrimUs > 500000L) {
                        tracker.stallStartUs = clockUs;
                        tracker.stallCount = 0;
                    }
                    tracker.stallCount = Math.min(3, tracker.stallCount + 1);
                } else if (!stalled || !allowed) {
                    tracker.stallStartUs = -1L;
                    tracker.stallCount = 0;
                }
                if (trimmed) {
                    tracker.lastTrimUs = clockUs;
                }
                // A stalled output that has just trimmed and is allowed to play counts as an
                // underrun when asking whether to start recovery.
                if (trimmed || !stalled || !allowed) {
                    boolean underrun = stalled && trimmed;
                    boolean legacyNow = tracker.videoMode;
                    if (legacyNow && tracker.shouldStartRecovery(clockUs, underrun && (!legacyNow || allowed))) {
                        tracker.resetPending = true;
                    }
                }
            }
            // A due reset is applied only if the renderer flush succeeds. The tracker is then
            // asked again, and if the reset is no longer due this throws.
            if (audioSync.canDrop(clockUs) && audioRenderer.flush(activeStreamId)) {
                PlaybackRecoveryTracker due = audioSync;
                if (!due.canDrop(clockUs)) {
                    throw new IllegalStateException("legacy audio reset not due");
                }
                due.resetPending = false;
                due.resetDone = true;
                due.checkProgressDeadline(clockUs);
                if (due.isRecovering()) {
                    due.awaitingOutput = true;
                    due.outputFlowing = false;
                    due.outputEventUs = clockUs;
                }
                due.stalled = false;
                due.lastStallUs = -1L;
                due.lastResetUs = -1L;
                due.stallStartUs = -1L;
                due.stallCount = 0;
                receiver.audioOutputResets += 1L;
                latencyEstimator.reset();
                resyncLegacyCodec(clockUs);
            }
        }
        // Nothing more to do without a codec stage or a PCM path.
        AudioCodecStage pcmSource = audioStage;
        if (pcmSource == null && pcmBytesPerFrame == 0) {
            return;
        }
        // Pulls the next decoded chunk only when the previous one is fully written; its PTS comes
        // from pcmChunk.
        if (pcmSource != null && !pcmPending) {
            pcmBuffer.clear();
            if (audioStage.readPcm(activeStreamId, pcmBuffer, pcmChunk)) {
                pcmBuffer.flip();
                pcmPtsUs = pcmChunk.nextRetryTimeUs;
                pcmPending = pcmBuffer.hasRemaining();
            }
            pollAudioOutput();
        }
        // Trimming and latency learning run only when the renderer holds no unwritten data, so the
        // data being judged is what will be played next.
        if (pcmPending) {
            AudioOutput trimOutput = audioRenderer;
            if (trimOutput == null || !trimOutput.hasPendingData()) {
                long trimNs = System.nanoTime();
                PlaybackRecoveryTracker tracker = audioSync;
                long ptsUs = pcmPtsUs;
                long trimUs = trimNs / 1000L;
                // Latency learning outside legacy mode while waiting for output after a reset:
                // each new chunk's lead (now minus PTS minus latency) within 0 to 500 ms is kept
                // in a ring. A lead outside that range empties the ring.
                if (!tracker.videoMode && tracker.awaitingOutput && ptsUs > tracker.lastPcmPtsUs) {
                    tracker.lastPcmPtsUs = ptsUs;
                    long leadUs = trimUs - ptsUs - tracker.latencyUs;
                    if (leadUs > 0L && leadUs <= 500000L) {
                        long[] leads = tracker.audioSamples;
                        int index = tracker.leadIndex;
                        leads[index] = leadUs;
                        tracker.timeSamples[index] = trimUs;
                        tracker.leadIndex = (index + 1) % leads.length;
                        int count = tracker.leadCount = Math.min(tracker.leadCount + 1, leads.length);
                        long[] samples = tracker.audioSamples;
                        // Once the ring is full and its oldest entry is at least 80 ms old, the
                        // leads are sorted.
                        if (count >= samples.length && trimUs - tracker.timeSamples[tracker.leadIndex] >= 80000L) {
                            System.arraycopy(samples, 0, tracker.progressSamples, 0, samples.length);
                            Arrays.sort(tracker.progressSamples);
                            long[] sorted = tracker.progressSamples;
                            // If the fifth smallest lead is within 40 ms of the smallest, the
                            // third smallest plus 120 ms is added to the latency, as long as the
                            // total stays within 500 ms. Leads of 20, 22, 25, 30 and 35 ms over a
                            // latency of 0 give 25 + 120 = 145 ms.
                            if (sorted[4] - sorted[0] <= 40000L) {
                                long latency = tracker.latencyUs + sorted[2] + 120000L;
                                if (latency <= 500000L) {
                                    tracker.latencyUs = latency;
                                    tracker.outputEventUs = trimUs;
                                    tracker.leadIndex = 0;
                                    tracker.leadCount = 0;
                                }
                            }
                        }
                    } else {
                        tracker.leadIndex = 0;
                        tracker.leadCount = 0;
                    }
                }
                // A changed latency is pushed to the renderer as the new playout epoch, and the
                // estimator is cleared because its lags were measured against the old value.
                long latency = audioSync.latencyUs;
                if (latency != audioLatencyUs) {
                    AudioOutput latencyOutput = audioRenderer;
                    if (latencyOutput != null) {
                        latencyOutput.setPlayoutEpoch(activeStreamId, latency);
                    }
                    audioLatencyUs = latency;
                    latencyEstimator.reset();
                }
                // PcmTrimmer decides from the chunk's frame range, rate, scheduled time and now
                // how many leading frames are already too late; they are skipped and counted.
                long scheduledUs = pcmPtsUs + audioLatencyUs;
                int skipFrames = PcmTrimmer.framesToSkip(pcmBuffer.position() / 4, pcmBuffer.limit() / 4, audioSampleRate,
                        scheduledUs, trimUs);
                if (skipFrames > 0) {
                    receiver.droppedLatePcmFrames += (long) skipFrames;
                    audioTrimCount += 1L;
                    pcmBuffer.position(skipFrames * 4 + pcmBuffer.position());
                    pcmPending = pcmBuffer.hasRemaining();
                    // On API 22+, a trim against a stalled output (and, in legacy mode, an allowed
                    // one) may start a recovery that flushes the renderer and resyncs.
                    if (sdk >= 22) {
                        AudioOutput recoverOutput = audioRenderer;
                        if (recoverOutput != null) {
                            PlaybackRecoveryTracker recovery = audioSync;
                            boolean stalled;
                            if (!recoverOutput.isStalled(activeStreamId, trimUs)) {
                                if (sdk < 22 && !audioRenderer.isReady()) {
                                    if (timingState.ready) {
                                        stalled = true;
                                    } else {
                                        stalled = frameDropPolicy.active;
                                    }
                                } else {
                                    stalled = false;
                                }
                            } else {
                                stalled = true;
                            }
                            boolean allowed = isAudioOutputAllowed();
                            if (recovery.shouldStartRecovery(trimUs, stalled && (!recovery.videoMode || allowed))
                                    && audioRenderer.flush(activeStreamId)) {
                                receiver.audioOutputResets += 1L;
                                latencyEstimator.reset();
                                resyncLegacyCodec(trimUs);
                            }
                        }
                    }
                } else if (sdk >= 22) {
                    audioSync.shouldStartRecovery(trimUs, false);
                }
            }
        }
        // Pending PCM is written only while output is allowed; otherwise it stays pending for a
        // later step.
        if (pcmPending) {
            boolean hdcpReady = isAudioOnly();
            if (!isAudioOutputAllowed()) {
                return;
            }
            long ptsUs = pcmPtsUs;
            long framePtsUs = pcmBuffer.position() / 4 * 1000000L / audioSampleRate + ptsUs;
            long clockUs = refreshAudioClock(System.nanoTime() / 1000L * 1000L) / 1000L;
            AudioOutput writeOutput = audioRenderer;
            // When the renderer is empty and the tracker will not accept the chunk's scheduled
            // time, the whole remaining chunk is dropped as late.
            if ((writeOutput == null || !writeOutput.hasPendingData()) && !audioSync.canProceed(audioLatencyUs + framePtsUs, clockUs)) {
                long dropped = pcmBuffer.remaining() / 4;
                receiver.droppedLatePcmFrames += dropped;
                pcmBuffer.position(pcmBuffer.limit());
                pcmPending = false;
                return;
            }
            // A renderer removed by stopAudio is created again here, but only once readyGate is
            // idle, with the current latency epoch and volume.
            if (audioRenderer == null) {
                if (!readyGate.isIdle()) {
                    return;
                }
                long streamId = activeStreamId;
                int sampleRate = audioSampleRate;
                int channelCount = audioChannels;
                boolean synchronizeReceiver = !hdcpReady;
                AudioOutput created;
                if (!retireAudioOnFault && sdk >= 22) {
                    created = new AudioTrackOutput(streamId, sampleRate, 2, channelCount, readyGate, synchronizeReceiver,
                            new RunState());
                } else {
                    created = new LegacyPcmAudioDevice(streamId, sampleRate, channelCount, readyGate, synchronizeReceiver);
                }
                audioRenderer = created;
                created.setPlayoutEpoch(activeStreamId, audioLatencyUs);
                audioRenderer.setVolume(activeStreamId, volume * receiver.outputVolume);
            }
            // Audio-only playback starts plainly; with presentation feedback the renderer resumes;
            // otherwise it starts tied to presentation.
            if (hdcpReady) {
                audioRenderer.start(activeStreamId);
            } else if (receiver.hasVideoPresentationFeedback()) {
                audioRenderer.resume(activeStreamId);
            } else {
                audioRenderer.startWithPresentation(activeStreamId);
            }
            // true means the write started an output recovery, so the rest of the step is skipped.
            if (writePcm(framePtsUs, clockUs)) {
                return;
            }
        }
        pollAudioOutput();
    }

    /**
     * Also releases any retired stage that has finished as a side effect, since it calls the
     * release methods.
     */
    public final boolean isBusy() {
        return pendingStandby != null
                || videoStage != null || !releaseRetiredVideo() || !releaseRetiredAudio()
                || audioStage != null || nativeAudio != null
                || audioRenderer != null || !readyGate.isIdle();
    }

    /**
     * With fault retirement on and an audio id active, marks that id as failed, stores the message
     * as the fault state, stops audio in mode 3 and keeps video running. It returns false when
     * nothing was retired.
     */
    public final boolean retireAudio(AirPlayStateException disclosure) {
        if (retireAudioOnFault) {
            long audioStreamId = activeAudioStreamId;
            if (audioStreamId != 0L) {
                lastAudioStreamId = audioStreamId;
                audioRetireStartNs = 0L;
                pendingAudioStreamId = 0L;
                receiver.audioFaultState = new SessionLabel(disclosure.getMessage());
                stopAudio(3);
                receiver.status = "Mirroring (audio unavailable)";
                return true;
            }
        }
        return false;
    }

    /**
     * Stores geometry and applies it at once to a decoder of the same generation; otherwise video
     * configuration applies it later. The size is passed on only when both sides are positive, and
     * the flag asks the decoder to flush.
     */
    public final void setGeometry(GeometryInfo value) {
        geometry = value;
        if (videoStage != null && value.generation == activeStreamId >>> 32) {
            ReferenceVideoDecoder stage = videoStage;
            int width = value.width;
            int height = value.height;
            if (width > 0 && height > 0) {
                stage.pendingResize.set(new FrameInput(0L, width, height));
                stage.notifyWaiters();
            }
            if (value.flag) {
                ReferenceVideoDecoder released = videoStage;
                released.flushRequested.set(true);
                released.notifyWaiters();
            }
        }
    }

    /**
     * Handles control packets with the same header layout as media events. Type 7 shows its code
     * and status only while no stream is active, type 8 with status 28 records a session error,
     * and other types are ignored.
     */
    public final void handleControlEvent(ByteBuffer control) {
        int type = control.getInt(0);
        int status = control.getInt(20);
        int code = control.getInt(24);
        control.getLong(4);
        if (type == 7) {
            if (activeStreamId == 0L) {
                receiver.status = "Control " + code + ": " + status;
            }
            return;
        }
        if (type == 9) {
            return;
        }
        if (type == 8) {
            if (status == 28) {
                receiver.lastSessionError = "video recovery fault stage=" + status + " reason=" + code;
            }
        }
    }

    /**
     * Samples the audio clock and feeds the tracker, returning the time used. With a ready
     * decoder, now is replaced by a fresh clock read and a sample older than 100 ms or in the
     * future counts as unknown (-1).
     */
    public final long sampleAudioClock(long now) {
        ReferenceVideoDecoder video = videoStage;
        boolean decoderTiming = video != null && video.isReady();
        long sampleClock;
        if (decoderTiming) {
            audioRenderer.queryTiming(activeStreamId, audioRefHolder);
            sampleClock = audioRefHolder.positionUs;
        } else {
            sampleClock = audioRenderer.getPlaybackTime(activeStreamId);
        }
        if (decoderTiming) {
            now = System.nanoTime();
            long sampledNs = audioRefHolder.sampleTimeNs;
            if (sampledNs <= 0L || now < sampledNs || now - sampledNs > 100000000L) {
                sampleClock = -1L;
            }
        }
        lastTimingPollNs = now;
        PlaybackRecoveryTracker tracker = audioSync;
        // An unknown position stays -1 instead of being shifted by the latency.
        long presentationTime = sampleClock < 0L ? -1L : sampleClock + audioLatencyUs;
        long displayTime = videoPresentationUs() + audioLatencyUs;
        long displayClock = receiver.renderMode == RenderMode.TEXTURE ? now
                : !receiver.hasVideoPresentationFeedback() ? videoRenderUs : -1L;
        boolean audioOnly = isAudioOnly();
        ReferenceVideoDecoder current = videoStage;
        tracker.updatePresentation(presentationTime, now, displayTime, displayClock, audioOnly,
                current != null && current.isReady(), now / 1000L);
        return now;
    }

    /**
     * Writes from pcmBuffer's position at the given PTS and returns true only when the renderer
     * asked for a recovery (result 3). The renderer advances the buffer position by what it took,
     * which is counted as written frames.
     */
    public final boolean writePcm(long presentationTimeUs, long monotonicTimeUs) {
        audioRenderer.getSilentFrames();
        // The resync count taken before the write is compared with the one taken after it.
        long restarts = audioRenderer.getResyncCount();
        audioRenderer.getFramesWritten();
        int position = pcmBuffer.position();
        int result = audioRenderer.writeBuffer(activeStreamId, presentationTimeUs, pcmBuffer);
        // The first write the tracker accepts while waiting for output after a reset marks output
        // as flowing again and clears the stall count.
        if (pcmBuffer.position() > position) {
            refreshAudioClock(System.nanoTime());
            PlaybackRecoveryTracker tracker = audioSync;
            long scheduledUs = presentationTimeUs + audioLatencyUs;
            if (tracker.canProceed(scheduledUs, audioRenderer.mapPresentationTime(monotonicTimeUs)) && tracker.awaitingOutput) {
                tracker.outputEventUs = scheduledUs;
                tracker.awaitingOutput = false;
                tracker.outputFlowing = true;
                tracker.stallStartUs = -1L;
                tracker.stallCount = 0;
            }
        }
        audioRenderer.getSilentFrames();
        audioRenderer.getResyncCount();
        audioRenderer.getFramesWritten();
        if (audioRenderer.getResyncCount() != restarts) {
            audioRenderer.getLatencyOffset();
        }
        long writtenFrames = (pcmBuffer.position() - position) / 4;
        receiver.writtenPcmFrames += writtenFrames;
        // Result 4 drops the rest of the chunk as late and counts a trim.
        if (result == 4) {
            long dropped = pcmBuffer.remaining() / 4;
            receiver.droppedLatePcmFrames += dropped;
            audioTrimCount += 1L;
            pcmBuffer.position(pcmBuffer.limit());
        } else if (result == 3) {
            recoverAudioOutput();
            return true;
        }
        pcmPending = pcmBuffer.hasRemaining();
        return false;
    }

    /**
     * Starts playback when allowed, restarting it on each poll below API 22. Result 3 starts an
     * output recovery, and result 0 in audio-only mode posts a one-time event into the
     * dispatcher's pendingStop slot.
     */
    public final void pollAudioOutput() {
        if (audioRenderer != null && isAudioOutputAllowed()) {
            if (Build.VERSION.SDK_INT < 22) {
                if (isAudioOnly()) {
                    audioRenderer.start(activeStreamId);
                } else {
                    audioRenderer.startWithPresentation(activeStreamId);
                }
            }
            int state = audioRenderer.tryPlay(activeStreamId, System.nanoTime() / 1000L);
            if (state == 3) {
                recoverAudioOutput();
            } else if (state == 0 && isAudioOnly()) {
                Marker listener = receiver.host;
                if (listener != null && !audioStartNotified) {
                    audioStartNotified = true;
                    long session = activeStreamId >>> 32;
                    HostEventSink sink = (HostEventSink) listener;
                    MirrorSession dispatcher = sink.host;
                    dispatcher.pendingStop.set(new TimedEvent(sink.generation, session, false));
                    LockSupport.unpark(dispatcher.hostThread);
                }
            }
        }
    }

    /**
     * Texture rendering reports the last presented time divided by 1000. With presentation
     * feedback the time is unknown (-1); otherwise it is the video clock.
     */
    public final long videoPresentationUs() {
        if (receiver.renderMode == RenderMode.TEXTURE) {
            return receiver.lastPresentedUs.get() / 1000L;
        }
        return receiver.hasVideoPresentationFeedback() ? -1L : videoClockUs;
    }

    /**
     * Takes and returns a time in nanoseconds; callers truncate it to whole microseconds. With a
     * renderer and a ready decoder it returns a fresh clock read, and during recovery it also
     * updates the video gate and samples the audio clock if the gate is held.
     */
    public final long refreshAudioClock(long step) {
        if (audioRenderer != null) {
            ReferenceVideoDecoder video = videoStage;
            if (video != null && video.isReady()) {
                step = System.nanoTime();
                PlaybackRecoveryTracker recovery = audioSync;
                if (!recovery.isRecovering()) {
                    return step;
                }
                ReferenceVideoDecoder current = videoStage;
                boolean staleVideo = !(!current.closed && current.isCurrent(videoFrameSequence)
                        && PlaybackRecoveryTracker.isTimestampPlausible(videoClockUs, videoRenderUs, step / 1000L));
                long mediaPlaybackTime = timingState.timeoutUs / 1000L;
                boolean timingEstablished = timingState.ready && staleVideo;
                audioSync.updateVideoGate(videoFrameSequence, mediaPlaybackTime, timingEstablished);
                recovery.updateState(videoFrameSequence, PresentationTime.UNSET);
                if (recovery.isGateHeld(step / 1000L)) {
                    step = sampleAudioClock(step);
                }
            }
        }
        return step;
    }

    /**
     * Below API 22 only, restarts the codec at the guaranteed playback position and throws if the
     * stage has not started or the positions are inconsistent. Buffers waiting for output move
     * back to the ready list, and any pending PCM is discarded because it belongs to the old
     * timeline.
     */
    public final void resyncLegacyCodec(long now) {
        if (Build.VERSION.SDK_INT < 22) {
            AudioCodecStage stage = audioStage;
            if (stage != null) {
                long streamId = activeStreamId;
                long receivedPlaybackTime = guaranteedAudioPositionUs(now);
                long bridgeTime = now - audioLatencyUs;
                stage.checkStream(streamId);
                if (!stage.started || receivedPlaybackTime < 0L || bridgeTime < receivedPlaybackTime) {
                    throw new IllegalStateException("invalid legacy codec recovery");
                }
                synchronized (stage.lock) {
                    stage.resyncCount += 1L;
                    stage.decodePending = false;
                    stage.restartAt(stage.timelineFor(receivedPlaybackTime), bridgeTime);
                    while (!stage.pendingBuffers.isEmpty()) {
                        stage.readyBuffers.addLast(stage.pendingBuffers.removeFirst());
                    }
                    stage.pendingCount = 0;
                }
                LockSupport.unpark(stage.worker);
                pcmPending = false;
                pcmBuffer.clear();
            }
        }
    }

    /**
     * Starts, or continues while waiting for output, an output recovery. It flushes the renderer
     * and resyncs the codec, and returns true only when the flush succeeded.
     */
    public final boolean recoverAudioOutput() {
        if (audioRenderer == null) return false;
        long mediaPlaybackTime = refreshAudioClock(System.nanoTime() / 1000L * 1000L) / 1000L;
        boolean skipUnscheduledPcm;
        // When the renderer is not ready during a recovery that is still within its deadline, it
        // is marked as waiting for output and flushed again. If the deadline has ended it, nothing
        // is done.
        if (!audioRenderer.isReady() && audioSync.isRecovering()) {
            PlaybackRecoveryTracker tracker = audioSync;
            tracker.checkProgressDeadline(mediaPlaybackTime);
            if (!tracker.isRecovering()) {
                skipUnscheduledPcm = false;
            } else {
                tracker.awaitingOutput = true;
                tracker.outputFlowing = false;
                tracker.outputEventUs = mediaPlaybackTime;
                skipUnscheduledPcm = true;
            }
        } else {
            skipUnscheduledPcm = audioSync.tryStartRecovery(mediaPlaybackTime);
        }
        if (skipUnscheduledPcm && audioRenderer.flush(activeStreamId)) {
            receiver.audioOutputResets += 1L;
            latencyEstimator.reset();
            resyncLegacyCodec(mediaPlaybackTime);
            return true;
        }
        return false;
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
