/*
 * Carries the live feedback exchange of a cast session over a line-based control channel. attach
 * installs the transport, session and clocks, and resets all per-session state. Each request
 * method then checks the connection, takes an event sequence, sends one JSON line and waits up to
 * 500 ms for its ack. handleMessage is fed incoming lines: heartbeat and source-health messages
 * refresh a source status that expires after 3 s, key-frame emission events go to the IDR
 * listener, and acks are queued under type:requestId until a waiting sender takes them. Shared
 * fields are guarded by lock, while sends and listener callbacks run outside it.
 */
package app.cast;

import app.cache.net.RuntimeSessionBridge;
import app.cache.net.SessionHandle2;
import app.capability.TuningProfile;
import app.update.LiveControlIdrListener;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * cast 协议 live 反馈通道。
 *
 * heartbeat_ack / live_source_health 用来维护 sourceState/deadline，
 * live_keyframe_ack / live_recovery_ack / live_receiver_consumption_ack 按 requestId 排队，等待请求方取走。
 */
public final class CastLiveSession {
    public final StubCastHost queue;
    /**
     * Monitor for every mutable field below; awaitResponse waits on it, and attach and
     * queueResponse notify it.
     */
    public final Object lock = new Object();

    public SessionControlChannel transport;
    public ReceiverEndpoint activeSession;
    /**
     * Highest eventSeq accepted from heartbeat acks and from source-health messages respectively;
     * each stream is filtered against its own mark.
     */
    public long lastAckSeq;
    public long lastHealthSeq;
    public SessionHandle2 eventClock;
    public SessionHandle2 receiverClock;
    /**
     * Maps an ack key such as live_recovery_ack:r1 to an ArrayDeque of raw JSON payloads;
     * queueResponse keeps it to at most 32 keys and 4 payloads per key.
     */
    public final HashMap pendingResponses = new HashMap();
    public RuntimeSessionBridge sessionListener;
    public LiveControlIdrListener idrListener;
    public ProbeResult sourceStatus = ProbeResult.UNKNOWN;
    /**
     * Time on queue's clock until which sourceStatus counts as current; it is 0 after attach, so
     * the status reads UNKNOWN until the first health message.
     */
    public long deadlineMs;
    public CastLiveSession() {
        this.queue = new StubCastHost(13);
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again: a"b\ becomes a\"b\\, and null is treated as empty.
     */
    public static String escapeJson(String value) {
        String source = value == null ? "" : value;
        return source.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Builds an optional field that is left out when the value is negative: 42 with key x gives
     * ,"x":42 and -1 gives nothing, so unknown values never reach the JSON.
     */
    public static String jsonLongField(long value, String key) {
        return value < 0 ? "" : ",\"" + key + "\":" + value;
    }

    /**
     * Key under which acks are queued and awaited, for example live_keyframe_ack:r7; a null
     * requestId leaves nothing after the colon.
     */
    public static String formatAckKey(String type, String requestId) {
        return type + ':' + (requestId == null ? "" : requestId);
    }

    /**
     * Replaces transport, session and both clocks in one locked step and drops the previous
     * session's queued acks, source status, deadline and sequence marks, so any eventSeq above 0
     * is accepted again. notifyAll wakes pending awaitResponse calls so they re-check the
     * connection at once.
     */
    public final void attach(
            SessionControlChannel transport,
            ReceiverEndpoint session,
            SessionHandle2 eventClock,
            SessionHandle2 receiverClock) {
        synchronized (lock) {
            this.transport = transport;
            this.activeSession = session;
            this.eventClock = eventClock;
            this.receiverClock = receiverClock;
            pendingResponses.clear();
            sourceStatus = ProbeResult.UNKNOWN;
            deadlineMs = 0;
            lastAckSeq = 0;
            lastHealthSeq = 0;
            lock.notifyAll();
        }
    }

    public final void queueResponse(String key, String payload) {
        synchronized (lock) {
            // When 32 keys are already held and this key is new, one existing key is evicted with
            // all its payloads; HashMap iteration order decides which, not age.
            if (pendingResponses.size() >= 32 && !pendingResponses.containsKey(key)) {
                pendingResponses.remove(pendingResponses.keySet().iterator().next());
            }
            ArrayDeque responses = (ArrayDeque) pendingResponses.get(key);
            if (responses == null) {
                responses = new ArrayDeque();
                pendingResponses.put(key, responses);
            }
            // Each key holds at most 4 payloads, dropping the oldest first, so the newest ack is
            // always kept.
            while (responses.size() >= 4) {
                responses.removeFirst();
            }
            responses.addLast(payload);
            // Wakes awaitResponse threads so they look for their key again.
            lock.notifyAll();
        }
    }

    /**
     * Builds the shared header fields, without braces, for every outgoing live message; callers
     * insert it after the type field. The session's appId, connectTimeoutMillis and
     * readTimeoutMillis are sent as sessionId, senderGeneration and mediaRevision, the same three
     * values applySourceHealth checks on incoming messages.
     */
    public final String buildHeader(ReceiverEndpoint session, long eventSeq, String requestId) {
        SessionHandle2 clock;
        long generation;
        String epochId;
        long elapsed;
        synchronized (lock) {
            // Only the clock reference is read under lock; the clock itself is queried after the
            // lock is released.
            clock = receiverClock;
        }
        // Negative terms are sent as 0; without a receiver clock, generation and elapsed time are
        // 0 and the epoch id is empty.
        generation = clock == null ? 0 : Math.max(0L, clock.currentTerm());
        epochId = clock == null ? "" : clock.controller.sessionId;
        // Elapsed time comes from System.nanoTime, a monotonic count rather than wall-clock time.
        elapsed = clock == null
                ? 0
                : Math.max(0L, System.nanoTime() / 1_000_000L);
        StringBuilder sb = new StringBuilder();
        sb.append("\"protocol\":\"cast-session/1\"")
                .append(",\"sessionId\":\"").append(CastLiveSession.escapeJson(session.appId)).append("\"")
                .append(",\"senderGeneration\":").append(session.connectTimeoutMillis)
                .append(",\"mediaRevision\":").append(session.readTimeoutMillis);
        // The trailing text opens the requestId string; the escaped id and its closing quote are
        // appended by the next statement.
        ReceiverConstants.appendLong(sb, ",\"eventSeq\":", eventSeq, ",\"requestId\":\"");
        sb.append(CastLiveSession.escapeJson(requestId)).append("\"")
                .append(",\"receiverGeneration\":").append(generation)
                .append(",\"receiverEpochId\":\"").append(CastLiveSession.escapeJson(epochId)).append("\"")
                .append(",\"receiverElapsedMs\":").append(elapsed);
        return sb.toString();
    }

    /**
     * Not synchronized itself; every caller in this class holds lock when calling it.
     */
    public final boolean isConnected() {
        return transport != null && transport.isConnected() && activeSession != null && activeSession.isValid();
    }

    /**
     * Callers pass a full ack key from formatAckKey here. Waits at most 500 ms in total: each
     * wake-up, notified or spurious, re-checks the connection and the queue, then waits only for
     * the time left. Returns the oldest queued payload, removing the key once its deque is empty,
     * or null on timeout. Throws IOException when disconnected or interrupted, restoring the
     * interrupt flag first.
     */
    public final String awaitResponse(String requestId) throws IOException {
        long deadline = System.currentTimeMillis() + 500;
        synchronized (lock) {
            while (true) {
                if (!isConnected()) {
                    throw new IOException("cast-session live transport disconnected");
                }
                ArrayDeque responses = (ArrayDeque) pendingResponses.get(requestId);
                if (responses != null && !responses.isEmpty()) {
                    String payload = (String) responses.removeFirst();
                    if (responses.isEmpty()) {
                        pendingResponses.remove(requestId);
                    }
                    return payload;
                }
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    return null;
                }
                try {
                    lock.wait(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("cast-session live response interrupted", e);
                }
            }
        }
    }

    public final boolean reportRecoveryState(
            String requestId,
            String state,
            String reason,
            TuningProfile profile) throws IOException {
        // A null profile sends 0 for both values; pollIntervalUs and minBufferUs are sent as the
        // two millisecond fields and clamped to at least 0 below.
        long waitingForIdrMs = profile == null ? 0 : profile.pollIntervalUs;
        long receiverBacklogMs = profile == null ? 0 : profile.minBufferUs;
        // Session and sequence are taken before sending, so a dropped connection throws
        // IOException without writing anything.
        ReceiverEndpoint session = requireSession();
        long sequence = nextEventSeq();
        StringBuilder line = new StringBuilder();
        line.append("{\"type\":\"live_recovery_state\",")
                .append(buildHeader(session, sequence, requestId))
                .append(",\"state\":\"").append(escapeJson(state)).append("\"")
                .append(",\"reason\":\"").append(escapeJson(reason)).append("\"")
                .append(",\"waitingForIdrMs\":").append(Math.max(0, waitingForIdrMs))
                .append(",\"receiverBacklogMs\":").append(Math.max(0, receiverBacklogMs))
                .append("}");
        sendLine(line.toString());
        // True only if a matching ack arrives within 500 ms; the ack's contents are not inspected.
        return awaitResponse(formatAckKey("live_recovery_ack", requestId)) != null;
    }

    public final boolean isTransportReady() {
        synchronized (lock) {
            return isConnected();
        }
    }

    public final void setIdrListener(LiveControlIdrListener listener) {
        synchronized (lock) {
            idrListener = listener;
        }
    }

    /**
     * Applies a heartbeat ack or source-health message only if it came on the current transport
     * and names the active session's appId, generation and revision; messages from a replaced
     * channel or another session are ignored.
     */
    public final void applySourceHealth(SessionControlChannel channel, String json, boolean heartbeatAck) {
        boolean notifyListener;
        long eventSequence;
        String sourceState = SessionControlChannel.readStringField(json, "sourceState");
        // Health messages without a sourceState are dropped before taking the lock; heartbeat acks
        // are applied even with an empty state.
        if (!heartbeatAck && sourceState.length() == 0) {
            return;
        }
        RuntimeSessionBridge listener;
        ReceiverEndpoint session;
        long deadline;
        synchronized (lock) {
            if (!isConnected()
                    || transport != channel
                    || !activeSession.appId.equals(SessionControlChannel.readStringField(json, "sessionId"))
                    || activeSession.connectTimeoutMillis != SessionControlChannel.readLongField(json, "senderGeneration")
                    || activeSession.readTimeoutMillis != SessionControlChannel.readLongField(json, "mediaRevision")) {
                return;
            }
            eventSequence = SessionControlChannel.readLongField(json, "eventSeq");
            notifyListener = heartbeatAck;
            // Duplicates and stale messages are dropped per stream: with lastAckSeq at 7, an ack
            // with eventSeq 7 is ignored, while one with 8 is applied and raises the mark to 8.
            if (heartbeatAck) {
                if (eventSequence <= lastAckSeq) {
                    return;
                }
                lastAckSeq = eventSequence;
            } else {
                if (eventSequence <= lastHealthSeq) {
                    return;
                }
                lastHealthSeq = eventSequence;
            }
            // The new status stays current for 3000 ms on queue's clock, after which
            // currentSourceStatus reports UNKNOWN.
            deadlineMs = queue.nowMillis() + 3000;
            sourceStatus = new ProbeResult(
                    true,
                    sourceState,
                    SessionControlChannel.readStringField(json, "sourceReason"),
                    SessionControlChannel.readLongField(json, "sourceGeneration"),
                    SessionControlChannel.readLongField(json, "lastFreshCaptureAgeMs"),
                    SessionControlChannel.readLongField(json, "captureRestartCount"),
                    SessionControlChannel.readLongField(json, "receiverElapsedMs"),
                    SessionControlChannel.readLongField(json, "senderReceiveElapsedMs"),
                    SessionControlChannel.readLongField(json, "senderSendElapsedMs"));
            // Listener and values are captured under lock and the listener is called after
            // release. Only heartbeat acks notify it, passing the receiver generation, the event
            // sequence, whether the state is suspended, and the new deadline.
            listener = notifyListener ? sessionListener : null;
            session = activeSession;
            deadline = deadlineMs;
        }
        if (listener != null) {
            listener.updateSessionPosition(
                    session,
                    SessionControlChannel.readLongField(json, "receiverGeneration"),
                    eventSequence,
                    "suspended".equals(sourceState),
                    deadline);
        }
    }

    /**
     * Routes one incoming JSON line by its type field. Heartbeat and source-health types only
     * update health state, since they match none of the later checks. live_idr_emitted goes to the
     * IDR listener, read under lock and called outside it. The three ack types are queued for
     * awaitResponse; other types are ignored.
     */
    public final void handleMessage(SessionControlChannel channel, String json) {
        LiveControlIdrListener listener;
        String type = SessionControlChannel.readStringField(json, "type");
        if ("heartbeat_ack".equals(type)) {
            applySourceHealth(channel, json, true);
        } else if ("live_source_health".equals(type)) {
            applySourceHealth(channel, json, false);
        }
        if ("live_idr_emitted".equals(type)) {
            synchronized (lock) {
                listener = idrListener;
            }
            if (listener != null) {
                String idrRequestId = SessionControlChannel.readStringField(json, "requestId");
                listener.onIdrEmitted(
                        SessionControlChannel.readLongField(json, "keyframeGeneration"),
                        SessionControlChannel.readLongField(json, "rtpTimestamp"),
                        idrRequestId);
            }
            return;
        }
        String responseRequestId = SessionControlChannel.readStringField(json, "requestId");
        if ("live_keyframe_ack".equals(type) || "live_recovery_ack".equals(type)
                || "live_receiver_consumption_ack".equals(type)) {
            queueResponse(formatAckKey(type, responseRequestId), json);
        }
    }

    /**
     * Returns UNKNOWN when disconnected or once the 3 s window from the last accepted health
     * update has passed, so stale health is not reported.
     */
    public final ProbeResult currentSourceStatus() {
        synchronized (lock) {
            if (!isConnected() || queue.nowMillis() >= deadlineMs) {
                return ProbeResult.UNKNOWN;
            }
            return sourceStatus;
        }
    }

    /**
     * Sends a key-frame request and maps the ack. No ack within 500 ms gives PoolSize.DEFAULT;
     * status scheduled gives size 1, throttled 2 and any other status 3, each carrying the acked
     * keyframeGeneration. With no last profile, both RTP fields are sent as -1.
     */
    public final PoolSize requestKeyframe(String requestId, String reason, TuningProfile last)
            throws IOException {
        ReceiverEndpoint session = requireSession();
        long sequence = nextEventSeq();
        StringBuilder line = new StringBuilder();
        line.append("{\"type\":\"live_keyframe_request\",")
                .append(buildHeader(session, sequence, requestId))
                .append(",\"reason\":\"").append(escapeJson(reason)).append("\"")
                .append(",\"lastRtpSequence\":").append(last == null ? -1 : last.retryCount)
                .append(",\"lastRtpTimestamp\":").append(last == null ? -1L : last.connectTimeoutUs)
                .append("}");
        sendLine(line.toString());
        String payload = awaitResponse(formatAckKey("live_keyframe_ack", requestId));
        if (payload == null) {
            return PoolSize.DEFAULT;
        }
        String status = SessionControlChannel.readStringField(payload, "status");
        long generation = SessionControlChannel.readLongField(payload, "keyframeGeneration");
        return "scheduled".equals(status)
                ? new PoolSize(1, generation)
                : "throttled".equals(status)
                ? new PoolSize(2, generation)
                : new PoolSize(3, generation);
    }

    /**
     * Throws IOException instead of returning null, so callers use the session without a null
     * check.
     */
    public final ReceiverEndpoint requireSession() throws IOException {
        synchronized (lock) {
            if (!isConnected()) {
                throw new IOException("cast-session live transport is not connected");
            }
            return activeSession;
        }
    }

    /**
     * The clock is taken under lock but advanced outside it, so nextSequence runs without holding
     * lock.
     */
    public final long nextEventSeq() throws IOException {
        SessionHandle2 clock;
        synchronized (lock) {
            if (!isConnected() || eventClock == null) {
                throw new IOException("cast-session event sequence is unavailable");
            }
            clock = eventClock;
        }
        return clock.nextSequence();
    }

    /**
     * The transport reference is taken under lock and sendFrame runs outside it.
     */
    public final void sendLine(String line) throws IOException {
        SessionControlChannel transportRef;
        synchronized (lock) {
            if (!isConnected()) {
                throw new IOException("cast-session live transport is not connected");
            }
            transportRef = transport;
        }
        transportRef.sendFrame(line);
    }

    /**
     * Unavailable metrics return false without sending. A connection lost after the sequence is
     * taken, or a line refused by trySendLatest, also returns false rather than throwing. Negative
     * PTS values are left out through jsonLongField.
     */
    public final boolean reportConsumption(String requestId, ReceiverStatus metrics) throws IOException {
        if (metrics == null || !metrics.available) {
            return false;
        }
        ReceiverEndpoint session = requireSession();
        long sequence = nextEventSeq();
        StringBuilder line = new StringBuilder();
        line.append("{\"type\":\"live_receiver_consumption\",")
                .append(buildHeader(session, sequence, requestId))
                .append(",\"reason\":\"").append(escapeJson(metrics.stageName)).append("\"")
                .append(",\"backlogMs\":").append(metrics.readToPresentMs)
                .append(",\"evidence\":\"").append(escapeJson(metrics.boundarySource)).append("\"");
        // For example, sampleCount -1 is masked to 9223372036854775807 and then gets bit 63 set,
        // giving 18446744073709551615.
        long recoveryEpoch = metrics.sampleCount;
        // 负值按无符号 64 位输出
        String recoveryEpochText = recoveryEpoch >= 0 ? Long.toString(recoveryEpoch)
                : BigInteger.valueOf(recoveryEpoch & Long.MAX_VALUE)
                .setBit(63)
                .toString();
        line.append(",\"recoveryEpoch\":").append(recoveryEpochText)
                .append(",\"consumptionRevision\":").append(metrics.consumeSeq)
                .append(",\"sampleElapsedMs\":").append(metrics.sampledAtMs);
        line.append(CastLiveSession.jsonLongField(metrics.frameCount, "committedInputPtsUs"))
                .append(CastLiveSession.jsonLongField(metrics.packetCount, "decoderOutputPtsUs"))
                .append(CastLiveSession.jsonLongField(metrics.nackCount, "surfaceSubmittedPtsUs"))
                .append(CastLiveSession.jsonLongField(metrics.presentedFrameSeq, "presentedPtsUs"))
                .append(CastLiveSession.jsonLongField(metrics.displayedFrameSeq, "inputPtsUs"));
        line.append("}");
        String encoded = line.toString();
        SessionControlChannel transportRef;
        boolean queued;
        synchronized (lock) {
            if (!isConnected()) {
                return false;
            }
            transportRef = transport;
        }
        // The ack is awaited only when trySendLatest reports that it accepted the line.
        queued = transportRef.trySendLatest(encoded);
        if (!queued) {
            return false;
        }
        return awaitResponse(formatAckKey("live_receiver_consumption_ack", requestId)) != null;
    }
}
