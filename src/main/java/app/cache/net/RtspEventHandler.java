/*
 * Carries a generation number and two untyped slots, payload and player, whose types depend on
 * which constructor built the handler; each method casts them to the types it needs. The handler
 * serves as an RTSP session factory, as a timed preparation window, as a receiver-state applier,
 * and as the source of native RTSP player callbacks. Most callbacks first check that their
 * generation is still the player's current session and return early if not, so events from a
 * replaced session are dropped. Shared player state is read and written under the player's
 * stateLock or the pipeline's render gate, with slow work such as status posting done outside
 * those locks.
 */
package app.cache.net;

import android.os.SystemClock;

import analytics.AnalyticsListener2;
import app.cast.CastReceiver;
import app.cast.IdSequence;
import app.cast.ReceiverEndpoint;
import app.cast.dispatch.RtspSessionFactory;
import app.cast.dispatch.RtspSessionInfo;
import app.cast.dispatch.RtspSessionInfoImpl;
import app.capability.ErrorCategory;
import app.capability.MediaSource2;
import app.capability.VideoFormat;
import app.legal.PendingCallback;
import app.playback.RtspVideoPipeline;
import app.playback.SampleData;
import app.playback.SequenceCounter;
import app.playback.StageClock;
import app.playback.StallRecord;
import app.task2.PositionTracker;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import com.pelvilia.receiver.player.exolegacy.StartupPreparation;
import com.pelvilia.receiver.player.rtspnative.NativeRtspPlayer;
import com.pelvilia.receiver.player.rtspnative.codec.RtspAudioPipeline;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.rtsp.RtspBacklogRecoveryPolicy;
import com.google.android.exoplayer2.source.rtsp.RtspDiagnosticsListener;
import com.google.android.exoplayer2.util.VideoFrameProcessingException;

import exec.EventLog;
import exec.EventRecord;
import exec.SyncEstimator;

import java.io.IOException;

import net.belvelio.DispatchTask;
import video.VideoState;

public final class RtspEventHandler implements RtspSessionFactory {

    /**
     * Used as the session id in the player callbacks; in the AnalyticsListener2 constructor it
     * instead holds the elapsedRealtime when the window began.
     */
    public final long generation;
    /**
     * Both slots are untyped; calling a method whose cast does not match the constructor used
     * throws ClassCastException.
     */
    public final Object payload;
    public final Object player;

    public RtspEventHandler(long generation, RtspDiagnosticsListener diagnosticsListener, RtspBacklogRecoveryPolicy recoveryPolicy) {
        this.generation = generation;
        payload = diagnosticsListener;
        player = recoveryPolicy;
    }

    @Override
    public RtspSessionFactory next() { return null; }

    /**
     * Valid only for handlers whose player slot is a PendingCallback; it throws once the window
     * has run out, was cancelled, or the clock reads earlier than the start.
     */
    public static void throwIfExpired(RtspEventHandler r) throws IOException {
        if (r.remainingDelayMs() == 0L) throw new IOException("legal preparation cancelled or expired");
    }

    @Override
    public RtspSessionInfo create(int index) {
        // Each session receives the index, this generation, and the listener and policy from the
        // diagnostics constructor; its data spec comes from index * 2, so index 3 asks for
        // preparation 6.
        RtspSessionInfoImpl session = new RtspSessionInfoImpl(index, generation,
                (RtspDiagnosticsListener) payload, (RtspBacklogRecoveryPolicy) player);
        session.setDataSpec(StartupPreparation.prepare(index * 2));
        return session;
    }

    public RtspEventHandler(AnalyticsListener2 a, PendingCallback c) {
        payload = a;
        player = c;
        // The start of the 4 s window is the moment of construction.
        this.generation = SystemClock.elapsedRealtime();
    }

    // Milliseconds left of the 4 s preparation window; 0 once it has passed or was cancelled.
    public long remainingDelayMs() {
        long elapsed = SystemClock.elapsedRealtime() - generation;
        // With elapsed 1500 this returns 2500; elapsed 4000 or more, a negative elapsed, or a
        // cancelled callback all give 0.
        return elapsed >= 0L && elapsed < 4000L && !((PendingCallback) player).cancelled ? 4000L - elapsed : 0L;
    }

    public RtspEventHandler(long generation, MediaSource2 source, ReceiverEndpoint r) {
        this.generation = generation;
        // A null source yields an empty payload rather than a null uri.
        payload = source == null ? "" : source.uri;
        this.player = r;
    }

    public RtspEventHandler(long generation, Object player, Object payload) {
        this.player = player;
        this.generation = generation;
        this.payload = payload;
    }

    public void applyReceiverState(IdSequence n) {
        // Locking the runtime makes the currency check and the status write one step with respect
        // to other code synchronized on the runtime.
        synchronized ((ReceiverRuntime) player) {
            if (((ReceiverRuntime) player).isCurrent(generation, (CastReceiver) payload)) {
                ((ReceiverRuntime) player).playerStatus = n != null ? n : IdSequence.create();
                ((ReceiverRuntime) player).notifyState("receiver-state");
            }
        }
    }
    /**
     * Records a codec startup stage as an offset from the player's start time and posts a status
     * line describing it.
     */
    public void onCodecStartup(long codecGeneration, long atMs,
            String stage) {
        NativeRtspPlayer nativeRtspPlayer = (NativeRtspPlayer) player;
        long currentTimeMs;
        // Stale generations are dropped before taking the lock.
        if (!nativeRtspPlayer.isCurrentSession(generation)) {
            return;
        }
        synchronized (nativeRtspPlayer.stateLock) {
            nativeRtspPlayer = (NativeRtspPlayer) player;
            currentTimeMs = 0L;

            // The offset stays 0 when the player has not started or atMs is not after the start;
            // started 1000 and atMs 1350 give 350.
            if (nativeRtspPlayer.startedAtMs > 0L
                    && atMs > nativeRtspPlayer.startedAtMs) {
                currentTimeMs = atMs - nativeRtspPlayer.startedAtMs;
            }
        }
        nativeRtspPlayer.statsTracker.recordStage(codecGeneration, currentTimeMs, stage);
        nativeRtspPlayer = (NativeRtspPlayer) player;
        long sessionId = generation;
        nativeRtspPlayer.postStatus(sessionId, "native codec-startup stage="
                + stage + " generation=" + codecGeneration + " atMs="
                + currentTimeMs);
    }

    /**
     * Only the current generation stores an error; a new one overwrites any pending error, built
     * with code 7001 and false.
     */
    public void onDecoderError(VideoFrameProcessingException vFPE) {
        if (generation != ((VideoState) player).currentGeneration) {
            return;
        }
        Format format = (Format) payload;
        VideoState pipelineState = (VideoState) player;
        pipelineState.pendingError = pipelineState.buildError(vFPE,
                format, false, 7001);
    }

    /**
     * Marks the player stalled while the video sample queue is in drain mode and publishes stats
     * when that flag changes.
     */
    public void onPresentationState() {
        NativeRtspPlayer nativeRtspPlayer = (NativeRtspPlayer) player;
        long sessionId = generation;
        RtspVideoPipeline rtspVideoPipeline = null;
        boolean stalled;
        boolean prevStalled;
        long committedFrame;
        long repaint;
        boolean changed;

        synchronized (nativeRtspPlayer.stateLock) {
            if (nativeRtspPlayer.sessionId == sessionId) {
                // The pipeline is captured under the lock only when the session still matches;
                // drain mode and the IDR count are then read outside the lock.
                rtspVideoPipeline = nativeRtspPlayer.videoPipeline;
            }
        }
        if (rtspVideoPipeline != null && rtspVideoPipeline.sampleQueue.isDrainMode()) {
            stalled = true;
        } else {
            stalled = false;
        }
        committedFrame = rtspVideoPipeline == null ? 0L
                : rtspVideoPipeline.committedIdrCount.get();
        repaint = nativeRtspPlayer.presentationPositionUs;
        synchronized (nativeRtspPlayer.stateLock) {
            // The session is rechecked because it may have been replaced while the lock was
            // released.
            if (nativeRtspPlayer.sessionId != sessionId) {
                return;
            }
            prevStalled = nativeRtspPlayer.stalled;
            changed = prevStalled != stalled;
            nativeRtspPlayer.stalled = stalled;
            // Only the first stall while the clock is idle starts the startup gate, seeding it
            // with the presentation position and the committed IDR count; later stalls leave a
            // running clock untouched.
            if (stalled) {
                StageClock stageClock = nativeRtspPlayer.startupGate;
                if (!stageClock.running) {
                    stageClock.running = true;
                    stageClock.lastTime = repaint;
                    stageClock.elapsed = committedFrame;
                }
            }
        }
        // A change in stall state forces a stats publish; an unchanged state only marks the
        // session as delivered.
        if (changed) {
            nativeRtspPlayer.publishStats(sessionId, -1L,
                    SystemClock.elapsedRealtime(), true);
        } else {
            nativeRtspPlayer.markDelivered(sessionId);
        }
    }

    /**
     * Handles a released video frame: records the time of the first staged frame, requests a video
     * flush, posts a status callback, and, if play was requested, sends a command chosen from the
     * sync state. Each step rechecks releaseGeneration, because the pipeline can start a new
     * generation between steps and later steps must then be skipped.
     */
    public void onFrameReleased(long releaseGeneration, String detail) {
        NativeRtspPlayer host = (NativeRtspPlayer) player;
        long sessionId = generation;
        RtspVideoPipeline pipeline = NativeRtspPlayer.videoPipelineFor(host, sessionId);
        if (pipeline == null) {
            return;
        }
        SequenceCounter gate = pipeline.renderGate;
        boolean hadFirstFrame;
        synchronized (gate) {
            if (!pipeline.isCurrentGeneration(releaseGeneration) || !host.isCurrentSession(sessionId)) {
                return;
            }
            synchronized (host.stateLock) {
                // A stagedSince of 0 means no frame has been staged yet; it is set once to
                // milliseconds since start, e.g. start 2000 and now 2600 give 600. If the player
                // has not started it stays 0, so a later release sets it again.
                hadFirstFrame = host.stagedSince != 0L;
                if (!hadFirstFrame) {
                    long startedAtMs = host.startedAtMs;
                    long now = SystemClock.elapsedRealtime();
                    host.stagedSince = startedAtMs > 0L && now > startedAtMs ? now - startedAtMs : 0L;
                }
            }
        }
        if (!pipeline.isCurrentGeneration(releaseGeneration)) {
            return;
        }
        NativeRtspPlayer.requestVideoFlush(host, sessionId, pipeline, releaseGeneration);
        if (!pipeline.isCurrentGeneration(releaseGeneration)) {
            return;
        }
        NativeRtspPlayer.postStatusCallback(host, sessionId, detail, gate, releaseGeneration);
        int syncState;
        synchronized (gate) {
            if (!pipeline.isCurrentGeneration(releaseGeneration)) {
                return;
            }
            SyncEstimator startupGate = (SyncEstimator) payload;
            // The sync estimator is refreshed under the render gate so it cannot interleave with
            // the frame recording in onFrameTiming.
            syncState = startupGate.refreshState(
                    SystemClock.elapsedRealtime());
        }
        if (host.playRequested) {
            int command;
            // Command 4 is sent for sync state 4, or for state 2 before any frame was staged;
            // everything else sends 5. With no first frame and state 2 the result is 4; with a
            // first frame and state 2 it is 5.
            if (syncState == 4 || !hadFirstFrame && syncState == 2) {
                command = 4;
            } else {
                command = 5;
            }
            NativeRtspPlayer.dispatchCommand(host, sessionId, gate, releaseGeneration, command);
        }
    }

    /**
     * Stores the position and buffered duration, feeds the sync estimator, then drives the audio
     * pipeline's timestamp, resync and clock alignment before checking startup.
     */
    public void onFrameTiming(long positionUs,
            long bufferedDurationUs, long releaseGeneration,
            boolean syncOnly) {
        NativeRtspPlayer host = (NativeRtspPlayer) player;
        long sessionId = generation;
        RtspVideoPipeline pipeline = NativeRtspPlayer.videoPipelineFor(host, sessionId);
        if (pipeline == null) {
            return;
        }
        SequenceCounter gate = pipeline.renderGate;
        boolean resyncRequested;
        synchronized (gate) {
            if (!pipeline.isCurrentGeneration(releaseGeneration)) {
                return;
            }
            if (!host.isCurrentSession(sessionId)) {
                return;
            }
            host.presentationPositionUs = positionUs;
            host.bufferedDurationUs = bufferedDurationUs;
            SyncEstimator clockSync = (SyncEstimator) payload;

            clockSync.recordFrame(positionUs,
                    bufferedDurationUs, System.nanoTime(),
                    SystemClock.elapsedRealtime(),
                    syncOnly);
            // The resync flag is consumed under the gate so that only one timing callback acts on
            // it.
            resyncRequested = ((SyncEstimator) payload).consumeResyncFlag();
        }
        RtspAudioPipeline audioPipeline = host.audioPipeline;
        if (audioPipeline != null && pipeline.isCurrentGeneration(releaseGeneration)) {
            audioPipeline.updateTimestamp(positionUs,
                    bufferedDurationUs, gate,
                    releaseGeneration);
            // A resync bumps the audio pull-frame count, resets the buffer policy and restarts the
            // audio clock at the current time.
            if (resyncRequested
                    && pipeline.isCurrentGeneration(releaseGeneration)) {
                audioPipeline.pullFrames.incrementAndGet();
                audioPipeline.bufferPolicy.reset();
                long n = RtspAudioPipeline.nowMs();
                audioPipeline.clockSync.restart(n);
            }
            if (!pipeline.isCurrentGeneration(releaseGeneration)) {
                return;
            }
            SyncEstimator clockSync = (SyncEstimator) payload;
            // The clock is handed to the audio pipeline only when the estimator is not in
            // low-latency mode.
            if (!clockSync.lowLatency) {
                NativeRtspPlayer.deliverClock(clockSync,
                        audioPipeline);
            }
            PositionTracker sample;
            synchronized (gate) {
                if (!pipeline.isCurrentGeneration(releaseGeneration)) {
                    return;
                }
                // The lookup can return null when no sample covers this position; the clock sync
                // below is then skipped.
                sample = host.sampleLog.lookup(positionUs);
            }
            if (sample != null
                    && pipeline.isCurrentGeneration(releaseGeneration)) {
                audioPipeline.syncClock(sample.minimum,
                        sample.maximum);
            }
        }
        // The startup check runs even when no audio pipeline exists, as long as the generation
        // still holds.
        if (pipeline.isCurrentGeneration(releaseGeneration)) {
            NativeRtspPlayer.checkStartup(host, sessionId);
        }
    }

    /**
     * Posts a key-frame probe status and requests recovery 6. Only the reason
     * codec_pending_input_expired adds an inputExpiry suffix, giving the last stall, "none" when
     * there is none, or "unavailable" without a pipeline.
     */
    public void onKeyFrameProbe(String reason) {
        if (!((NativeRtspPlayer) player).isCurrentSession(generation)) {
            return;
        }
        NativeRtspPlayer host = (NativeRtspPlayer) player;
        long sessionId = generation;
        String detail = "";
        String str;
        if ("codec_pending_input_expired".equals(reason)) {
            RtspVideoPipeline pipeline = host.videoPipeline;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(" inputExpiry=");
            String stall;
            if (pipeline == null) {
                stall = "unavailable";
            } else {
                StallRecord record = pipeline.lastStall;
                if (record == null) {
                    stall = "none";
                } else {
                    stall = record.toString();
                }
            }
            stringBuilder.append(stall);
            str = stringBuilder.toString();
        } else {
            str = "";
        }
        detail = str;

        host.postStatus(sessionId,
                ReceiverConstants.buildMessage(
                        "native key-frame-probe reason=",
                        reason, detail));
        NativeRtspPlayer.requestRecovery(host, sessionId, 6);
    }

    /**
     * For the current session, posts the reason, re-arms the startup gate, forces a stats publish
     * and requests recovery 3, in that order.
     */
    public void onKeyFrameRequired(String reason) {
        NativeRtspPlayer host = (NativeRtspPlayer) player;
        long sessionId = generation;
        if (!host.isCurrentSession(sessionId)) {
            return;
        }
        host.postStatus(sessionId,
                "native key-frame-required reason=" + reason);
        host.armStartupGate(sessionId);
        host.publishStats(sessionId, -1L,
                SystemClock.elapsedRealtime(), true);
        NativeRtspPlayer.requestRecovery(host,
                sessionId, 3);
    }

    /**
     * Posts a codec-recovery status line that includes the stall kind, the age of the last
     * presented frame, and summaries of slow codec and event calls, and may first push player
     * state 4.
     */
    public void onCodecRecovery(int attempt,
            String reason) {
        NativeRtspPlayer host = (NativeRtspPlayer) player;
        if (!host.isCurrentSession(generation)) {
            return;
        }
        RtspVideoPipeline activePipeline = null;
        long firstFrameAtMs;
        synchronized (host.stateLock) {
            if (host.sessionId == generation) {
                activePipeline = host.videoPipeline;
            }
            // stagedSince is read even when the pipeline was not taken, so a missing pipeline
            // still gives an age of 0 and an empty stall kind.
            firstFrameAtMs = host.stagedSince;
        }
        long lastVisibleFrameAgeMs;

        if (activePipeline == null) {
            lastVisibleFrameAgeMs = 0L;
        } else {
            long lastPresentMs = activePipeline.lastPresentMs.get();
            lastVisibleFrameAgeMs = RtspVideoPipeline.elapsedSinceMs(lastPresentMs);
        }
        String stallKind;
        if (activePipeline == null) {
            stallKind = "";
        } else {
            stallKind = activePipeline.describeStallKind();
        }
        // Because && binds tighter than ||, state 4 is posted while play is requested and either
        // no frame has been staged yet, or all of these hold: the reason is none of the three
        // IDR-wait reasons, the last frame is at least 500 ms old, and the stall kind is neither
        // HEALTHY nor WARMING. With a frame staged at 800 and the reason
        // presented_frame_stall_wait_idr, nothing is posted.
        if (host.playRequested && (firstFrameAtMs <= 0L
                || !"presented_frame_stall_wait_idr".equals(reason)
                && !"output_backpressure_wait_idr".equals(reason)
                && !"transport_reconnect_pts_epoch".equals(reason)
                && lastVisibleFrameAgeMs >= 500L
                && !"HEALTHY".equals(stallKind)
                && !"WARMING".equals(stallKind))) {
            host.postStateUpdate(4, generation);
        }
        EventLog eventHistory;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("native codec-recovery reason=");
        stringBuilder.append(reason);
        stringBuilder.append(" attempt=");
        stringBuilder.append(attempt);
        stringBuilder.append(" stallKind=");
        stringBuilder.append(stallKind);
        stringBuilder.append(" presentedAgeMs=");
        stringBuilder.append(lastVisibleFrameAgeMs);
        stringBuilder.append(" slowCodecCalls=");
        stringBuilder.append(activePipeline == null ? "unavailable"
                : activePipeline.pendingPresentation.summarize(RtspVideoPipeline.nowMs()));
        stringBuilder.append(" slowEventCalls=");
        eventHistory = host.eventHistory;
        long atMs = SystemClock.elapsedRealtime();
        StringBuilder formatted = new StringBuilder();
        // Seven event slots are scanned; empty slots are skipped, entries are joined with ';', the
        // age is clamped to at least 0, and overwritten is count - 1, so a count of 3 shows 2. The
        // result is "none" when all slots are empty.
        for (int i = 0; i < 7; i++) {
            EventRecord record = eventHistory.lastEvents.get(i);
            if (record != null) {
                if (formatted.length() > 0) {
                    formatted.append(';');
                }
                formatted.append(EventLog.EVENT_NAMES[i]);
                formatted.append("[wallMs=");
                formatted.append(record.wallMs);
                formatted.append(",cpuUs=");
                formatted.append(record.cpuUs);
                formatted.append(",ageMs=");
                formatted.append(Math.max(0L, atMs - record.lastSeenMs));
                formatted.append(",count=");
                formatted.append(record.count);
                formatted.append(",overwritten=");
                formatted.append(record.count - 1L);
                formatted.append(']');
            }
        }
        stringBuilder.append(formatted.length() == 0 ? "none"
                : formatted.toString());
        host.postStatus(generation, stringBuilder.toString());
    }

    /**
     * The session check is made under the lock; the status and a DECODE lifecycle error carrying
     * the cause are then reported outside it.
     */
    public void onVideoTerminal(String stateInfo, Throwable error) {
        NativeRtspPlayer sessionState = (NativeRtspPlayer) player;
        long sessionId;
        synchronized (sessionState.stateLock) {
            sessionId = generation;
            if (sessionState.sessionId != sessionId) {
                return;
            }
        }
        sessionState.postStatus(sessionId, ReceiverConstants
                .buildMessage("native video-terminal code=",
                        stateInfo, " pipeline={}"));
        sessionState
                .reportSessionError(sessionId, NativeRtspPlayer.createLifecycleError(
                        ErrorCategory.DECODE, stateInfo,
                        "Native RTSP video decoder failed", error));
    }

    /**
     * The sample data snapshot is taken under the lock, and when one exists, failure handling is
     * moved to the main thread as dispatch task kind 2.
     */
    public void onFailure(VideoFormat stateInfo) {
        NativeRtspPlayer player = ((NativeRtspPlayer) this.player);
        long sessionId = this.generation;
        SampleData snapshot;
        synchronized (player.stateLock) {
            snapshot = player.sampleDataFor(sessionId);
        }
        if (snapshot != null) {
            player.runOnMain(new DispatchTask(2, player, snapshot, stateInfo));
        }
    }
}
