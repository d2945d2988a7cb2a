/*
 * Tracks live feedback for one receiver session at a time and sends its reports off the caller's
 * thread. configure, disable and shutdown set or drop the current ReceiverEndpoint and reset the
 * per-session counters. Callbacks such as onReceiverStatus, onEvent, tryUpdate and tryUpdateStatus
 * filter and throttle their input under the instance monitor. They then pass the work to enqueue
 * methods, which keep at most one pending recovery event and one pending consumption sample for
 * QueueDrainer tasks. The delivery handlers re-check isCurrentSession around their I/O, and
 * openTransport promotes pendingTransport lazily. After each state change, a LiveFeedbackSnapshot
 * is built and handed to the listener outside the monitor.
 */
package app.cast;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.capability.ResourceConfig;
import app.capability.SessionConfig2;
import app.capability.TuningProfile;
import app.capability.BackpressureEvent;
import app.capability.DecoderStats;
import app.capability.StreamStats;
import app.keyframe.KeyFrameRequestTask;
import app.rtcp.RtcpRequestTypes;
import app.update.LiveControlIdrListener;

/**
 * Sender side of cast-session live-control feedback: status snapshots,
 * receiver recovery events, RTCP / key-frame requests and receiver-consumption
 * reports. Transport work runs on two single-thread executors.
 */
public final class LiveFeedbackController {
    /**
     * Minimum gap between statuses applied by tryUpdateStatus. While lastStatusTime is 0, meaning
     * nothing has been applied, the check is skipped.
     */
    private static final long REPORT_COOLDOWN_MS = 3000L;
    /**
     * Throttle for onReceiverStatus samples. onEvent reuses it as the minimum wait before an
     * unchanged reportable state is sent again.
     */
    private static final long CONSUME_INTERVAL_MS = 1000L;
    /**
     * Quiet window used by isRecovered. Recovery counts as done once this many milliseconds pass
     * with no pressure.
     */
    private static final long PRESSURE_QUIET_MS = 1000L;

    /**
     * Request types passed to sendRtcpRequest and RtcpRequestTypes.nameOf. The first request in a
     * status round uses 1, and the waiting_idr_timeout escalation uses 2.
     */
    private static final int IDR_REQUESTED = 1;
    private static final int IDR_FORCED = 2;

    /**
     * Result codes returned by handleConsume.
     */
    private static final int SUBMIT_SENT = 1;
    private static final int SUBMIT_UNAVAILABLE = 2;
    private static final int SUBMIT_FAILED = 3;

    // stateLock is taken before the instance monitor wherever both are held.
    public final Object stateLock = new Object();
    /**
     * Millisecond source for every throttle in this class and for lastUpdateTime.
     */
    public final StubCastHost clock;
    /**
     * Set by requestKeyFrame when it hands off a KeyFrameRequestTask. This class clears it only
     * when the executor rejects that task.
     */
    public final AtomicBoolean requestInFlight = new AtomicBoolean(false);
    /**
     * Allows only one status snapshot at a time. requestSnapshot sets it, and takeSnapshot clears
     * it in its finally block.
     */
    public final AtomicBoolean requestFlag = new AtomicBoolean(false);
    /**
     * Always 500. It is both the minimum gap between snapshots and the delay of the periodic poll.
     */
    public final long reportIntervalMs;
    public final ScheduledThreadPoolExecutor eventExecutor;
    public final ScheduledThreadPoolExecutor consumeExecutor;

    public PlaybackCallbacks listener;
    public ReceiverEndpoint session;
    /**
     * Candidate transport that openTransport takes over after the listener is attached and the
     * readiness check passes.
     */
    public CastLiveSession pendingTransport;
    /**
     * Active reporter. It is null until openTransport succeeds, and it is cleared by
     * closeTransport.
     */
    public CastLiveSession transport;
    /**
     * Mirrors session.appId, or holds the empty string when there is no session. isCurrentSession
     * compares candidates against both this and session.
     */
    public String sessionId = "";
    /**
     * Handle of the fixed-delay QueueDrainer (kind 2) started by schedulePoll.
     */
    public ScheduledFuture pollFuture;
    /**
     * One-slot mailbox. A newer event overwrites an older one, and each overwrite is counted in
     * droppedTasks.
     */
    public CaptionStyle pendingEvent;
    /**
     * Marks that a drainer was submitted for pendingEvent, so later events only replace the slot.
     */
    public boolean eventQueued;
    /**
     * One-slot mailbox for consumption samples. A replacement or discard is counted in
     * droppedTasks.
     */
    public CaptionStyle pendingConsume;
    public boolean consumeQueued;
    /**
     * Set only by shutdown and never cleared in this class. Once set, it blocks configure,
     * enqueueing and scheduling.
     */
    public boolean shutdown;

    public long statusSeq = 0L;
    public long lastReportTime = 0L;
    /**
     * These four high-water marks are raised by tryUpdate. A profile value above its mark counts
     * as an update.
     */
    public long maxStatusValue = 0L;
    public long maxStatusTwo = 0L;
    public long maxStatusThree = 0L;
    public long maxStatusFour = 0L;
    /**
     * Time of the last status applied by tryUpdateStatus, used for the 3 s cooldown.
     */
    public long lastStatusTime = 0L;
    /**
     * True while a status round is open. applyStatus opens a round; configure, disable and the
     * normal-state reset in tryUpdate close it.
     */
    public boolean hasStatus;
    /**
     * Increases by one per applied status and is embedded in key-frame tokens. configure resets
     * it.
     */
    public long statusCount = 0L;
    public boolean statusUseful;
    public long lastStatusSeq = 0L;
    public long lastStatusBytes = 0L;
    /**
     * These per-round flags limit requestRtcpFeedback to one normal request and one forced
     * request. They are cleared along with the round.
     */
    public boolean idrRequested;
    public boolean idrTimeout;
    public long reportCount = 0L;
    public long ackedCount = 0L;
    public long nackedCount = 0L;
    public long consumeCount = 0L;
    public long drainCount = 0L;
    public long flushCount = 0L;
    public long requestCount = 0L;
    public long lostCount = 0L;
    public long recoveryCount = 0L;
    public long sourceUnreachableCount = 0L;
    public long recoveredCount = 0L;
    /**
     * High-water marks of bufferForRebufferUs, readTimeoutUs and backBufferUs, as seen by onEvent.
     */
    public long maxFrameSeq = 0L;
    public long maxPacketCount = 0L;
    public long maxDelay = 0L;
    /**
     * The last key and label that onEvent reported, used to detect a change.
     */
    public String receiverState = "";
    public String receiverReason = "";
    /**
     * When onEvent last reported, used for the 1 s repeat gate.
     */
    public long lastRecoverTime = 0L;
    public long lastConsumeTime = 0L;
    /**
     * Per-session consumption sequence. It is stamped into each sample and its token.
     */
    public long consumeSeq = 0L;
    public String lastState = "";

    /**
     * Source-status fields. takeSnapshot fills them from the transport, and resetState restores
     * the defaults shown here.
     */
    public String rtcpTag = "";
    public String rtcpDetail = "";
    public long rtcpTransferredBytes = 0L;
    public long rtcpOutstandingRequests = 0L;
    public long rtcpOutstandingDepth = 0L;
    public boolean rtcpReady;
    public long rtcpLag = 0L;
    public long rtcpRtt = 0L;
    public long rtcpJitter = 0L;
    public String rtcpManual = "unavailable";

    /**
     * Label shown in snapshots, such as configured, connected, disabled, an rtcp_* result or a
     * kind followed by _ack or _failed.
     */
    public String feedbackState = "idle";
    public String feedbackDetail = "";
    public long lastUpdateTime = 0L;
    /**
     * droppedTasks counts items replaced, discarded or not delivered. rejectedTasks counts items
     * refused after shutdown or by a rejecting executor.
     */
    public long droppedTasks = 0L;
    public long rejectedTasks = 0L;

    // Keyframe and backpressure state that CastReceiver's stats and backpressure callbacks read
    // and write under this monitor.
    public final StubCastHost timeSource = new StubCastHost(6);
    public ReceiverEndpoint endpoint;
    public long lastClockMs;
    public DecoderStats lastDecoderStats = DecoderStats.EMPTY;
    public long lastRequestMs;
    public long lastRequestAtMs;
    public String lastRequestReason = "";
    public String lastSkipReason = "";
    public boolean awaitingKeyframe;
    public boolean recovering;
    public long recoveryStartMs;
    public long lastPressureMs;
    public boolean queueRecovery;
    public boolean backpressureActive;

    /**
     * Math.max(1, 500) is 500. Both daemon executors start here, so call shutdown or release to
     * stop their threads.
     */
    public LiveFeedbackController() {
        this.clock = new StubCastHost(6);
        this.reportIntervalMs = Math.max(1L, 500L);
        this.eventExecutor = newExecutor("PelviLiaLiveFeedback");
        this.consumeExecutor = newExecutor("PelviLiaReceiverConsumption");
    }

    /**
     * One thread per executor. AbortPolicy makes execute throw RejectedExecutionException after
     * shutdownNow, and each caller catches it and rolls back its flag. The two false policies keep
     * delayed and periodic tasks from running after shutdown.
     */
    private static ScheduledThreadPoolExecutor newExecutor(final String threadName) {
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
                1, new DaemonThreadFactory(0, threadName), new ThreadPoolExecutor.AbortPolicy());
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        return executor;
    }

    /**
     * Asks the listener to send an RTCP request: the first call per status
     * round is a normal request, a later {@code waiting_idr_timeout} call a
     * forced one. Records the outcome in the feedback state.
     */
    public static void requestRtcpFeedback(final LiveFeedbackController controller, final String reason) {
        final PlaybackCallbacks callbacks;
        final int type;
        int result;
        // The request type is chosen under the monitor. The listener is then called without the
        // monitor held, so it can call back into this controller.
        synchronized (controller) {
            callbacks = controller.listener;
            if (callbacks == null) {
                return;
            }
            // The first call in a round sends type 1. A later call sends type 2 only when the
            // reason is waiting_idr_timeout and no forced request was sent yet. Any further call
            // returns quietly until tryUpdate, configure or disable clears both flags.
            if (!controller.idrRequested) {
                controller.idrRequested = true;
                type = IDR_REQUESTED;
            } else {
                if (!"waiting_idr_timeout".equals(reason) || controller.idrTimeout) {
                    return;
                }
                controller.idrTimeout = true;
                type = IDR_FORCED;
            }
            // Preset to 3 (FAILED) so that a RuntimeException thrown by the listener is reported
            // as failed.
            result = 3;
        }
        try {
            result = callbacks.sendRtcpRequest(type);
        } catch (RuntimeException e) {
            // Keeps the "failed" result.
        }
        synchronized (controller) {
            // A listener result of 0 is recorded as 4 (UNAVAILABLE).
            if (result == 0) {
                result = 4;
            }
            final String typeName = RtcpRequestTypes.nameOf(type);
            final String status;
            switch (result) {
                case 1:
                    status = "SCHEDULED";
                    break;
                case 2:
                    status = "THROTTLED";
                    break;
                case 3:
                    status = "FAILED";
                    break;
                case 4:
                    status = "UNAVAILABLE";
                    break;
                default:
                    throw new NullPointerException();
            }
            // For example, result 2 gives "rtcp_" plus the lower-cased type name plus
            // "_throttled". Locale.ROOT keeps the lower-casing independent of the device locale.
            controller.feedbackState = "rtcp_" + typeName.toLowerCase(Locale.ROOT) + "_"
                    + status.toLowerCase(Locale.ROOT);
            controller.lastUpdateTime = controller.clock.nowMillis();
        }
    }

    public synchronized void setListener(final PlaybackCallbacks callbacks) {
        listener = callbacks;
    }

    /**
     * Does nothing after shutdown. A null or invalid endpoint disables feedback instead.
     */
    public synchronized void configure(final ReceiverEndpoint sessionParam) {
        if (shutdown) {
            return;
        }
        if (sessionParam == null || !sessionParam.isValid()) {
            disable();
            return;
        }
        final String appId = sessionParam.appId;
        // Same appId: only the endpoint object is replaced and the poll is kept running. Counters
        // and the open round are kept.
        if (appId.equals(sessionId)) {
            session = sessionParam;
            schedulePoll();
            return;
        }
        // A new appId first cancels the poll, drops the transport and discards any queued sample,
        // so no work runs across the switch. reportCount, the recovery counters, droppedTasks and
        // rejectedTasks are not reset and keep accumulating.
        cancelScheduled();
        closeTransport();
        clearConsume();
        session = sessionParam;
        sessionId = appId;
        statusSeq = 0L;
        lastReportTime = 0L;
        maxStatusValue = 0L;
        maxStatusTwo = 0L;
        maxStatusThree = 0L;
        maxStatusFour = 0L;
        lastStatusTime = 0L;
        hasStatus = false;
        statusCount = 0L;
        statusUseful = false;
        lastStatusSeq = 0L;
        lastStatusBytes = 0L;
        idrRequested = false;
        idrTimeout = false;
        consumeCount = 0L;
        drainCount = 0L;
        flushCount = 0L;
        maxFrameSeq = 0L;
        maxPacketCount = 0L;
        maxDelay = 0L;
        receiverState = "";
        receiverReason = "";
        lastRecoverTime = 0L;
        lastConsumeTime = 0L;
        consumeSeq = 0L;
        resetState();
        feedbackState = "configured";
        lastUpdateTime = clock.nowMillis();
        schedulePoll();
        // Called while the monitor is held, which is allowed because Java monitors are reentrant.
        requestSnapshot();
    }

    /**
     * Starts a non-blocking status snapshot. No-op if one is already in
     * flight, the last one is too recent, or the session is not ready.
     */
    public void requestSnapshot() {
        final ReceiverEndpoint current;
        synchronized (this) {
            current = session;
            if (current == null || !current.isValid()) {
                return;
            }
            final long now = clock.nowMillis();
            // With reportIntervalMs at 500, lastReportTime at 1000 and now at 1300, the gap is
            // 300, so the call returns. A lastReportTime of 0 means no snapshot has run yet.
            if (lastReportTime > 0L && (now - lastReportTime) < reportIntervalMs) {
                return;
            }
            // The flag is claimed only after the interval check, so a throttled call never holds
            // it.
            if (!requestFlag.compareAndSet(false, true)) {
                return;
            }
            lastReportTime = now;
            requestCount++;
        }
        try {
            // Submitted outside the monitor. On rejection, releasing the flag keeps future
            // snapshots possible, but requestCount stays incremented.
            eventExecutor.execute(new TaskRunner(this, current, 0));
        } catch (RejectedExecutionException e) {
            requestFlag.set(false);
        }
    }

    /**
     * The status snapshot that requestSnapshot starts (TaskRunner kind 0, on the event executor):
     * the live session's last source health (state, reason, generation, fresh-capture age and
     * capture restarts, as statusJson reports them) is taken into the snapshot, and the listener
     * gets it. A session replaced meanwhile takes nothing. The snapshot flag is released either way.
     */
    public void takeSnapshot(final ReceiverEndpoint expected) {
        try {
            final CastLiveSession live;
            synchronized (this) {
                // Compares by reference, so even an endpoint with the same appId passed to
                // configure later makes this snapshot stale.
                if (shutdown || session != expected) {
                    return;
                }
                live = transport;
            }
            // Runs without the monitor held. UNKNOWN is used when no transport is connected yet.
            final ProbeResult status = live == null ? ProbeResult.UNKNOWN : live.currentSourceStatus();
            synchronized (this) {
                // Checked again because configure or disable may have run during the status call.
                if (session != expected) {
                    return;
                }
                rtcpTag = status.deviceName;
                rtcpDetail = status.location;
                rtcpTransferredBytes = status.durationMs;
                rtcpOutstandingRequests = status.positionMs;
                rtcpOutstandingDepth = status.totalBytes;
                lastUpdateTime = clock.nowMillis();
            }
            // Runs outside the monitor, and before the finally block releases requestFlag.
            notifyListener();
        } finally {
            requestFlag.set(false);
        }
    }

    /** Queues one key-frame request unless another is still in flight. */
    public void requestKeyFrame(final ReceiverEndpoint target, final SessionConfig2 config,
                                final TuningProfile state, final String reason) {
        // Only one key-frame request can be in flight. A losing caller only sets feedbackState.
        if (!requestInFlight.compareAndSet(false, true)) {
            synchronized (this) {
                feedbackState = "request_in_flight";
                return;
            }
        }
        final String token;
        synchronized (this) {
            // Example: sessionId "a", statusCount 2 and clock 5000 give "kfr-a-2-5000".
            token = "kfr-" + sessionId + "-" + statusCount + "-" + clock.nowMillis();
        }
        try {
            eventExecutor.execute(new KeyFrameRequestTask(this, target, token, reason, config, state));
        } catch (RejectedExecutionException e) {
            // The task never ran, so the flag is cleared here to let the next request through.
            requestInFlight.set(false);
        }
    }

    /**
     * Handles a receiver runtime status: turns it into a consumption sample
     * and queues it, at most once per second.
     */
    public void onReceiverStatus(final ResourceConfig sample) {
        // Normalization uses no shared state, so it runs before the lock. Unavailable statuses are
        // dropped without using up the 1 s slot.
        final long nowMs = clock.nowMillis();
        final ResourceConfig status = sample == null ? ResourceConfig.DEFAULT : sample;
        final ReceiverStatus normalized = normalizeReceiverStatus(status, nowMs);
        if (!normalized.available) {
            return;
        }
        final ReceiverStatus stamped;
        final ReceiverEndpoint currentSession;
        final String token;
        synchronized (this) {
            final ReceiverEndpoint current = session;
            if (current == null || !current.isValid()) {
                return;
            }
            final long now = clock.nowMillis();
            // Example: lastConsumeTime 2000 and now 2600 give 600, under 1000, so the sample is
            // dropped. With lastConsumeTime at 0, any clock reading of 1000 or more passes.
            if (now - lastConsumeTime < CONSUME_INTERVAL_MS) {
                return;
            }
            lastConsumeTime = now;
            consumeSeq++;
            // Copies the normalized sample and only replaces its placeholder sequence of 0 with
            // consumeSeq.
            stamped = new ReceiverStatus(
                    normalized.available,
                    normalized.stageName,
                    normalized.readToPresentMs,
                    normalized.boundarySource,
                    normalized.sampleCount,
                    consumeSeq,
                    normalized.sampledAtMs,
                    normalized.frameCount,
                    normalized.packetCount,
                    normalized.nackCount,
                    normalized.presentedFrameSeq,
                    normalized.displayedFrameSeq);
            currentSession = session;
            // Example: now 5000 and consumeSeq 3 give "consume-5000-3".
            token = "consume-" + now + "-" + consumeSeq;
        }
        enqueueConsume(currentSession, token, stamped);
    }

    /**
     * Normalizes one receiver runtime status into the consumption sample
     * shape. Display-side sequence numbers are only reported for
     * rendered-frame events.
     */
    private static ReceiverStatus normalizeReceiverStatus(
            final ResourceConfig value,
            final long nowMs) {
        final String state = value.state;
        // A status counts only with a positive sessionToken and a state of RUNNING or RECOVERING.
        final boolean active = value.sessionToken > 0L
                && ("RUNNING".equals(state) || "RECOVERING".equals(state));
        if (!active) {
            return ReceiverStatus.UNAVAILABLE;
        }
        final long codecPressure = maxValue(value.codecInput, value.codecQueue,
                value.codecOutput);
        // Applies only when renderedAt is greater than seq and seq is greater than 0. Example:
        // renderedAt 2_500_000, seq 1_000_000 and latencyOffset 100_000 give 1_400_000 / 1_000 =
        // 1400. Negative results become 0.
        final long displayDelay = value.renderedAt > value.seq && value.seq > 0L
                ? Math.max(0L, (value.renderedAt - value.seq - value.latencyOffset)
                        / 1_000L)
                : 0L;
        // The largest of codec pressure, surfaceA, surfaceB and display delay.
        final long readToPresentMs = maxValue(maxValue(codecPressure, value.surfaceA),
                maxValue(value.surfaceB, displayDelay));
        final String stageName;
        // Branches are tried in order. Codec 350, surfaceA 200 and surfaceB 300 give codec input.
        // Codec 100, surfaceA 150 and surfaceB 400 give surface, because 400 > 250. surfaceA 350
        // alone gives decoder output. If every value is under 300, the stage is healthy.
        if (codecPressure >= 300L
                && codecPressure >= value.surfaceA
                && codecPressure >= value.surfaceB) {
            stageName = "receiver_codec_input";
        } else if (value.surfaceB >= 300L
                && value.surfaceB > value.surfaceA + 100L) {
            stageName = "receiver_surface";
        } else if (value.surfaceA >= 300L || displayDelay >= 300L) {
            stageName = "receiver_decoder_output";
        } else {
            stageName = "receiver_healthy";
        }
        final boolean presented = "media_codec_frame_rendered".equals(value.eventName);
        final long presentedFrameSeq = presented ? value.presentedSeq : -1L;
        // Negative counters make the whole sample unavailable, as does a rendered-frame event
        // without a presented sequence.
        if (value.frameCount < 0L || value.packetCount < 0L
                || value.nackCount < 0L
                || (presented && presentedFrameSeq < 0L)) {
            return ReceiverStatus.UNAVAILABLE;
        }
        final String boundarySource = presented ? "presented" : "submitted_only";
        // The sequence is left at 0 for onReceiverStatus to stamp. The last argument is renderedAt
        // only for rendered-frame events where renderedAt is at least frameCount; otherwise it is
        // -1.
        return new ReceiverStatus(
                true,
                stageName,
                readToPresentMs,
                boundarySource,
                value.sampleCount,
                0L,
                nowMs,
                value.frameCount,
                value.packetCount,
                value.nackCount,
                presentedFrameSeq,
                presented && value.renderedAt >= value.frameCount
                        ? value.renderedAt
                        : -1L);
    }

    private static long maxValue(final long first, final long second, final long third) {
        final long candidate = maxValue(first, second);
        return maxValue(candidate, third);
    }

    private static long maxValue(final long first, final long second) {
        return first > second ? first : second;
    }

    /**
     * Reports a receiver recovery-state change. Transport calls run on the
     * feedback executor.
     */
    public void onEvent(final TuningProfile rstate) {
        // A null profile is treated as NORMAL, and an empty name as "normal".
        final TuningProfile state = rstate == null ? TuningProfile.NORMAL : rstate;
        final String nextKey = state.name;
        final String reason = state.label;
        final String key = nextKey.length() == 0 ? "normal" : nextKey;
        final String warning = reason;
        final ReceiverEndpoint currentSession;
        final String kind;
        final String token;
        synchronized (this) {
            final ReceiverEndpoint current = session;
            if (current == null || !current.isValid()) {
                return;
            }
            final boolean changed = !key.equals(receiverState) || !warning.equals(receiverReason);
            final long now = clock.nowMillis();
            // && binds tighter than ||, so this is true for any key other than "normal", or
            // whenever the profile is enabled.
            final boolean recovering = key.length() != 0 && !"normal".equals(key) || state.enabled;
            // Re-sends an unchanged reportable state only after at least 1000 ms since the last
            // report.
            final boolean cooldown = shouldReport(key, state) && !changed && (now - lastRecoverTime) >= CONSUME_INTERVAL_MS;
            // True when either value rises above its high-water mark, whatever the key.
            final boolean rebuffering = state.bufferForRebufferUs > maxFrameSeq || state.readTimeoutUs > maxPacketCount;
            final boolean sourceUnavailable = "source_unreachable".equals(key)
                    && (changed || state.backBufferUs > maxDelay);
            // Reports a return to normal only when some state was reported before.
            final boolean recoveringBackBuffer = "normal".equals(key)
                    && changed
                    && receiverState.length() > 0;
            // Sends when recovering and either changed or past the cooldown, or on any of the
            // other three triggers. Example: an unchanged warn_backlog 400 ms after the last
            // report, with no new highs, returns here.
            if ((!recovering || (!changed && !cooldown))
                    && !rebuffering
                    && !sourceUnavailable
                    && !recoveringBackBuffer) {
                return;
            }
            currentSession = session;
            final String normalizedKey = key;
            // Kind is chosen by precedence: source_unreachable first, then recovered, which
            // includes any rebuffering high, then recovery_state.
            if ("source_unreachable".equals(normalizedKey) || sourceUnavailable) {
                kind = "source_unreachable";
                sourceUnreachableCount++;
            } else if ("recovered".equals(normalizedKey) || rebuffering) {
                kind = "recovered";
                recoveredCount++;
            } else {
                kind = "recovery_state";
                recoveryCount++;
            }
            receiverState = key;
            receiverReason = warning;
            lastRecoverTime = now;
            maxFrameSeq = maxValue(maxFrameSeq, state.bufferForRebufferUs);
            maxPacketCount = maxValue(maxPacketCount, state.readTimeoutUs);
            maxDelay = maxValue(maxDelay, state.backBufferUs);
            lastState = key;
            lastUpdateTime = clock.nowMillis();
            // The suffix is the sum of the three kind counters, which grows by one per accepted
            // event.
            token = "rstate-" + clock.nowMillis() + "-"
                    + (recoveryCount + sourceUnreachableCount + recoveredCount);
        }
        // Both calls run outside the monitor. The listener sees the updated state before the event
        // is queued.
        notifyListener();
        enqueueEvent(currentSession, state, kind, token, key, warning);
    }

    /**
     * True only for keys other than recovered, source_unreachable and normal, and only when the
     * profile is enabled or the key is one of the five listed names. An empty key counts when the
     * profile is enabled.
     */
    public static boolean shouldReport(final String key, final TuningProfile rstate) {
        return !"recovered".equals(key)
                && !"source_unreachable".equals(key)
                && !"normal".equals(key)
                && (rstate.enabled
                        || "warn_backlog".equals(key)
                        || "rebuild_required".equals(key)
                        || "rebuild_session".equals(key)
                        || "drop_until_idr".equals(key)
                        || "wait_idr_timeout".equals(key));
    }

    /**
     * Applies a buffer profile update. Returns true when it marks a new
     * status round; a normal state with nothing pending clears the previous
     * round first.
     */
    public boolean tryUpdate(final SessionConfig2 config, final TuningProfile bufferState) {
        final TuningProfile state = bufferState == null ? TuningProfile.NORMAL : bufferState;
        final boolean recovered;
        synchronized (this) {
            final ReceiverEndpoint current = session;
            if (current == null || !current.isValid()) {
                return false;
            }
            // These four flags are computed against the high-water marks before the marks are
            // raised below.
            final boolean sourceUpdated = state.maxBufferUs > maxStatusValue;
            final boolean backBufferUpdated = state.liveOffsetUs > maxStatusTwo;
            final boolean decoderUpdated = state.bufferForPlaybackUs > maxStatusThree;
            final boolean frameCountUpdated = state.targetBufferUs > maxStatusFour;
            // config is dereferenced here, so it must not be null.
            final boolean backpressured = config.queuedCount > 0;
            final boolean rebufferPossible = state.minBufferUs >= 800L;
            final String key = state.name;
            // When nothing is pending and the state is normal, recovered or empty, the previous
            // round is closed and both IDR flags are cleared.
            if (!state.enabled && !backpressured && !rebufferPossible
                    && shouldSkip(ResourceConfig.DEFAULT)
                    && ("normal".equals(key) || "recovered".equals(key) || key.length() == 0)) {
                hasStatus = false;
                statusUseful = false;
                lastStatusSeq = 0L;
                lastStatusBytes = 0L;
                idrRequested = false;
                idrTimeout = false;
            }
            // The marks are raised even when this call returns false.
            maxStatusValue = maxValue(maxStatusValue, state.maxBufferUs);
            maxStatusTwo = maxValue(maxStatusTwo, state.liveOffsetUs);
            maxStatusThree = maxValue(maxStatusThree, state.bufferForPlaybackUs);
            maxStatusFour = maxValue(maxStatusFour, state.targetBufferUs);
            if (!sourceUpdated && !backBufferUpdated && !decoderUpdated && !frameCountUpdated
                    && !state.enabled && !backpressured && !rebufferPossible) {
                return false;
            }
            // While a round is open, only a liveOffsetUs rise opens another one.
            if (hasStatus && !backBufferUpdated) {
                return false;
            }
            applyStatus(ResourceConfig.DEFAULT);
            recovered = true;
        }
        return recovered;
    }

    /**
     * Applies a forced or updated receiver status unless a status round is
     * already open or the last one was applied less than three seconds ago.
     */
    public boolean tryUpdateStatus(final ResourceConfig config) {
        final ResourceConfig status = config == null ? ResourceConfig.DEFAULT : config;
        // Only forced or updated statuses can open a round.
        if (!status.forced && !status.updated) {
            return false;
        }
        synchronized (this) {
            final long now = clock.nowMillis();
            // Example: lastStatusTime 10_000 and now 12_000 give 2000, under 3000, so the status
            // is refused.
            final boolean recentlyApplied = lastStatusTime > 0L
                    && (now - lastStatusTime) < REPORT_COOLDOWN_MS;
            final ReceiverEndpoint current = session;
            if (current == null || !current.isValid() || hasStatus || recentlyApplied) {
                return false;
            }
            applyStatus(status);
            lastStatusTime = now;
            return true;
        }
    }

    /** Opens a status round from the given receiver status. */
    public void applyStatus(final ResourceConfig status) {
        // The caller must hold the instance monitor, as every caller in this class does.
        hasStatus = true;
        statusCount++;
        statusUseful = status.measured
                && (status.forced || status.updated || status.errorCount > 0L || status.stallCount > 0L);
        lastStatusSeq = status.seq;
        lastStatusBytes = status.receivedBytes;
    }

    /**
     * Returns false only while a useful status round is open and the given
     * status has not moved past it.
     */
    public boolean shouldSkip(final ResourceConfig status) {
        // Example: with lastStatusBytes 1000 and lastStatusSeq 5, bytes 1200 with seq 6 returns
        // true, but bytes 1200 with seq 5 returns false, because both must move forward.
        if (hasStatus && statusUseful) {
            return status.receivedBytes > lastStatusBytes && status.seq > lastStatusSeq;
        }
        return true;
    }

    /** Drops the session, the transport and any queued consumption sample. */
    public synchronized void disable() {
        cancelScheduled();
        closeTransport();
        clearConsume();
        session = null;
        sessionId = "";
        hasStatus = false;
        statusUseful = false;
        lastStatusSeq = 0L;
        lastStatusBytes = 0L;
        idrRequested = false;
        idrTimeout = false;
        resetState();
        feedbackState = "disabled";
        lastUpdateTime = clock.nowMillis();
    }

    public void shutdown() {
        synchronized (this) {
            // Set first so that enqueue calls made after the monitor is released are rejected.
            shutdown = true;
            cancelScheduled();
            closeTransport();
            session = null;
            sessionId = "";
            if (pendingEvent != null) {
                droppedTasks++;
                pendingEvent = null;
            }
            clearConsume();
            eventQueued = false;
        }
        // Runs outside the monitor. It interrupts running tasks and drops queued ones, and the
        // executors cannot be restarted.
        eventExecutor.shutdownNow();
        consumeExecutor.shutdownNow();
    }

    /**
     * Every caller shown holds the monitor. cancel(false) lets a running poll finish. purge
     * removes the cancelled task, so queue sizes in snapshots stay accurate.
     */
    public void cancelScheduled() {
        final ScheduledFuture existing = pollFuture;
        if (existing != null) {
            existing.cancel(false);
            pollFuture = null;
            eventExecutor.purge();
        }
    }

    /** Forgets the current reporter transport. */
    public synchronized void closeTransport() {
        // Only the reference is cleared; the CastLiveSession receives no call here.
        final CastLiveSession current = transport;
        if (current != null) {
            transport = null;
        }
    }

    /** Caller holds the instance monitor; discards a queued, not-yet-running consumption sample. */
    public void clearConsume() {
        if (pendingConsume != null) {
            droppedTasks++;
            pendingConsume = null;
        }
        // Clearing the flag lets scheduleConsume submit a new drainer, even if an earlier one is
        // still queued.
        consumeQueued = false;
    }

    /** Queues a recovery event; the freshest event replaces a queued one. */
    public void enqueueEvent(final ReceiverEndpoint session, final TuningProfile state,
                             final String kind, final String token, final String stateKey,
                             final String reason) {
        // minBufferUs travels with the event in the CaptionStyle.
        final long lag = state.minBufferUs;
        final boolean schedule;
        synchronized (this) {
            if (shutdown) {
                rejectedTasks++;
                return;
            }
            if (pendingEvent != null) {
                droppedTasks++;
            }
            pendingEvent = new CaptionStyle(session, state, kind, token, stateKey,
                    reason, lag, null);
            // Only the first enqueue since the last drain submits a drainer. Later calls only
            // refresh the slot.
            schedule = !eventQueued;
            eventQueued = true;
        }
        if (!schedule) {
            return;
        }
        try {
            // Submitted outside the monitor. On rejection, the event is discarded and counted as
            // rejected.
            eventExecutor.execute(new QueueDrainer(this, 0));
        } catch (RejectedExecutionException e) {
            synchronized (this) {
                eventQueued = false;
                if (pendingEvent != null) {
                    pendingEvent = null;
                }
                rejectedTasks++;
            }
        }
    }

    /** Queues a consumption sample; the freshest sample replaces a queued one. */
    public void enqueueConsume(final ReceiverEndpoint session, final String token,
                               final ReceiverStatus status) {
        synchronized (this) {
            if (shutdown) {
                rejectedTasks++;
                return;
            }
            if (pendingConsume != null) {
                droppedTasks++;
            }
            // CaptionStyle serves as a generic envelope. fontStyle holds the session, font holds
            // the profile, id the kind, text the token, scrollMode the state key, foregroundColor
            // the reason and timing the sample, as the handlers read them back.
            pendingConsume = new CaptionStyle(session, TuningProfile.NORMAL,
                    "receiver_consumption", token, "normal",
                    status.stageName, status.readToPresentMs, status);
        }
        scheduleConsume();
    }

    /**
     * Submits a drainer only when a sample is waiting, none is queued and shutdown has not run.
     * openTransport calls it again after connecting.
     */
    public void scheduleConsume() {
        synchronized (this) {
            if (shutdown || pendingConsume == null || consumeQueued) {
                return;
            }
            consumeQueued = true;
        }
        try {
            consumeExecutor.execute(new QueueDrainer(this, 1));
        } catch (RejectedExecutionException e) {
            synchronized (this) {
                consumeQueued = false;
                // The sample is discarded and counted as rejected, not dropped.
                pendingConsume = null;
                rejectedTasks++;
            }
        }
    }

    /** Sends one receiver-consumption report; stale generations are discarded pre-I/O. */
    public int handleConsume(final CaptionStyle event) {
        boolean sent = false;
        try {
            final CastLiveSession activeTransport;
            synchronized (this) {
                // A sample from a replaced session is counted as dropped and reported as
                // SUBMIT_FAILED.
                if (!isCurrentSession((ReceiverEndpoint) event.fontStyle)) {
                    droppedTasks++;
                    return SUBMIT_FAILED;
                }
                activeTransport = transport;
            }
            // Does not open a transport itself. Only openTransport, reached through handleControl,
            // connects one.
            if (activeTransport == null) {
                return SUBMIT_UNAVAILABLE;
            }
            sent = activeTransport.reportConsumption(event.text, (ReceiverStatus) event.timing);
        } catch (IOException e) {
            // Counted as dropped below.
        }
        // A false send result or an IOException is counted in droppedTasks. The method still
        // returns SUBMIT_SENT once a transport was used.
        if (!sent) {
            synchronized (this) {
                droppedTasks++;
            }
        }
        return SUBMIT_SENT;
    }

    /** Sends one recovery event and records the delivery result. */
    public void handleControl(final CaptionStyle event) {
        boolean sent;
        try {
            // Throws IOException when the session is stale, no candidate is set or the handshake
            // fails.
            final CastLiveSession activeTransport = openTransport((ReceiverEndpoint) event.fontStyle);
            if ("source_unreachable".equals(event.id)) {
                sent = activeTransport.reportRecoveryState(event.text, "source_unreachable",
                        event.foregroundColor, (TuningProfile) event.font);
            } else if ("recovered".equals(event.id)) {
                sent = activeTransport.reportRecoveryState(event.text, "recovered",
                        event.foregroundColor, (TuningProfile) event.font);
            } else {
                // For recovery_state, the profile's own key is sent instead of the kind.
                sent = activeTransport.reportRecoveryState(event.text, event.scrollMode,
                        event.foregroundColor, (TuningProfile) event.font);
            }
        } catch (IOException e) {
            // The transport is dropped only for the current session, so the next event starts a
            // new handshake.
            synchronized (this) {
                if (isCurrentSession((ReceiverEndpoint) event.fontStyle)) {
                    closeTransport();
                }
                sent = false;
            }
        }
        synchronized (this) {
            if (!isCurrentSession((ReceiverEndpoint) event.fontStyle)) {
                return;
            }
            // Example: kind "recovered" delivered becomes "recovered_ack". A failed delivery
            // becomes "recovered_failed".
            feedbackState = sent ? event.id + "_ack" : event.id + "_failed";
            lastUpdateTime = clock.nowMillis();
        }
        notifyListener();
    }

    /**
     * Returns the live reporter, taking over and hello-handshaking the
     * pending transport when needed.
     */
    public CastLiveSession openTransport(final ReceiverEndpoint session) throws IOException {
        // The whole handshake runs under stateLock, so only one handshake runs at a time.
        // stateLock is taken before the instance monitor, as the ordering rule requires.
        synchronized (stateLock) {
            synchronized (this) {
                if (!isCurrentSession(session)) {
                    throw new IOException("stale live control request");
                }
                // Reuses the connected transport when the session's appId still matches.
                if (transport != null && session.appId.equals(sessionId)) {
                    return transport;
                }
                closeTransport();
            }

            final CastLiveSession candidate;
            synchronized (this) {
                // The candidate is read under the monitor. The listener is attached and readiness
                // checked with only stateLock held.
                candidate = pendingTransport;
            }
            if (candidate == null) {
                throw new IOException("cast-session live transport is unavailable");
            }
            candidate.setIdrListener(new LiveControlIdrListener(this, session));
            if (!candidate.isTransportReady()) {
                throw new IOException("live control hello rejected");
            }
            final CastLiveSession activeTransport;
            synchronized (this) {
                // Checked again because the session may have changed during the unlocked
                // handshake.
                if (!isCurrentSession(session)) {
                    throw new IOException("stale live control request");
                }
                closeTransport();
                transport = candidate;
                feedbackState = "connected";
                lastUpdateTime = clock.nowMillis();
                activeTransport = transport;
            }
            // Runs outside the monitor, so a sample that waited for a transport gets a drainer.
            scheduleConsume();
            return activeTransport;
        }
    }

    /**
     * Matches by appId against both sessionId and session, not by reference as takeSnapshot does.
     * Every caller shown holds the monitor.
     */
    public boolean isCurrentSession(final ReceiverEndpoint candidate) {
        return candidate != null && session != null
                && candidate.appId.equals(sessionId)
                && candidate.appId.equals(session.appId);
    }

    public void notifyListener() {
        final PlaybackCallbacks callback;
        final LiveFeedbackSnapshot snapshot;
        synchronized (this) {
            callback = listener;
            if (callback == null) {
                return;
            }
            // The snapshot is built under the monitor. The callback runs after it is released.
            snapshot = buildSnapshot();
        }
        callback.onStatusUpdate(snapshot);
    }

    public LiveFeedbackSnapshot buildSnapshot() {
        // The sum also includes rtcpTransferredBytes and rtcpOutstandingDepth. Example:
        // reportCount 2, recoveryCount 3 and rtcpTransferredBytes 10, with all others at 0, give
        // 15.
        final long totalCount = reportCount + ackedCount + nackedCount + recoveryCount
                + sourceUnreachableCount + recoveredCount + consumeCount
                + rtcpTransferredBytes + rtcpOutstandingDepth;
        // Between runs, the periodic poll waits in the event queue, so it adds 1 here while
        // scheduled.
        final int eventQueueSize = eventExecutor.getQueue().size();
        final int pendingTasks = consumeExecutor.getQueue().size() + eventQueueSize;
        return new LiveFeedbackSnapshot(
                feedbackState,
                feedbackDetail,
                lastState,
                reportCount,
                ackedCount,
                nackedCount,
                requestCount,
                lostCount,
                recoveryCount,
                sourceUnreachableCount,
                recoveredCount,
                consumeCount,
                drainCount,
                flushCount,
                totalCount,
                lastUpdateTime,
                rtcpTag,
                rtcpDetail,
                rtcpTransferredBytes,
                rtcpOutstandingRequests,
                rtcpOutstandingDepth,
                rtcpReady,
                rtcpLag,
                rtcpRtt,
                rtcpJitter,
                rtcpManual,
                pendingTasks,
                droppedTasks,
                rejectedTasks);
    }

    /**
     * Restores the same source-status defaults as LiveFeedbackSnapshot.IDLE. configure and disable
     * call it under the monitor.
     */
    public void resetState() {
        rtcpTag = "";
        rtcpDetail = "";
        rtcpTransferredBytes = 0L;
        rtcpOutstandingRequests = 0L;
        rtcpOutstandingDepth = 0L;
        rtcpReady = false;
        rtcpLag = 0L;
        rtcpRtt = 0L;
        rtcpJitter = 0L;
        rtcpManual = "unavailable";
    }

    /**
     * The caller holds the monitor. Does nothing while a live poll exists. Otherwise the first run
     * comes after 500 ms, and each next run 500 ms after the previous one ends.
     */
    public void schedulePoll() {
        if (shutdown || session == null || !session.isValid()) {
            return;
        }
        final ScheduledFuture existing = pollFuture;
        if (existing != null && !existing.isCancelled() && !existing.isDone()) {
            return;
        }
        pollFuture = eventExecutor.scheduleWithFixedDelay(
                new QueueDrainer(this, 2),
                reportIntervalMs,
                reportIntervalMs,
                TimeUnit.MILLISECONDS);
    }
    public synchronized void setEndpoint(final ReceiverEndpoint target) {
        endpoint = target;
    }

    public synchronized void refreshClock() {
        lastClockMs = timeSource.nowMs();
    }

    public synchronized void recordStats(final DecoderStats decoder) {
        lastDecoderStats = decoder == null ? DecoderStats.EMPTY : decoder;
    }

    /**
     * A decoder waiting for an IDR or giving its own reason always needs a keyframe. Sequence gaps
     * and a backlog of 800 ms or more count only while no keyframe is pending.
     */
    public boolean needsKeyframe(final StreamStats stats, final DecoderStats decoder) {
        if (stats == null) {
            return false;
        }
        // Checked before pendingKeyframes. A wait_idr status or a non-empty reason returns true
        // even while keyframes are pending.
        if (decoder != null && (decoder.status.startsWith("wait_idr") || decoder.reason.length() > 0)) {
            return true;
        }
        if (decoder != null && decoder.pendingKeyframes > 0L) {
            return false;
        }
        // Example: pendingKeyframes 0 with backlogMs 900 returns true. A null decoder with no
        // sequence gaps returns false.
        return stats.sequenceGaps > 0L || (decoder != null && decoder.backlogMs >= 800L);
    }

    public synchronized void onKeyframeRequested() {
        awaitingKeyframe = true;
    }

    public void requestKeyframe(final ReceiverEndpoint target, final StreamStats stats, final DecoderStats decoder,
                                final String reason) {
        // Delegates with a null config and a null profile.
        requestKeyFrame(target, null, null, reason);
    }

    /** A pressure signal starts a recovery (once) and stamps the time of the last pressure. */
    public synchronized void recordPressure(final BackpressureEvent event) {
        if (event == null || (!event.codecBackpressure && !event.bridgeQueueRecovery)) {
            return;
        }
        final long now = timeSource.nowMs();
        lastPressureMs = now;
        backpressureActive = true;
        // Sticky: once a pressure event has signalled bridgeQueueRecovery, this stays true.
        queueRecovery = queueRecovery || event.bridgeQueueRecovery;
        // recoveryStartMs marks only the first pressure of a recovery. Later events only move
        // lastPressureMs.
        if (!recovering) {
            recovering = true;
            recoveryStartMs = now;
        }
    }

    public synchronized boolean shouldRecover(final BackpressureEvent event) {
        // The same test recordPressure uses, without changing any state.
        return event != null && (event.codecBackpressure || event.bridgeQueueRecovery);
    }

    /** Recovered once no pressure has been seen for PRESSURE_QUIET_MS. */
    public synchronized boolean isRecovered(final BackpressureEvent event) {
        // The event argument is not consulted. Example: lastPressureMs 5000 gives false at 5900
        // and true at 6000. Returns false before any pressure. Does not clear recovering.
        return recovering && timeSource.nowMs() - lastPressureMs >= PRESSURE_QUIET_MS;
    }

    public void release() {
        // The same as shutdown. The controller cannot be reused afterwards.
        shutdown();
    }
}
