package app.cache.net;

import app.cast.CastLiveSession;
import app.cast.ProbeResult;
import app.cast.EventSink2;
import app.cast.Finder;
import app.cast.LookupResult;
import app.cast.PlaybackStats;
import app.cast.ReceiverEndpoint;
import app.cast.SessionControlChannel;
import app.cast.StubCastHost;
import app.cast.TransportChannel;
import app.task2.DeferredAction;
import app.task2.DispatchTask;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Controller side of a receiver control session: tracks the current invite and session
 * state, (re)connects the control transport, sends heartbeats and state reports, and
 * retries terminal reports with a fixed backoff. Timers are fenced by generation
 * counters so that stale tasks do nothing.
 */
public final class SessionController implements EventSink2, Finder, AutoCloseable {
    /** Backoff for resending a terminal report. */
    public static final long[] RETRY_BACKOFF_MS = {200L, 400L, 800L};

    public volatile SessionObserver observer;

    /** Current invite; {@code null} when there is no session. Protected by {@link #lock}. */
    public ReceiverEndpoint invite;
    /** Latest applied session state. Protected by {@link #lock}. */
    public CastStatus sessionState;
    /** State waiting for its delayed check before it is applied. Protected by {@link #lock}. */
    public CastStatus pendingState;
    /** Last built status report. Protected by {@link #lock}. */
    public PlaybackStats lastReport;
    /** Connected control transport, or {@code null}. Protected by {@link #lock}. */
    public SessionControlChannel transport;
    public long lastActivity;
    /** Time in milliseconds of the last invite or applied state. */
    public long lastUpdateMillis;
    public boolean live;
    public volatile boolean reconnectScheduled;
    public volatile boolean heartbeatScheduled;
    /** True after {@link #close()}. */
    public boolean closed;
    /** Session generation; pending state checks of an older generation do nothing. */
    public long generation;
    public long counterBaseline;
    public long savedCounter;
    public boolean retrying;
    /** Number of terminal report retries in the current cycle. */
    public int retryCount;
    public volatile boolean retryScheduled;
    /** Retry generation; retry timers of an older generation do nothing. */
    public long sessionCounter;
    public ScheduledFuture reconnectFuture;
    public ScheduledFuture heartbeatFuture;
    public ScheduledFuture retryFuture;
    public volatile ScheduledFuture stateFuture;
    /** True while a state send task is queued on the scheduler. */
    public volatile boolean sendingState;
    /**
     * Bumped on each schedule and cancel. A SessionTimerTask carrying another value returns
     * without acting.
     */
    public long reconnectGeneration;
    public long heartbeatGeneration;
    /** Counts cancelled timers and coalesced state sends. */
    public volatile long cancelCount;
    /** Counts tasks rejected by the scheduler or skipped after close. */
    public volatile long rejectCount;
    public volatile long connectAttempts;
    /** Executor for replacement payloads of retired sessions; created lazily. */
    public ThreadPoolExecutor eventExecutor;
    /** Counts payloads rejected by {@link #eventExecutor}. */
    public volatile long dropCount;
    public final Object lock;
    public final CastStateMapper sink;
    public final CastLiveSession transportRegistry;
    /** Next status report sequence number. Protected by {@link #lock}. */
    public long nextSeq;
    /** Status publish side (ReceiverRuntime.publishSnapshot), all protected by {@link #lock}: the
     * newest session generation seen, whether a session newer than armGeneration appeared since the
     * current invite, whether a stopping phase was seen, and the count of statuses published. */
    public long latestGeneration;
    public boolean armed;
    public long armGeneration;
    public boolean stoppingSeen;
    public long sequence;
    /** Display state, readable without the lock. */
    public volatile String status;
    public volatile String substatus;
    public volatile String reason;
    public final StubCastHost platform;
    /** Shared timer for reconnect, heartbeat, retry and state checks; single-threaded. */
    public volatile ScheduledExecutorService scheduler;
    public final CastStateMapper clock;
    public final String sessionId;

    public SessionController() {
        StubCastHost platform = StubCastHost.ENABLED;
        ScheduledExecutorService exec = newScheduler();
        CastStateMapper clock = new CastStateMapper();
        String id = UUID.randomUUID().toString();
        this.lock = new Object();
        this.sink = new CastStateMapper();
        this.transportRegistry = new CastLiveSession();
        // Sequence numbers start at 1. dispatch resets them to 1 for a different app or timeout.
        this.nextSeq = 1L;
        this.status = "idle";
        this.substatus = "idle";
        this.reason = "";
        this.platform = platform;
        this.scheduler = exec;
        this.clock = clock;
        this.sessionId = id == null ? "" : id;
    }

    public static ScheduledExecutorService newScheduler() {
        // A single thread runs all timers in order. AbortPolicy makes scheduling after shutdown
        // throw RejectedExecutionException, which the schedule methods catch and count.
        ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(0), new ThreadPoolExecutor.AbortPolicy());
        // After shutdown, delayed tasks still queued are dropped rather than run.
        exec.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        exec.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        return exec;
    }

    /** A runtime that starts again after its release opens its closed publisher again, on a new timer. */
    public void reopen() {
        synchronized (lock) {
            if (closed) {
                scheduler = newScheduler();
                // A state send queued before close was discarded with the old timer.
                sendingState = false;
                closed = false;
                status = "idle";
                substatus = "idle";
            }
        }
    }

    /**
     * Applies a pending state once its delayed check fires, if the session and the pending
     * state are still the ones the check was scheduled for.
     */
    public static void applyPendingState(SessionController controller, CastStatus state, long generation) {
        synchronized (controller.lock) {
            // The pending state is applied only if the session generation is unchanged and the
            // same state is still pending. A newer pending state or a new invite makes this a
            // no-op.
            if (controller.closed || controller.invite == null || controller.generation != generation
                || !sameState(controller.pendingState, state)) {
                return;
            }
            controller.pendingState = null;
            controller.applyState(state);
        }
        // Called after the lock is released. scheduleDrain takes the lock itself and only queues
        // the send.
        controller.scheduleDrain();
    }

    public static boolean sameState(CastStatus a, CastStatus b) {
        // Returns false when a is null. b and all string fields of a must be non-null. positionMs,
        // sessionId and mediaType are not compared, so states that differ only there count as the
        // same.
        return a != null
            && a.receivedMs == b.receivedMs
            && a.bufferedMs == b.bufferedMs
            && a.sessionPhase.equals(b.sessionPhase)
            && a.connectionState.equals(b.connectionState)
            && a.health.equals(b.health)
            && a.stageCode.equals(b.stageCode)
            && a.completedNormally == b.completedNormally
            && a.endReason.equals(b.endReason)
            && a.errorMessage.equals(b.errorMessage);
    }

    public static CastStatus toTerminated(CastStatus state) {
        // Keeps the identity, position and timing fields and sets terminal values with
        // completedNormally true.
        return new CastStatus(state.sessionId, state.positionMs, state.receivedMs, state.bufferedMs,
            state.mediaType, "terminated", "stopped", "healthy", "replaced_by_other_controller",
            true, "replaced_by_other_controller", "");
    }

    public static CastStatus copyOf(CastStatus state) {
        return new CastStatus(state.sessionId, state.positionMs, state.receivedMs, state.bufferedMs,
            state.mediaType, state.sessionPhase, state.connectionState, state.health, state.stageCode,
            state.completedNormally, state.endReason, state.errorMessage);
    }

    /**
     * Applies the parked terminal status {@code update} after the delayed state check, unless it is
     * no longer the parked one or another status was published after it ({@code sequence}).
     */
    public void publishDeferred(CastStatus update, long sequence) {
        long expectedGen;
        synchronized (lock) {
            if (closed || pendingState != update || this.sequence != sequence) {
                return;
            }
            expectedGen = generation;
        }
        scheduleStateCheck(update, expectedGen);
    }

    /** Ends the session if {@code deviceId} belongs to the current invite. */
    @Override
    public void reportError(String deviceId) {
        synchronized (lock) {
            // deviceId must not be null, because equals is called on it.
            if (closed || invite == null || !deviceId.equals(invite.deviceId)) {
                return;
            }
            cancelReconnect();
            closeTransport();
            invite = null;
            sessionState = null;
            live = false;
            pendingState = null;
            lastReport = null;
            retryCount = 0;
            retryScheduled = false;
            // Both generations are bumped, so pending retry and state-check timers of this session
            // do nothing.
            sessionCounter += 1L;
            generation += 1L;
            status = "terminated";
            substatus = "terminated";
            reason = "";
        }
    }

    @Override
    public LookupResult find(final long timeoutMs, final String tag) {
        synchronized (lock) {
            // A session is matched by appId and connectTimeoutMillis, the same pair dispatch uses
            // to decide whether an invite continues the session.
            if (invite == null || !invite.appId.equals(tag)
                || invite.connectTimeoutMillis != timeoutMs || sessionState == null) {
                return new LookupResult("not_found", false, "",
                    "", 0L, sessionId, 0L, 0L, 0L);
            }
            CastStatus s = sessionState;
            String substatus = s.completedNormally ? "terminal" : s.sessionPhase;
            return new LookupResult(substatus,
                live,
                s.endReason,
                s.errorMessage,
                s.receivedMs,
                sessionId,
                s.bufferedMs,
                Math.max(lastActivity, lastReport == null ? 0L : lastReport.droppedFrames),
                lastUpdateMillis);
        }
    }

    public void cancelHeartbeat() {
        // Bumped first, so a task that is already running sees the mismatch even when cancel
        // fails. cancel(false) never interrupts it. Called with the lock held.
        heartbeatGeneration += 1L;
        Future heartbeatFuture = this.heartbeatFuture;
        if (heartbeatFuture != null) {
            if (heartbeatFuture.cancel(false)) {
                cancelCount += 1L;
            }
            this.heartbeatFuture = null;
            // purge removes the cancelled task from the queue at once instead of at its due time.
            purgeScheduler();
        }
        heartbeatScheduled = false;
    }

    /** Cancels the reconnect timer and, with it, all other timers. */
    public void cancelReconnect() {
        reconnectGeneration += 1L;
        Future reconnectFuture = this.reconnectFuture;
        if (reconnectFuture != null) {
            if (reconnectFuture.cancel(false)) {
                cancelCount += 1L;
            }
            this.reconnectFuture = null;
            purgeScheduler();
        }
        reconnectScheduled = false;
        cancelHeartbeat();
        cancelRetry();
        cancelStateTimer();
    }

    @Override
    public void close() {
        ThreadPoolExecutor eventExecutor;
        synchronized (lock) {
            // closed is set first, so every schedule method called later returns or counts a
            // reject.
            closed = true;
            closeTransport();
            invite = null;
            sessionState = null;
            pendingState = null;
            lastReport = null;
            generation += 1L;
            // This also cancels the heartbeat, retry and state timers.
            cancelReconnect();
            status = "closed";
            substatus = "closed";
            reason = "";
            // The executor is taken out under the lock, so dispatchAsync cannot pick it up after
            // close.
            eventExecutor = this.eventExecutor;
            this.eventExecutor = null;
        }
        // shutdownNow runs outside the lock. It interrupts running tasks and discards queued ones.
        scheduler.shutdownNow();
        if (eventExecutor != null) {
            eventExecutor.shutdownNow();
        }
    }

    public void cancelStateTimer() {
        if (stateFuture != null) {
            if (stateFuture.cancel(false)) {
                cancelCount += 1L;
            }
            stateFuture = null;
            purgeScheduler();
        }
    }

    public void cancelRetry() {
        Future retryFuture = this.retryFuture;
        if (retryFuture != null) {
            if (retryFuture.cancel(false)) {
                cancelCount += 1L;
            }
            this.retryFuture = null;
            purgeScheduler();
        }
        retryScheduled = false;
    }

    /** Detaches the current transport from the registry and disconnects it. Caller must hold {@link #lock}. */
    public void closeTransport() {
        SessionControlChannel old = transport;
        transport = null;
        if (old != null) {
            CastLiveSession registry = transportRegistry;
            synchronized (registry.lock) {
                // The registry is reset only if it still holds this transport. A registry that
                // already points to another channel is left alone.
                if (registry.transport == old) {
                    registry.transport = null;
                    registry.activeSession = null;
                    registry.eventClock = null;
                    registry.receiverClock = null;
                    registry.pendingResponses.clear();
                    registry.sourceStatus = ProbeResult.UNKNOWN;
                    registry.lastAckSeq = 0L;
                    registry.lastHealthSeq = 0L;
                    registry.deadlineMs = 0L;
                    // notifyAll wakes threads waiting on the registry lock so they see the reset.
                    registry.lock.notifyAll();
                }
            }
            // Disconnects after the registry lock is released.
            old.disconnect();
        }
    }

    /**
     * Starts a session for a new invite. A different previous session is sealed with a
     * terminal report that is sent on the retired-session executor.
     */
    @Override
    public void dispatch(ReceiverEndpoint invite) {
        if (!invite.isValid()) {
            return;
        }
        EncryptedPayload responseless = null;
        synchronized (lock) {
            if (closed) {
                return;
            }
            ReceiverEndpoint current = this.invite;
            // The same appId and connectTimeoutMillis count as the same session. Its sequence
            // numbers and lastActivity carry on.
            boolean sameIntent = current != null
                && current.appId.equals(invite.appId)
                && this.invite.connectTimeoutMillis == invite.connectTimeoutMillis;
            cancelReconnect();
            // This must run before this.invite is replaced and nextSeq is reset. It reads the old
            // invite and takes the old session's next sequence number.
            responseless = prepareReplacement(invite);
            closeTransport();
            this.invite = invite;
            // Statuses for the new invite start with the next session newer than the current one.
            armed = false;
            armGeneration = latestGeneration;
            stoppingSeen = false;
            sessionState = null;
            live = false;
            pendingState = null;
            lastReport = null;
            if (!sameIntent) {
                nextSeq = 1L;
                lastActivity = 0L;
            }
            // Monotonic milliseconds from nanoTime, not wall-clock time.
            lastUpdateMillis = System.nanoTime() / 1_000_000L;
            heartbeatScheduled = false;
            savedCounter = counterBaseline;
            retrying = false;
            retryCount = 0;
            retryScheduled = false;
            sessionCounter += 1L;
            generation += 1L;
            connectAttempts = 0L;
            status = "invite";
            substatus = "invite";
            reason = "";
            // cancelReconnect cleared reconnectScheduled above, so this immediate connect is
            // always requested.
            scheduleReconnect(0L);
        }
        if (responseless != null) {
            // The terminal report of the old session is handed off outside the lock.
            dispatchAsync(responseless);
        }
    }

    /** Makes {@code state} current and builds a new report for it. Caller must hold {@link #lock}. */
    public void applyState(CastStatus state) {
        sessionState = state;
        // A terminal state stops heartbeats and starts a fresh retry cycle. The sessionCounter
        // bump fences off retry timers that are still pending.
        if (state.completedNormally) {
            cancelHeartbeat();
            cancelRetry();
            retryCount = 0;
            retryScheduled = false;
            sessionCounter += 1L;
        }
        lastUpdateMillis = System.nanoTime() / 1_000_000L;
        // Every applied state uses up one sequence number.
        lastReport = buildReport(state, nextSeq++);
        scheduleHeartbeat();
    }

    public PlaybackStats buildReport(final CastStatus s, long seq) {
        return new PlaybackStats(
            s.sessionId,
            s.positionMs,
            s.receivedMs,
            sessionId,
            s.bufferedMs,
            seq,
            System.nanoTime() / 1_000_000L,
            s.sessionPhase,
            s.connectionState,
            s.health,
            s.stageCode,
            s.endReason,
            s.errorMessage
        );
    }

    /**
     * Handles a failed send or a lost connection of {@code failed}: if it is still the current
     * transport, it is closed and either a retry of the terminal report or a reconnect is scheduled.
     */
    public void onTransportFailure(TransportChannel failed, String reason) {
        synchronized (lock) {
            // A failure reported for an older transport is ignored.
            if (transport != failed) {
                return;
            }
            markDisconnected(reason);
            closeTransport();
            if (closed || invite == null) {
                return;
            }
            // Nothing is scheduled only when the state is terminal but no report exists.
            if (sessionState == null || !sessionState.completedNormally || lastReport != null) {
                if (sessionState != null && sessionState.completedNormally) {
                    scheduleRetry(lastReport == null ? 0L : lastReport.droppedFrames);
                } else if (!reconnectScheduled && !closed) {
                    scheduleReconnect(500L);
                }
            }
        }
    }

    public boolean isCurrentInvite(ReceiverEndpoint invite) {
        // Compares by identity: a new invite object with equal fields counts as a different
        // invite. Caller holds the lock.
        return !closed && this.invite == invite;
    }

    /** Replaces the current state with a terminal one if {@code deviceId} belongs to the current invite. */
    @Override
    public void notifyWarning(String deviceId) {
        // A null id is treated as empty, so it matches no invite that has a device id.
        String id = deviceId == null ? "" : deviceId;
        synchronized (lock) {
            if (closed || invite == null || !id.equals(invite.deviceId)) {
                return;
            }
            // Without a state, the terminal state is built from the invite's own fields.
            final CastStatus terminated = sessionState == null
                ? new CastStatus(invite.appId, invite.connectTimeoutMillis, 0L, invite.readTimeoutMillis,
                    invite.nonce, "terminated", "stopped", "healthy",
                    "replaced_by_other_controller", true, "replaced_by_other_controller", "")
                : toTerminated(sessionState);
            // The generation bump stops a pending state check from overwriting the terminal state.
            generation += 1L;
            cancelStateTimer();
            pendingState = null;
            applyState(terminated);
        }
        // This queues the send of the terminal report.
        scheduleDrain();
    }

    public void purgeScheduler() {
        ScheduledExecutorService service = scheduler;
        if (service instanceof ScheduledThreadPoolExecutor) {
            ((ScheduledThreadPoolExecutor) service).purge();
        }
    }

    public void markDisconnected(String reason) {
        status = "disconnected";
        substatus = "disconnected";
        // Known failure reasons are kept as they are. Any other reason is recorded as
        // "transport_disconnected". Caller holds the lock.
        this.reason = (!"connect_failed".equals(reason) && !"send_state_failed".equals(reason) && !"heartbeat_send_failed".equals(reason) && !"command_dispatch_rejected".equals(reason) && !"command_handler_failed".equals(reason) && !"command_response_failed".equals(reason)) ? "transport_disconnected" : reason;
    }

    /**
     * Builds the terminal payload that seals the current session when {@code next} is a
     * different session; {@code null} if there is nothing to seal. Caller must hold {@link #lock}.
     */
    public EncryptedPayload prepareReplacement(ReceiverEndpoint next) {
        if (invite == null) {
            return null;
        }
        if (invite.appId.equals(next.appId) && invite.connectTimeoutMillis == next.connectTimeoutMillis) {
            return null;
        }
        // A terminal state was already reported: resend its last report.
        if (sessionState != null && sessionState.completedNormally) {
            if (lastReport == null) {
                return null;
            }
            return new EncryptedPayload(invite, lastReport, 4);
        }
        // Otherwise build a terminal report for the current session.
        PlaybackStats report;
        if (sessionState != null) {
            CastStatus terminated = toTerminated(sessionState);
            // The terminal report takes the old session's next sequence number, e.g. 7, and the
            // new session then restarts at 1.
            report = buildReport(terminated, nextSeq++);
        } else {
            long seq = nextSeq++;
            long now = System.nanoTime() / 1_000_000L;
            report = new PlaybackStats(
                invite.appId,
                invite.connectTimeoutMillis,
                0L,
                sessionId,
                invite.readTimeoutMillis,
                seq,
                now,
                "terminated",
                "stopped",
                "healthy",
                "replaced_by_other_controller",
                "replaced_by_other_controller",
                ""
            );
        }
        return new EncryptedPayload(invite, report, 4);
    }

    /** Schedules a reconnect after {@code delayMs}. Caller must hold {@link #lock}. */
    public void scheduleReconnect(long delayMs) {
        // At most one reconnect is pending at a time.
        if (reconnectScheduled || closed) {
            return;
        }
        reconnectScheduled = true;
        final long myGen = ++reconnectGeneration;
        try {
            reconnectFuture = scheduler.schedule(
                new SessionTimerTask(this, myGen, 1),
                Math.max(0L, delayMs), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // The flag is cleared after a rejection, so a later call can try again.
            reconnectScheduled = false;
            reconnectFuture = null;
            ++rejectCount;
        }
    }

    /**
     * Schedules the next heartbeat after the invite's interval, or 1000 ms without one,
     * while the session is not terminal. Caller must hold {@link #lock}.
     */
    public void scheduleHeartbeat() {
        if (heartbeatScheduled || closed || invite == null || sessionState == null || sessionState.completedNormally) {
            return;
        }
        heartbeatScheduled = true;
        final long gen = ++heartbeatGeneration;
        // invite.sequence is the interval in milliseconds. Zero or a negative value falls back to
        // 1000 ms.
        final long hbMs = invite.sequence > 0L ? invite.sequence : 1_000L;
        try {
            heartbeatFuture = scheduler.schedule(
                new SessionTimerTask(this, gen, 0), hbMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            heartbeatScheduled = false;
            heartbeatFuture = null;
            ++rejectCount;
        }
    }

    /** Sends {@code payload} for a retired session on the lazily created executor. */
    public void dispatchAsync(EncryptedPayload payload) {
        ThreadPoolExecutor eventExecutor;
        synchronized (lock) {
            if (closed) {
                return;
            }
            if (this.eventExecutor == null) {
                // One thread with room for 8 queued payloads. Further payloads are rejected by
                // AbortPolicy and counted in dropCount.
                ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 5L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(8), new NamedThreadFactory(1), new ThreadPoolExecutor.AbortPolicy());
                // The thread ends after 5 s idle, and the executor creates a new one for the next
                // payload.
                executor.allowCoreThreadTimeOut(true);
                this.eventExecutor = executor;
            }
            eventExecutor = this.eventExecutor;
        }
        try {
            // If close shut the executor down after it was taken, execute is rejected and counted
            // as a drop.
            eventExecutor.execute(new DispatchTask(this, payload, 9));
        } catch (RejectedExecutionException ignored) {
            synchronized (lock) {
                ++dropCount;
            }
        }
    }

    /** Queues one state send on the scheduler; further calls are coalesced while it is queued. */
    public void scheduleDrain() {
        synchronized (lock) {
            if (closed) {
                ++rejectCount;
                return;
            }
            // While a send is queued, further requests are coalesced into it and counted.
            if (sendingState) {
                ++cancelCount;
                return;
            }
            sendingState = true;
        }
        try {
            scheduler.execute(new app.cast.timer.DispatchTask(4, this));
        } catch (RejectedExecutionException ignored) {
            synchronized (lock) {
                // The flag is cleared after a rejection, so later drains are not blocked.
                sendingState = false;
                ++rejectCount;
            }
        }
    }

    /** Schedules the check of {@code target} after 100 ms if {@code expectedGen} is still current. */
    public void scheduleStateCheck(final CastStatus target, long expectedGen) {
        synchronized (lock) {
            if (closed || generation != expectedGen) {
                return;
            }
            // Only one state check is pending at a time. A newer target replaces the earlier
            // timer.
            cancelStateTimer();
            ScheduledFuture f;
            try {
                f = scheduler.schedule(new ReceiverTask(this, expectedGen, target, 1), 100L, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ignored) {
                stateFuture = null;
                ++rejectCount;
                return;
            }
            stateFuture = f;
        }
    }

    /**
     * Schedules a resend of the terminal report with sequence {@code expectedLoss}, at most
     * {@link #RETRY_BACKOFF_MS}{@code .length} times per cycle. Caller must hold {@link #lock}.
     */
    public void scheduleRetry(final long expectedLoss) {
        // Retries only a terminal session whose last report still carries the expected value. A
        // newer report cancels the cycle.
        if (retryScheduled || closed || invite == null || sessionState == null || !sessionState.completedNormally || lastReport == null || lastReport.droppedFrames != expectedLoss) {
            return;
        }
        // At most three retries per cycle, after 200, 400 and 800 ms, for 1400 ms in total.
        if (retryCount >= RETRY_BACKOFF_MS.length) {
            return;
        }
        // Bumped on each schedule, so older retry timers do nothing.
        final long myGen = ++sessionCounter;
        final long delayMs = RETRY_BACKOFF_MS[retryCount++];
        retryScheduled = true;
        try {
            retryFuture = scheduler.schedule(
                new DeferredAction(1, expectedLoss, myGen, this),
                delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            retryScheduled = false;
            retryFuture = null;
            ++rejectCount;
        }
    }

    /** Sends the last report over the connected transport; a terminal report also arms a retry. */
    public void sendStateUpdate() {
        SessionControlChannel transport;
        PlaybackStats report;
        CastStatus s;
        // A snapshot is taken under the lock, and the frame is sent outside it.
        synchronized (lock) {
            transport = this.transport;
            report = lastReport;
            s = sessionState;
            if (closed || transport == null || !transport.isConnected() || report == null || s == null) {
                return;
            }
        }
        try {
            if (s.completedNormally) {
                transport.sendFrame(SessionControlChannel.buildStatusJson("session_terminal", report));
                synchronized (lock) {
                    // A retry is armed only if transport, report and state did not change during
                    // the send.
                    if (this.transport == transport && lastReport == report && sessionState == s) {
                        scheduleRetry(report.droppedFrames);
                    }
                }
            } else {
                transport.sendFrame(SessionControlChannel.buildStatusJson("session_state", report));
            }
        } catch (IOException exc) {
            onTransportFailure(transport, "send_state_failed");
        }
    }
}
