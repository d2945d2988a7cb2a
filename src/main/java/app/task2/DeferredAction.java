/*
 * Runs one of five deferred jobs, chosen by kind, against the object held in target, and reuses
 * positionMs and startedAt as the two numeric arguments each job needs. Kind 0 seeks a
 * SystemPlayer, kind 1 rechecks a SessionController after normal completion, kind 2 resets replay
 * and seeks a LegacyExoPlayer, and kind 3 logs a runtime memory snapshot. Any other kind runs the
 * no-packet timeout gate of an RTSP session through its ClockSync, and that gate can repost
 * itself. Each job reads and writes the target's shared fields, taking stateLock or the
 * controller's lock where the code does so.
 */
package app.task2;

import android.os.Debug;
import android.os.SystemClock;

import app.cache.net.CastStatus;
import app.cache.net.SessionController;
import app.cast.SessionControlChannel;
import app.capability.ErrorCategory;
import errors.PlaybackError;
import app.playback.RuntimeEnums;

import com.pelvilia.receiver.player.exolegacy.ClockSync;
import com.pelvilia.receiver.player.exolegacy.LegacyExoPlayer;
import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import com.pelvilia.receiver.player.exolegacy.LoadSlot;

import player.legacy.LegacyPlayerUtils;

import receiver.support.ReceiverSupport;

public final class DeferredAction implements Runnable {

    /**
     * Selects the job in run: 0 system seek, 1 playback recheck, 2 exo seek, 3 runtime snapshot;
     * any other value runs the no-packet timeout gate.
     */
    public final int kind;
    /**
     * Cast in run to the type the kind expects, so kind and target must be paired by whoever
     * builds the action.
     */
    public final Object target;
    /**
     * Meaning depends on kind: seek target (0), expected droppedFrames (1), seek token (2),
     * backlog (3), armed recovery position (other).
     */
    public final long positionMs;
    /**
     * Meaning depends on kind: seek offset (0), session counter (1), exo seek position (2),
     * elapsedRealtime stamp (3), armed recovery start time (other).
     */
    public final long startedAt;

    /**
     * Argument order is kind, positionMs, startedAt, target, which differs from the field order;
     * the two longs carry different meanings per kind.
     */
    public DeferredAction(int kind, long positionMs, long startedAt, Object target) {
        this.kind = kind;
        this.target = target;
        this.positionMs = positionMs;
        this.startedAt = startedAt;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                SystemPlayer outerPlayer = (SystemPlayer) this.target;
                try {
                    // Without a player the request is dropped and any pending seek cleared;
                    // pendingSeekUs of -1 means no seek is waiting.
                    if (outerPlayer.mediaPlayer == null) {
                        outerPlayer.seekOffsetUs = 0L;
                        outerPlayer.pendingSeekUs = -1L;
                        outerPlayer.reportInfo("system seek ignored reason=no-player");
                        break;
                    }

                    // Clamped into int range because MediaPlayer.seekTo takes an int; e.g. -5
                    // becomes 0 and 3,000,000,000 becomes 2,147,483,647.
                    int target = (int) Math.min(
                            2147483647L,
                            Math.max(0L, this.positionMs));
                    // PrepareTask sets state 2 just before prepareAsync, so seeks that arrive
                    // during preparation land here; both seekTargetUs and pendingSeekUs get the
                    // target.
                    if (outerPlayer.playbackState == 2) {
                        // Still preparing: remember the position for after prepare.
                        outerPlayer.seekOffsetUs = Math.max(0L, this.startedAt);
                        outerPlayer.seekTargetUs = outerPlayer.pendingSeekUs = target;
                        outerPlayer.reportInfo(
                                "system seek deferred position="
                                        + target);
                        break;
                    }

                    // Only states accepted by isSeekableState reach seekTo; the flags marking a
                    // seek in flight are set before the call is issued.
                    if (SystemPlayer.isSeekableState(
                            outerPlayer.playbackState)) {
                        outerPlayer.seekOffsetUs = Math.max(0L, this.startedAt);
                        outerPlayer.pendingSeekUs = target;
                        outerPlayer.seeking = true;
                        outerPlayer.buffering = false;
                        outerPlayer.mediaPlayer.seekTo(target);
                        outerPlayer.reportInfo("system seek position=" + target);
                        break;
                    }

                    // Any other state drops the seek and logs the state name together with the
                    // clamped position.
                    outerPlayer.seekOffsetUs = 0L;
                    outerPlayer.pendingSeekUs = -1L;
                    outerPlayer.reportInfo(
                            "system seek ignored state="
                                    + RuntimeEnums.getPlayerStateName(
                                    outerPlayer.playbackState)
                                    + " position=" + target);
                    break;
                } catch (Throwable throwable) {
                    // Any failure, including one thrown by seekTo, clears the pending seek, moves
                    // the player to state 9 and reports SYSTEM_SEEK_FAILED.
                    outerPlayer.seekOffsetUs = 0L;
                    outerPlayer.pendingSeekUs = -1L;
                    outerPlayer.playbackState = 9;

                    outerPlayer.reportError(
                            LegacyMediaUtils
                                    .buildSystemPlayerError(
                                            "SYSTEM_SEEK_FAILED",
                                            "seek",
                                            throwable));
                    break;
                }
            }
            case 1:
                this.recheckPlayback();
                break;
            case 2: {
                LegacyExoPlayer outer = (LegacyExoPlayer) this.target;
                try {
                    // When a load slot is ready, the clock's listeners are re-attached only if the
                    // session is bound to another slot or has no output.
                    final LoadSlot slot = outer.loadSlots.currentReady();
                    if (slot != null) {
                        ClockSync clock = outer.clock;
                        LegacyExoPlayer clockSession = clock.session;
                        if (clockSession.attachedSlot != slot || clockSession.attachedOutput == null) {
                            clock.attachListeners(slot, outer.mediaType);
                        }
                    }
                    // replayPending survives only while no slot is ready; e.g. true with a ready
                    // slot becomes false and the presentation is reset for replay.
                    outer.replayPending = outer.replayPending && slot == null;
                    if (slot != null) {
                        LegacyExoPlayer.resetForReplay(outer, "natural-end-replay");
                        outer.logEvent(
                                "exo replay presentation reset token="
                                        + slot.id
                                        + " mediaGeneration=" + slot.timeUs);
                    }
                    // positionMs is stored as the seek token and startedAt as the seek position,
                    // each floored at 0.
                    outer.seekToken = Math.max(0L, this.positionMs);
                    outer.seekPositionMs = Math.max(0L, this.startedAt);
                    // seekTo is looked up by name and called with a long argument, startedAt,
                    // before dispatchSeek runs.
                    LegacyPlayerUtils.invokeMethodWithArg(
                            outer.exoPlayer,
                            "seekTo",
                            long.class,
                            this.startedAt);
                    outer.dispatchSeek();
                    outer.logEvent(
                            "exo seek dispatched id="
                                    + outer.seekToken
                                    + " positionMs="
                                    + outer.seekPositionMs);
                } catch (Throwable throwable) {
                    // On failure the token goes back to 0 and the position to -1 before
                    // LEGACY_EXO_SEEK_FAILED is reported.
                    outer.seekToken = 0L;
                    outer.seekPositionMs = -1L;
                    outer.reportError(new PlaybackError(
                            ErrorCategory.PLAYER_INTERNAL,
                            "LEGACY_EXO_SEEK_FAILED",
                            "ExoPlayer seek failed.",
                            throwable,
                            1));
                }
                break;
            }
            case 3: {
                ClockSync outer = (ClockSync) this.target;
                Runtime runtime = Runtime.getRuntime();
                // Logging only; dispatchDelayMs is now minus startedAt, e.g. 10,000 then 10,250
                // gives 250, and used heap is total minus free memory.
                outer.session.logEvent(
                        "rtsp backlog-runtime-snapshot phase=main-dispatch backlogMs="
                                + this.positionMs
                                + " dispatchDelayMs="
                                + Math.max(0L, SystemClock.elapsedRealtime() - this.startedAt)
                                + " heapUsedBytes="
                                + Math.max(0L, runtime.totalMemory() - runtime.freeMemory())
                                + " nativeHeapBytes="
                                + Math.max(0L, Debug.getNativeHeapAllocatedSize()));
                break;
            }
            default:
                // The session's own clockSync is used, so every later reschedule, key-frame
                // request and rebuild goes through that session.
                ClockSync outer = ((ClockSync) this.target).session.clockSync;
                LegacyExoPlayer session = outer.session;
                long packetCount;
                long lastPacketMs;
                long renderAgeMs;
                boolean isMirrorStream;
                int streamCount;
                // Only the check armed for this position and start time may go on.
                synchronized (session.stateLock) {
                    long recoveryPositionMs = session.recoveryPositionMs;
                    long recoveryStartedAtMs = session.recoveryStartedAtMs;
                    boolean relatedAction = session.recoveryArmed
                            && this.positionMs > 0
                            && this.positionMs == recoveryPositionMs
                            && ReceiverSupport.isPositionMatch(this.startedAt, recoveryStartedAtMs);
                    // A stale action still disarms recovery and clears the catch-up task when its
                    // position equals the armed one; a different position leaves both alone.
                    if (!relatedAction) {
                        if (this.positionMs == session.recoveryPositionMs) {
                            session.recoveryArmed = false;
                            session.pendingCatchupTask = null;
                        }
                        return;
                    }
                    // The matching action consumes the arming, so running it a second time returns
                    // at the check above.
                    session.recoveryArmed = false;
                    session.pendingCatchupTask = null;
                }
                // After disarming, the check stops quietly unless the session is running,
                // presenting video, receiving input and not closing.
                if (!session.running.get()
                        || !session.videoPresenting
                        || !session.inputFlowing
                        || session.closing) {
                    break;
                }
                long nowMs = SystemClock.elapsedRealtime();
                long lastPacketGapMs;
                synchronized (session.stateLock) {
                    // A last packet time of 0 or less counts as no packet and gives a gap of 0;
                    // e.g. now 20,000 and last packet 18,200 give 1,800.
                    lastPacketGapMs = session.lastPacketMs <= 0L
                            ? 0L
                            : Math.max(0L, nowMs - session.lastPacketMs);
                    packetCount = session.packetCount;
                    // lastPacketMs holds firstRenderMs here; a value of 0 or less lets the timeout
                    // go on whatever the render age is.
                    lastPacketMs = session.firstRenderMs;
                    // With no render mark the age is Long.MAX_VALUE, which always satisfies the
                    // render-wait condition below.
                    renderAgeMs = session.renderMarkMs <= 0L
                            ? Long.MAX_VALUE
                            : Math.max(0L, nowMs - session.renderMarkMs);
                }
                session = outer.session;
                // Time without packets to wait for: 2000 ms for mirror sessions, 1500 ms for
                // sourceMode 2, otherwise 0.
                int renderWait = LegacyMediaUtils.isMirrorSession(session.sourceMode, session.bufferPolicy) ? 2000 : (session.sourceMode == 2 ? 1500 : 0);
                session = outer.session;
                // Extra grace after renderWait: 2000 ms for mirror sessions, 500 ms for sourceMode
                // 2, otherwise 0.
                int renderGrace = LegacyMediaUtils.isMirrorSession(session.sourceMode, session.bufferPolicy) ? 2000 : (session.sourceMode == 2 ? 500 : 0);
                session = outer.session;
                // Allowed only for a live sourceMode 2 session with a URI and packets, a gap of at
                // least 1500 ms, and an old or absent render; e.g. gap 1,800 and render age 1,600
                // pass.
                boolean rtspTimeoutAllowed = session.sourceMode == 2 && session.running.get()
                        && session.inputFlowing && !session.closing
                        && session.videoPresenting && session.rtspUri.length() > 0
                        && packetCount > 0L
                        && lastPacketGapMs >= (session.sourceMode == 2 ? 1500 : 0)
                        && (lastPacketMs <= 0L || renderAgeMs < 0L
                        || renderAgeMs >= renderWait);
                if (!rtspTimeoutAllowed) {
                    // Reposts for when the gap would reach renderWait; e.g. gap 900 with wait 1500
                    // posts a check in 600 ms.
                    outer.session.clockSync.postDelayedRebuildGateCheck(
                            renderWait - lastPacketGapMs);
                    return;
                }
                // Within the grace window: ask for a key frame and check again later.
                if (renderWait > 0 && renderGrace > 0
                        && lastPacketGapMs >= renderWait) {
                    // For sourceMode 2 (wait 1500, grace 500), gap 1,700 is under the 2,000
                    // deadline, so a key frame is requested and a check reposted in 300 ms; gap
                    // 2,100 goes on.
                    long recoveryDeadline = renderWait + renderGrace;
                    if (lastPacketGapMs < recoveryDeadline) {
                        outer.session.clockSync.requestExternalIdr(
                                lastPacketGapMs,
                                "no-packet-timeout");
                        outer.session.clockSync.postDelayedRebuildGateCheck(
                                recoveryDeadline - lastPacketGapMs);
                        return;
                    }
                }
                session = outer.session;
                // While rebuildAllowed is false the timeout goes to rebuildAfterNoPacketTimeout
                // and this check ends; otherwise the catch-up task is cancelled and failure is
                // considered.
                if (!session.rebuildAllowed) {
                    outer.session.clockSync.rebuildAfterNoPacketTimeout(
                            lastPacketGapMs,
                            renderWait,
                            packetCount);
                    return;
                }
                outer.session.clockSync.cancelPendingCatchupTask();
                session = outer.session;
                isMirrorStream = LegacyMediaUtils.isMirrorSession(session.sourceMode, session.bufferPolicy);
                // Mirror sessions get a further 4000 ms before being failed.
                streamCount = isMirrorStream ? 4000 : 0;
                session = outer.session;
                if (session.sourceMode == 0
                        || session.sourceMode == 1
                        || session.sourceMode == 2) {
                    session = outer.session;
                    // Fails at once unless bufferPolicy.streamCount is 3; with 3 it waits for wait
                    // plus grace plus extra, e.g. 2000+2000+4000 = 8000 ms for a mirror session.
                    if (session.bufferPolicy == null
                            || session.bufferPolicy.streamCount != 3
                            || lastPacketGapMs >= renderWait
                            + renderGrace + streamCount) {
                        synchronized (session.stateLock) {
                            // All failure fields are written together under stateLock, with
                            // failureSinceMs equal to failureAtMs and failureReported reset to
                            // false.
                            session.failureAtMs = nowMs;
                            session.failureReason = "source_unreachable";
                            session.failureDetail = "no-packet-timeout";
                            session.failureSinceMs = session.failureAtMs;
                            session.failureReported = false;
                        }
                        session.logEvent("rtsp no-packet-timeout failed ageMs=" + lastPacketGapMs
                                + " renderAgeMs=" + renderAgeMs
                                + " timeoutMs=" + renderWait
                                + " packets=" + packetCount
                                + " uri=" + session.rtspUri);
                        session = outer.session;
                        if (session.sourceMode == 0 || session.sourceMode == 1 || session.sourceMode == 2) {
                            IllegalStateException cause = new IllegalStateException("RTSP no packet timeout after rebuild");
                            outer.session.reportError(LegacyMediaUtils.toPlaybackError(cause));
                        }
                        return;
                    }
                }
                session = outer.session;
                // Other source modes, and streamCount 3 before the full window, repost for when it
                // ends; e.g. mirror gap 5,000 posts a check in 3,000 ms.
                session.clockSync.postDelayedRebuildGateCheck(renderWait + renderGrace + streamCount - lastPacketGapMs);
                break;
        }
    }

    /**
     * Kind 1: startedAt is the session counter and positionMs the expected droppedFrames. The
     * check stops if the controller closed, the counter moved, there is no invite, the state did
     * not complete normally, or the report changed. Otherwise it either schedules an immediate
     * reconnect or sends a state update.
     */
    private void recheckPlayback() {
        SessionController outer = (SessionController) this.target;
        long lastReportedPosition = this.positionMs;
        long stateRevision = this.startedAt;

        Object lock = outer.lock;
        boolean controlChannelTransition;
        synchronized (lock) {
            if (outer.closed || stateRevision != outer.sessionCounter) {
                return;
            }

            // Retry bookkeeping is cleared once the counter matches, even if a later check returns
            // early.
            outer.retryFuture = null;
            outer.retryScheduled = false;
            if (outer.invite == null) {
                return;
            }

            CastStatus firstPlaybackState = outer.sessionState;
            if (firstPlaybackState == null || !firstPlaybackState.completedNormally) {
                return;
            }

            if (outer.lastReport == null || outer.lastReport.droppedFrames != lastReportedPosition) {
                return;
            }

            SessionControlChannel notification = outer.transport;
            // A missing or disconnected transport gets an immediate reconnect scheduled while
            // locked, and that choice is kept so no state update is sent.
            controlChannelTransition =
                    notification == null || !notification.isConnected();
            if (controlChannelTransition) {
                outer.scheduleReconnect(0L);
            }
        }
        // The state update is sent outside the lock.
        if (!controlChannelTransition) {
            outer.sendStateUpdate();
        }
    }
}
