/*
 * Keeps one current projection request for a receiver with its lifecycle state, a small queue of
 * requests waiting for preemption confirmation, and a bounded history of finished states. The
 * start, confirm, admission, ready, active, cancel, stop and fail entry points change
 * currentRequest and currentState under the instance lock. Each change goes through refreshState,
 * which republishes the volatile snapshot and rebuilds the media-control flags whenever the
 * request object changes. Most synchronized entry points first call expireStale, which turns
 * overdue pending entries and an overdue current request into EXPIRED records. Session
 * notifications are sent through notifyStateChanged after the lock is released, using state
 * captured while it was held.
 */
package app.cast;

import app.cache.net.InviteTask;
import app.cache.net.ParamsBuilder;
import app.cache.net.RuntimeSessionBridge;
import app.capability.TrackDescriptor;
import app.common.TaskQueue;
import app.update.BitMatrix;
import app.update.PendingStartTask;
import cast.extension.AvTransportStopper;
import cast.extension.CastExtensionService;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class ProjectionSession {
    /**
     * expiryClock drives request deadlines and pending-confirmation expiry. mediaClock supplies
     * startedAt, the admission proof timestamps and remainingMs.
     */
    public final Clock expiryClock;
    public final Clock mediaClock;
    /**
     * Maps deviceId to PendingRequest in insertion order, so queuePending evicts the oldest entry
     * first once there are more than four.
     */
    public final LinkedHashMap pendingRequests = new LinkedHashMap();
    /**
     * Maps requestId to its last recorded RequestRecord, capped at 32 entries. Putting an existing
     * key again replaces the value but keeps the key's original insertion position, so eviction
     * order is by first recording.
     */
    public final LinkedHashMap stateHistory = new LinkedHashMap();
    public final ParamsBuilder admissionGate = new ParamsBuilder(2);
    public ReceiverEndpoint currentRequest;
    /**
     * The request that mediaControl was built for, compared by reference in refreshState to detect
     * that the current request object changed.
     */
    public ReceiverEndpoint appliedRequest;
    public RequestRecord currentState;
    /**
     * Set by markReady and cleared by clearReadyFlag. It decides whether newly installed requests
     * start at READY_TO_RECEIVE or ACCEPTED_PREPARING_UI.
     */
    public boolean receiverReady;
    /**
     * Absolute expiryClock time after which expireStale expires the current request.
     * Long.MAX_VALUE disables expiry once a request is active or admitted.
     */
    public long deadline;
    public long startedAt;
    /**
     * Set by beginReopen when the request was ACTIVE, so the next markReady restores ACTIVE
     * instead of READY_TO_RECEIVE.
     */
    public boolean resumePending;
    /**
     * Incremented for each preemption conflict record and used as its conflict revision. The
     * caller must echo that revision to confirmPending.
     */
    public long requestSequence;
    /**
     * Incremented whenever a new request becomes current. It feeds admissionRevision and is the
     * token bindMedia returns and isFreshReady checks.
     */
    public long revision;
    /**
     * lastReadyRequest, lastMediaId and lastOperationKey hold the one media binding that bindMedia
     * accepted for the current request object.
     */
    public ReceiverEndpoint lastReadyRequest;
    public FlagState mediaControl;
    /**
     * deviceId of a request started through an admission proof, an external mirror or a confirmed
     * preemption. While it equals the current request, stopPlayback refuses to stop it. It is
     * cleared on activation, failure, cancellation and expiry.
     */
    public String activeRequestId = "";
    public String lastMediaId;
    public String lastOperationKey;
    public RuntimeSessionBridge activeSession;

    /**
     * Volatile, so readers that do not take the lock still see the last value published by
     * refreshState.
     */
    public volatile BitMatrix snapshot = new BitMatrix(null, null, false);

    public ProjectionSession() {
        expiryClock = new StubCastHost(8);
        mediaClock = new StubCastHost(9);
    }

    /**
     * An OperationKey identifies a request by sessionId equal to appId, senderGeneration equal to
     * connectTimeoutMillis and ttlMillis equal to readTimeoutMillis. A null on either side gives
     * false. Unlike matchesCurrent, this does not require operation.isBound().
     */
    public static boolean matchesOperation(ReceiverEndpoint request, OperationKey operation) {
        return request != null
            && operation != null
            && operation.sessionId.equals(request.appId)
            && operation.senderGeneration == request.connectTimeoutMillis
            && operation.ttlMillis == request.readTimeoutMillis;
    }

    /**
     * Reads startGeneration under the inner session's lock, then enqueues an InviteTask keyed by
     * "projection-invite:" plus the deviceId, with an empty deviceId for a null request. A null
     * session sends nothing.
     */
    public static void notifyStateChanged(RuntimeSessionBridge session, ReceiverEndpoint request, RequestRecord state) {
        if (session != null) {
            long startGeneration;
            synchronized (session.session) {
                startGeneration = session.session.startGeneration;
            }
            String requestId = request == null ? "" : request.deviceId;
            int dispatchResult = session.session.taskRunner.enqueue(
                ReceiverConstants.concatTwo("projection-invite:", requestId),
                "",
                new InviteTask(0, startGeneration, session, request, state));
            // Only results 3 and 4 fail the projection and are logged. In the label mapping, 1 is
            // ACCEPTED, 2 is COALESCED, 3 is REJECTED_FULL and 4 is REJECTED_STOPPED, so a result
            // of 3 logs "requestId=<id> result=REJECTED_FULL".
            if (dispatchResult == 3 || dispatchResult == 4) {
                session.session.failProjection(request, startGeneration, -1L, "CONTROL_LOST", "\u63a5\u6536\u7aef\u63a7\u5236\u961f\u5217\u4e0d\u53ef\u7528\uff0c\u6295\u5c4f\u8bf7\u6c42\u5df2\u7ed3\u675f");
                session.session.diagnosticsLog.log(4, "runtime-critical-effect", "projection-invite-rejected", AirPlayStatusCodes.joinToBuilder("requestId=", requestId, " result=").append(dispatchResult != 1 ? dispatchResult != 2 ? dispatchResult != 3 ? dispatchResult != 4 ? "null" : "REJECTED_STOPPED" : "REJECTED_FULL" : "COALESCED" : "ACCEPTED").toString(), null);
            }
        }
    }

    /**
     * Null and empty candidates both yield the fallback, which is returned as given. For example,
     * firstNonEmpty(null, "x") and firstNonEmpty("", "x") give "x", while firstNonEmpty("y", "x")
     * gives "y".
     */
    public static String firstNonEmpty(String candidate, String fallback) {
        String value = candidate == null ? "" : candidate;
        return value.length() == 0 ? fallback : value;
    }

    /**
     * Tries nonce, then pairingCode, then manufacturer, treating null as empty, and returns "" if
     * all three are empty. The request itself must not be null.
     */
    public static String displayLabel(ReceiverEndpoint request) {
        String first = request.nonce == null ? "" : request.nonce;
        if (first.length() > 0) {
            return first;
        }
        String second = request.pairingCode == null ? "" : request.pairingCode;
        if (second.length() > 0) {
            return second;
        }
        return request.manufacturer == null ? "" : request.manufacturer;
    }

    /**
     * True for a request that lacks at least one binding field (empty appId or a non-positive
     * timeout) and whose manufacturer is image, document or imageGroup, ignoring case.
     * activeMediaControlFor serves only these requests.
     */
    public static boolean isPlaceholderRequest(ReceiverEndpoint request) {
        return request != null
            && (request.appId.length() <= 0 || request.connectTimeoutMillis <= 0L || request.readTimeoutMillis <= 0L)
            && ("image".equalsIgnoreCase(request.manufacturer)
            || "document".equalsIgnoreCase(request.manufacturer)
            || "imageGroup".equalsIgnoreCase(request.manufacturer));
    }

    /**
     * Returns null when there is no live request or when the live request is the one recorded in
     * activeRequestId. Otherwise the request becomes STOPPED with a null sender stored as "". A
     * sender of "PLAYBACK_COMPLETED" keeps media sending enabled in refreshState.
     */
    public final synchronized RequestRecord stopPlayback(String sender, String reason) {
        expireStale();
        if (currentRequest == null || currentState == null || currentState.isTerminal() || currentRequest.deviceId.equals(activeRequestId)) {
            return null;
        }
        resumePending = false;
        activeRequestId = "";
        currentState = new RequestRecord(currentRequest.deviceId, RequestState.STOPPED, sender == null ? "" : sender, firstNonEmpty(reason, "\u6295\u5c4f\u5df2\u505c\u6b62"));
        refreshState();
        return currentState;
    }

    public final synchronized RequestRecord stopIfCurrent(ReceiverEndpoint request, String sender, String reason) {
        // Reference equality makes a caller that holds an older request object a no-op once
        // another request has replaced it.
        if (request == null || request != currentRequest) {
            return null;
        }
        return stopPlayback(sender, reason);
    }

    /**
     * Same matching rule as matchesOperation, applied to currentRequest and additionally requiring
     * a bound operation. The method is unsynchronized, and the callers in this file already hold
     * the lock.
     */
    public final boolean matchesCurrent(OperationKey operation) {
        return operation != null
            && operation.isBound()
            && currentRequest != null
            && operation.sessionId.equals(currentRequest.appId)
            && operation.senderGeneration == currentRequest.connectTimeoutMillis
            && operation.ttlMillis == currentRequest.readTimeoutMillis;
    }

    public final synchronized void clearReadyFlag() {
        receiverReady = false;
    }

    public final synchronized void markReady() {
        // The flag is set before the early returns, so a request started later still sees the
        // receiver as ready.
        receiverReady = true;
        expireStale();
        if (currentRequest == null || currentState == null || currentState.isTerminal()) {
            return;
        }
        RequestState state = currentState.state;
        // Requests waiting for user or legal confirmation keep their state until setAdmission
        // resolves them.
        if (state == RequestState.WAITING_USER_CONFIRM || state == RequestState.WAITING_LEGAL_CONSENT) {
            return;
        }
        boolean active = resumePending || state == RequestState.ACTIVE;
        RequestState next = active ? RequestState.ACTIVE : RequestState.READY_TO_RECEIVE;
        // ACTIVE disables expiry. An existing READY_TO_RECEIVE or an already-bound media keeps its
        // deadline. Otherwise the heartbeat starts now: for example, ACCEPTED_PREPARING_UI at now
        // 1000 with heartbeatMillis 8000 becomes READY_TO_RECEIVE with deadline 9000.
        deadline = active ? Long.MAX_VALUE : state == RequestState.READY_TO_RECEIVE || lastReadyRequest == currentRequest
            ? deadline
            : expiryClock.nowMillis() + currentRequest.heartbeatMillis;
        currentState = new RequestRecord(currentRequest.deviceId, next, "", active ? "投屏正在播放" : "接收端已准备好");
        refreshState();
        // Cleared after the new state is published, so the resume applies to this transition only.
        resumePending = false;
    }

    public final synchronized void resetReadyFlag() {
        clearReadyFlag();
    }

    public final synchronized boolean isCurrent(ReceiverEndpoint request) {
        expireStale();
        return request != null
            && currentRequest != null
            && currentState != null
            && !currentState.isTerminal()
            && request.deviceId.equals(currentRequest.deviceId)
            && request.appId.equals(currentRequest.appId)
            && request.connectTimeoutMillis == currentRequest.connectTimeoutMillis
            && request.readTimeoutMillis == currentRequest.readTimeoutMillis;
    }

    /**
     * Asks to reopen the receiver UI for the given request. The returned task's host carries the
     * resulting state, or null when the request is not current. executor and callback are filled
     * only when the request is actually put back to ACCEPTED_PREPARING_UI.
     */
    public final PendingStartTask beginReopen(ReceiverEndpoint request) {
        PendingStartTask task = new PendingStartTask(this);
        synchronized (this) {
            expireStale();
            if (request == null || currentRequest != request) {
                task.host = null;
                return task;
            }
            if (currentRequest == null || currentState == null || currentState.isTerminal()) {
                task.host = currentState;
                return task;
            }
            // A ready receiver or a pending confirmation needs no reopen, so the state is returned
            // unchanged.
            if (receiverReady) {
                task.host = currentState;
                return task;
            }
            RequestState state = currentState.state;
            if (state == RequestState.WAITING_USER_CONFIRM || state == RequestState.WAITING_LEGAL_CONSENT) {
                task.host = currentState;
                return task;
            }
            // An ACTIVE request is remembered so that markReady returns it to ACTIVE. The
            // heartbeat deadline restarts because the UI has to report ready again.
            resumePending = state == RequestState.ACTIVE;
            deadline = expiryClock.nowMillis() + currentRequest.heartbeatMillis;
            currentState = new RequestRecord(currentRequest.deviceId, RequestState.ACCEPTED_PREPARING_UI, "", firstNonEmpty("正在重新打开接收端播放界面", "正在打开接收端播放界面"));
            refreshState();
            task.executor = currentRequest;
            task.host = currentState;
            task.callback = activeSession;
            return task;
        }
    }

    /**
     * Issues an admission proof bound to admissionRevision and converts it to the status map. The
     * current sender label and model name are included only while a live request exists.
     */
    public final synchronized LinkedHashMap createProofMap(String sessionId, String label) {
        expireStale();
        boolean active = currentRequest != null && currentState != null && !currentState.isTerminal();
        return toStatusMap(admissionGate.issue(sessionId, label, admissionRevision(), active, active ? displayLabel(currentRequest) : "", active ? currentRequest.modelName : "", mediaClock.nowMillis()));
    }

    /**
     * Callers hold the lock. A new request object disables both directions of the previous
     * FlagState and gets a fresh one, or null when there is no request.
     */
    public final void refreshState() {
        if (appliedRequest != currentRequest) {
            if (mediaControl != null) {
                mediaControl.sendable = false;
                mediaControl.receivable = false;
            }
            appliedRequest = currentRequest;
            mediaControl = appliedRequest == null ? null : new FlagState();
        }
        // Any terminal state disables sending, except ENDED and STOPPED with sender
        // "PLAYBACK_COMPLETED". Receiving is left as it was.
        if (mediaControl != null && currentState != null && currentState.isTerminal()
            && (currentState.state != RequestState.ENDED
            && (currentState.state != RequestState.STOPPED || !"PLAYBACK_COMPLETED".equals(currentState.sender)))) {
            mediaControl.sendable = false;
        }
        snapshot = new BitMatrix(currentRequest, currentState, false);
    }

    /**
     * Evicts from the oldest insertion until at most 32 entries remain. Callers hold the lock.
     */
    public final void recordHistory(RequestRecord state) {
        stateHistory.put(state.requestId, state);
        while (stateHistory.size() > 32) {
            stateHistory.remove(stateHistory.keySet().iterator().next());
        }
    }

    /**
     * Acts only while the current request waits for legal consent or user confirmation, and does
     * not compare the string argument with the current request. When non-empty, the string becomes
     * the new record's message.
     */
    public final synchronized void setAdmission(String requestId, boolean allowed) {
        expireStale();
        if (currentRequest == null || currentState == null) {
            return;
        }
        RequestState state = currentState.state;
        if (state != RequestState.WAITING_LEGAL_CONSENT && state != RequestState.WAITING_USER_CONFIRM) {
            return;
        }
        if (!allowed) {
            currentState = new RequestRecord(currentRequest.deviceId, RequestState.CANCELLED, "CANCELLED", firstNonEmpty(requestId, "用户暂未允许本次投屏"));
            refreshState();
            return;
        }
        // An allowed request no longer expires and goes straight to READY_TO_RECEIVE.
        deadline = Long.MAX_VALUE;
        currentState = new RequestRecord(currentRequest.deviceId, RequestState.READY_TO_RECEIVE, "", firstNonEmpty(requestId, "接收端已准备好"));
        refreshState();
    }

    // The lowest bit marks whether there is no live request.
    public final long admissionRevision() {
        // For example, revision 5 with a live request gives 10, and with no live request gives 11.
        // A proof issued against one value no longer matches after a new request is installed or
        // the current one ends.
        return revision * 2L + (currentState == null || currentState.isTerminal() ? 1 : 0);
    }

    public final LinkedHashMap toStatusMap(SessionRecord session) {
        LinkedHashMap proof = new LinkedHashMap();
        proof.put("admissionId", session.sessionKey);
        proof.put("token", session.token);
        proof.put("binding", session.name);
        LinkedHashMap result = new LinkedHashMap();
        result.put("version", 1);
        result.put("proof", proof);
        result.put("status", session.status);
        result.put("ownerRevision", session.ownerRevision);
        // remainingMs is clamped at zero, so an expired proof reports 0 rather than a negative
        // number.
        result.put("remainingMs", Math.max(0L, session.expiresAtMillis - mediaClock.nowMillis()));
        result.put("activeMediaKind", session.kind);
        result.put("activeSenderName", session.label);
        return result;
    }

    public final synchronized void setActiveSession(RuntimeSessionBridge session) {
        activeSession = session;
    }

    /**
     * Accepts only pairing codes external-mirror or external-video with location "external", and a
     * request for which isValid() is false. Anything else throws IllegalArgumentException.
     */
    public final RequestRecord startExternalMirror(ReceiverEndpoint request, ReceiverReadiness status) {
        String pairingCode = request.pairingCode;
        if (!"external-mirror".equals(pairingCode) && !"external-video".equals(pairingCode)
            || !"external".equals(request.location)
            || request.isValid()) {
            throw new IllegalArgumentException("external receiver request required");
        }
        return startRequest(request, status, null, null, null, true, null);
    }

    public final RequestRecord startProjection(ReceiverEndpoint request, ReceiverReadiness status, String sessionId, String token, String name) {
        return startRequest(request, status, sessionId, token, name, false, null);
    }

    public final RequestRecord startRequest(ReceiverEndpoint request, ReceiverReadiness status, String sessionId, String token, String sessionToken, boolean externalMirror, PendingStartTask pending) {
        ReceiverEndpoint normalizedRequest;
        ReceiverEndpoint replaced = null;
        RequestRecord state;
        RuntimeSessionBridge session;
        synchronized (this) {
            // A disposed pending start whose target is no longer current is dropped with null.
            if (pending != null && pending.disposed && currentRequest != pending.target) {
                return null;
            }
            normalizedRequest = request != null ? request : new ReceiverEndpoint(8000L, "", "", "", "", "");
            if (normalizedRequest.deviceId.length() == 0) {
                return new RequestRecord("", RequestState.FAILED, "INVALID_REQUEST", "requestId is required");
            }
            // A missing readiness is treated as requiring the app to be opened.
            ReceiverReadiness readiness = status != null ? status : ReceiverReadiness.openAppRequired("接收端暂不可用");
            expireStale();
            // These rejections return without touching the current request or its state.
            if (!readiness.selfVisible || readiness.state == ReadinessState.NOT_READY) {
                return new RequestRecord(normalizedRequest.deviceId, RequestState.REJECTED_NOT_READY, "RECEIVER_NOT_READY", readiness.hint);
            }
            if (externalMirror && (!readiness.advertisable || "LEGAL_CONSENT_REQUIRED".equals(readiness.actionType))) {
                return new RequestRecord(normalizedRequest.deviceId, RequestState.REJECTED_NOT_READY, "RECEIVER_NOT_READY", readiness.hint);
            }
            // An external mirror preempts a live request at once, without confirmation. Submitting
            // the same request object again simply returns the current state. The replaced request
            // is kept for notification after the lock is released.
            if (externalMirror && currentRequest != null && currentState != null && !currentState.isTerminal()) {
                if (currentRequest == normalizedRequest) {
                    return currentState;
                }
                replaced = currentRequest;
                currentState = new RequestRecord(currentRequest.deviceId, RequestState.PREEMPTED, "THIRD_PARTY_EXTERNAL_REPLACEMENT", "当前投屏已被第三方投屏替换");
                refreshState();
                recordHistory(currentState);
            }
            // The admission path, taken when sessionId is set, accepts only screen or window
            // pairing codes on a valid request, and checks the proof against the current
            // admissionRevision.
            if (sessionId != null) {
                if (!"screen".equals(normalizedRequest.pairingCode) && !"window".equals(normalizedRequest.pairingCode) || !normalizedRequest.isValid()) {
                    throw ParamsBuilder.failure("INVALID");
                }
                if (!admissionGate.consume(admissionRevision(), mediaClock.nowMillis(), sessionId, token, sessionToken, normalizedRequest.appId)) {
                    // When consume fails: a different app gives OWNER_CHANGED, and an identical
                    // request returns its state as a retry. A newer connectTimeoutMillis proceeds;
                    // an equal or older one gives CONSUMED. For example, current generation 3 and
                    // incoming 4 proceeds, while incoming 3 with another deviceId throws CONSUMED.
                    if (currentRequest == null || !currentRequest.appId.equals(normalizedRequest.appId)) {
                        throw ParamsBuilder.failure("OWNER_CHANGED");
                    }
                    if (currentRequest.connectTimeoutMillis == normalizedRequest.connectTimeoutMillis && currentRequest.readTimeoutMillis == normalizedRequest.readTimeoutMillis && currentRequest.deviceId.equals(normalizedRequest.deviceId)) {
                        return stateFor(normalizedRequest.deviceId);
                    }
                    if (normalizedRequest.connectTimeoutMillis <= currentRequest.connectTimeoutMillis) {
                        throw ParamsBuilder.failure("CONSUMED");
                    }
                }
                // An admitted request preempts the live one without a pending confirmation. The
                // state is now terminal, so the branch below installs the new request fresh.
                if (currentRequest != null && currentState != null && !currentState.isTerminal()) {
                    currentState = new RequestRecord(currentRequest.deviceId, RequestState.PREEMPTED, "USER_CONFIRMED_REPLACEMENT", "当前投屏已被用户确认的新投屏替换");
                    refreshState();
                    recordHistory(currentState);
                }
            }
            if (currentRequest != null && currentState != null && !currentState.isTerminal()) {
                // Same app and generation with a higher readTimeoutMillis replaces the request in
                // place as the next media item. For example, current (A, 2, 10) and incoming (A,
                // 2, 11) is replaced, while a second (A, 2, 10) is queued for confirmation.
                if (currentRequest != null && currentRequest.isValid() && normalizedRequest.isValid()
                    && currentRequest.appId.equals(normalizedRequest.appId)
                    && currentRequest.connectTimeoutMillis == normalizedRequest.connectTimeoutMillis
                    && normalizedRequest.readTimeoutMillis > currentRequest.readTimeoutMillis) {
                    currentRequest = normalizedRequest;
                    startedAt = mediaClock.nowMillis();
                    revision++;
                    activeRequestId = sessionId == null && !externalMirror ? "" : normalizedRequest.deviceId;
                    deadline = expiryClock.nowMillis() + normalizedRequest.heartbeatMillis;
                    currentState = new RequestRecord(normalizedRequest.deviceId, receiverReady ? RequestState.READY_TO_RECEIVE : RequestState.ACCEPTED_PREPARING_UI, "", receiverReady ? "接收端已准备好" : "正在准备下一项媒体");
                    refreshState();
                    state = currentState;
                    session = activeSession;
                } else {
                    // A repeated deviceId returns its existing pending record. A new one waits 30
                    // s for confirmation with a random UUID token and requestSequence as its
                    // conflict revision, both of which isPendingValid checks later.
                    PendingRequest existing = (PendingRequest) pendingRequests.get(normalizedRequest.deviceId);
                    if (existing != null) {
                        return existing.record;
                    }
                    long expiresAtMillis = expiryClock.nowMillis() + 30000L;
                    RequestRecord pendingState = new RequestRecord(normalizedRequest.deviceId, RequestState.WAITING_PREEMPT_CONFIRM, "RECEIVER_BUSY", "接收端正在播放其它投屏内容", true, UUID.randomUUID().toString(), ++requestSequence, displayLabel(currentRequest), currentRequest.modelName, expiresAtMillis);
                    queuePending(new PendingRequest(normalizedRequest, pendingState, currentRequest.deviceId, expiresAtMillis));
                    return pendingState;
                }
            } else {
                currentRequest = normalizedRequest;
                startedAt = mediaClock.nowMillis();
                revision++;
                resumePending = false;
                activeRequestId = sessionId == null && !externalMirror ? "" : normalizedRequest.deviceId;
                deadline = expiryClock.nowMillis() + normalizedRequest.heartbeatMillis;
                // Legal consent is checked before direct play, so a ready receiver still waits for
                // consent.
                if ("LEGAL_CONSENT_REQUIRED".equals(readiness.actionType)) {
                    currentState = new RequestRecord(normalizedRequest.deviceId, RequestState.WAITING_LEGAL_CONSENT, "WAITING_LEGAL_CONSENT", firstNonEmpty(readiness.hint, "同意最新版协议后继续本次投屏"));
                    refreshState();
                } else if (readiness.canDirectPlay && receiverReady) {
                    currentState = new RequestRecord(normalizedRequest.deviceId, RequestState.READY_TO_RECEIVE, "", "接收端已准备好");
                    refreshState();
                } else if (readiness.needsUserAction && "OVERLAY_CONFIRM".equals(readiness.actionType)) {
                    currentState = new RequestRecord(normalizedRequest.deviceId, RequestState.WAITING_USER_CONFIRM, "", readiness.hint);
                    refreshState();
                } else {
                    currentState = new RequestRecord(normalizedRequest.deviceId, RequestState.ACCEPTED_PREPARING_UI, "", "正在打开接收端播放界面");
                    refreshState();
                }
                state = currentState;
                session = activeSession;
            }
        }
        // A pending start hands the request and session back to its task and skips all
        // notifications here.
        if (pending != null) {
            pending.executor = normalizedRequest;
            pending.callback = session;
            return state;
        }
        // Recovery and warning calls for the preempted request run outside the lock, using the
        // session captured with it.
        if (replaced != null && session != null) {
            session.session.recoveryTaskA.isDuplicate(replaced.connectTimeoutMillis, replaced.readTimeoutMillis, replaced.appId);
            if (replaced.isValid()) {
                session.session.statusPublisher.notifyWarning(replaced.deviceId);
            }
        }
        notifyStateChanged(session, normalizedRequest, state);
        // Returns the latest state if the same deviceId is still current, since the state can move
        // on between releasing the lock and taking it again. Otherwise it returns the captured
        // state.
        synchronized (this) {
            if (currentRequest == null || !currentRequest.deviceId.equals(normalizedRequest.deviceId) || currentState == null) {
                return state;
            }
            return currentState;
        }
    }

    /**
     * Installs the request as current in WAITING_LEGAL_CONSENT without preemption handling or
     * readiness checks. An empty deviceId is ignored, and the request must not be null.
     */
    public final void startWaitingConsent(ReceiverEndpoint request) {
        ReceiverEndpoint receiverRequest;
        RequestRecord state;
        RuntimeSessionBridge session;
        synchronized (this) {
            if (request.deviceId.length() == 0) {
                return;
            }
            currentRequest = request;
            startedAt = mediaClock.nowMillis();
            revision++;
            resumePending = false;
            deadline = expiryClock.nowMillis() + currentRequest.heartbeatMillis;
            currentState = new RequestRecord(currentRequest.deviceId, RequestState.WAITING_LEGAL_CONSENT, "WAITING_LEGAL_CONSENT", firstNonEmpty("同意最新版协议后继续本次投屏", "等待用户确认后继续投屏"));
            refreshState();
            receiverRequest = currentRequest;
            state = currentState;
            session = activeSession;
        }
        notifyStateChanged(session, receiverRequest, state);
    }

    /**
     * Returns revision as a ready token, or -1. The first bind for a request records the operation
     * and media ids and, unless the request is ACTIVE, shortens the deadline to 15 s. Later binds
     * succeed only with the same pair: with revision 7, ("op1", "m") gives 7 twice, then ("op2",
     * "m") gives -1.
     */
    public final synchronized long bindMedia(OperationKey operation, String mediaId) {
        RequestRecord state = resolveOperationState(operation);
        if (!matchesCurrent(operation) || state.isTerminal() || state.state != RequestState.READY_TO_RECEIVE && state.state != RequestState.ACTIVE) {
            return -1L;
        }
        if (lastReadyRequest == currentRequest) {
            return operation.operationId.equals(lastMediaId) && (mediaId == null ? "" : mediaId).equals(lastOperationKey) ? revision : -1L;
        }
        lastReadyRequest = currentRequest;
        lastMediaId = operation.operationId;
        lastOperationKey = mediaId == null ? "" : mediaId;
        if (state.state != RequestState.ACTIVE) {
            deadline = expiryClock.nowMillis() + 15_000L;
        }
        return revision;
    }

    public final synchronized RequestRecord cancelRequest(String requestId) {
        expireStale();
        // Pending requests are looked up first, and cancelling one leaves the current request
        // untouched.
        PendingRequest pending = (PendingRequest) pendingRequests.remove(requestId);
        if (pending != null) {
            RequestRecord cancelled = new RequestRecord(requestId, RequestState.CANCELLED, "CANCELLED", "投屏请求已取消");
            recordHistory(cancelled);
            return cancelled;
        }
        if (currentRequest == null || currentState == null || !currentRequest.deviceId.equals(requestId)) {
            return new RequestRecord(requestId, RequestState.UNKNOWN_REQUEST, "UNKNOWN_REQUEST", "投屏请求不存在");
        }
        // A terminal current state is returned unchanged, so repeated cancels are harmless.
        if (currentState.isTerminal()) {
            return currentState;
        }
        resumePending = false;
        if ((requestId == null ? "" : requestId).equals(activeRequestId)) {
            activeRequestId = "";
        }
        currentState = new RequestRecord(requestId, RequestState.CANCELLED, "CANCELLED", "投屏请求已取消");
        refreshState();
        return currentState;
    }

    /**
     * Cancels an issued admission proof. Its status is reported as "cancelled" unless the gate
     * already reports it as consumed.
     */
    public final synchronized LinkedHashMap consumeAdmission(String sessionKey, String sessionId, String token) {
        SessionRecord record = admissionGate.cancel(mediaClock.nowMillis(), sessionKey, sessionId, token);
        if (!"consumed".equals(record.status)) {
            record.status = "cancelled";
        }
        return toStatusMap(record);
    }

    /**
     * Checks run in this order: an unknown id falls back to history, then expiry, then token,
     * revision and previous-request validity together with identity of the expected request, then
     * the blocker. The blocker must not be null. Only when every check passes does the pending
     * request become current.
     */
    public final RequestRecord confirmPending(String requestId, String confirmationToken, long ownerRevision, ReceiverEndpoint expectedRequest, String blocker) {
        RequestRecord state;
        ReceiverEndpoint receiverRequest;
        RuntimeSessionBridge session;
        synchronized (this) {
            expireStale();
            PendingRequest pending = (PendingRequest) pendingRequests.get(requestId);
            if (pending == null) {
                state = (RequestRecord) stateHistory.get(requestId);
                return state != null ? state : new RequestRecord(requestId, RequestState.UNKNOWN_REQUEST, "UNKNOWN_REQUEST", "投屏请求不存在");
            }
            if (expiryClock.nowMillis() > pending.expiresAtMillis) {
                pendingRequests.remove(requestId);
                state = new RequestRecord(requestId, RequestState.EXPIRED, "RECEIVER_PREEMPTION_TIMEOUT", "确认已过期，请重新发起投屏");
                recordHistory(state);
                return state;
            }
            if (!isPendingValid(pending, confirmationToken, ownerRevision) || expectedRequest == null || expectedRequest != pending.request) {
                state = new RequestRecord(requestId, RequestState.FAILED, "RECEIVER_CONFLICT_CHANGED", "接收端当前播放内容已变化，请重新确认");
                pendingRequests.remove(requestId);
                recordHistory(state);
                return state;
            }
            if (!blocker.isEmpty()) {
                pendingRequests.remove(requestId);
                state = new RequestRecord(requestId, RequestState.REJECTED_NOT_READY, blocker, "接收端当前无法接收该投屏，请稍后重试");
                recordHistory(state);
                return state;
            }
            // The outgoing request goes into history, as PREEMPTED unless it had already stopped
            // or ended. currentState is non-null here because isPendingValid requires it.
            if (currentState.state != RequestState.STOPPED && currentState.state != RequestState.ENDED) {
                recordHistory(new RequestRecord(currentRequest.deviceId, RequestState.PREEMPTED, "USER_CONFIRMED_REPLACEMENT", "当前投屏已被用户确认的新投屏替换"));
            } else {
                recordHistory(currentState);
            }
            pendingRequests.remove(requestId);
            currentRequest = pending.request;
            startedAt = mediaClock.nowMillis();
            revision++;
            resumePending = false;
            activeRequestId = currentRequest.deviceId;
            deadline = expiryClock.nowMillis() + currentRequest.heartbeatMillis;
            currentState = new RequestRecord(currentRequest.deviceId, receiverReady ? RequestState.READY_TO_RECEIVE : RequestState.ACCEPTED_PREPARING_UI, "", receiverReady ? "接收端已准备好" : "正在打开接收端播放界面");
            refreshState();
            receiverRequest = currentRequest;
            state = currentState;
            session = activeSession;
        }
        notifyStateChanged(session, receiverRequest, state);
        return state;
    }

    /**
     * Resolves the expected request under the lock, then asks the resource admission control
     * outside the lock, and only for requests whose manufacturer or nonce is webPage.
     * confirmPending validates everything again under the lock, so changes made in between are
     * caught. A null expected request leads to a failure or expiry result there.
     */
    public final RequestRecord confirmPendingWithResource(String requestId, String confirmationToken, long ownerRevision, AvTransportStopper resourceState) {
        ReceiverEndpoint expectedRequest;
        synchronized (this) {
            expireStale();
            PendingRequest pending = (PendingRequest) pendingRequests.get(requestId);
            expectedRequest = pending == null || expiryClock.nowMillis() > pending.expiresAtMillis || !isPendingValid(pending, confirmationToken, ownerRevision)
                ? null
                : pending.request;
        }
        String blocker;
        if (expectedRequest == null) {
            blocker = "";
        } else {
            CastExtensionService owner = resourceState.owner;
            if (!"webPage".equalsIgnoreCase(expectedRequest.manufacturer) && !"webPage".equalsIgnoreCase(expectedRequest.nonce)) {
                blocker = "";
            } else {
                blocker = owner.admissionControl.resourceAdmissionReason();
            }
            if (blocker == null) {
                blocker = "";
            }
        }
        return confirmPending(requestId, confirmationToken, ownerRevision, expectedRequest, blocker);
    }

    /**
     * The caller's token and revision must equal those stored in the pending record. The request
     * that was current when the conflict was queued must still be current, and must be live or
     * merely STOPPED or ENDED.
     */
    public final boolean isPendingValid(PendingRequest pending, String token, long ownerRevision) {
        RequestRecord state = pending.record;
        String requestedToken = token == null ? "" : token;
        return state.reason.equals(requestedToken)
            && state.conflictRevision == ownerRevision
            && currentRequest != null
            && currentState != null
            && (!currentState.isTerminal() || currentState.state == RequestState.STOPPED || currentState.state == RequestState.ENDED)
            && currentRequest.deviceId.equals(pending.previousRequestId);
    }

    public final synchronized FlagState activeMediaControl(OperationKey operation) {
        RequestRecord state = resolveOperationState(operation);
        // resolveOperationState has already run expireStale. A control whose sending was disabled
        // by refreshState is not handed out.
        return !matchesCurrent(operation) || state.isTerminal() || mediaControl == null || !mediaControl.sendable
            ? null
            : mediaControl;
    }

    /**
     * Callers hold the lock. Pending entries past their expiry move to history as EXPIRED. The
     * comparison is strict, so with deadline 9000 the request is still live at 9000 and expires at
     * 9001.
     */
    public final void expireStale() {
        long now = expiryClock.nowMillis();
        Iterator iterator = pendingRequests.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingRequest pending = (PendingRequest) ((Map.Entry) iterator.next()).getValue();
            if (now > pending.expiresAtMillis) {
                recordHistory(new RequestRecord(pending.request.deviceId, RequestState.EXPIRED, "RECEIVER_PREEMPTION_TIMEOUT", "确认已过期，请重新发起投屏"));
                iterator.remove();
            }
        }
        if (currentRequest == null || currentState == null || currentState.isTerminal() || expiryClock.nowMillis() <= deadline) {
            return;
        }
        currentState = new RequestRecord(
            currentRequest.deviceId,
            RequestState.EXPIRED,
            lastReadyRequest == currentRequest ? "MEDIA_PREPARATION_TIMEOUT" : "RECEIVER_UI_NOT_READY",
            lastReadyRequest == currentRequest ? "媒体准备超时" : "接收端播放界面未准备好"
        );
        refreshState();
        activeRequestId = "";
    }

    /**
     * A null currentRequest gives UNKNOWN_REQUEST, and an already terminal state is returned
     * unchanged instead of being overwritten.
     */
    public final synchronized RequestRecord failCurrent(String reason, String message) {
        expireStale();
        if (currentRequest == null) {
            return new RequestRecord("", RequestState.UNKNOWN_REQUEST, "UNKNOWN_REQUEST", "投屏请求不存在");
        }
        if (currentState != null && currentState.isTerminal()) {
            return currentState;
        }
        currentState = new RequestRecord(currentRequest.deviceId, RequestState.FAILED, reason, message);
        refreshState();
        resumePending = false;
        activeRequestId = "";
        return currentState;
    }

    public final synchronized RequestRecord failIfCurrent(ReceiverEndpoint request, String reason, String message) {
        if (request == null || request != currentRequest) {
            return null;
        }
        return failCurrent(reason, message);
    }

    /**
     * Collects the current request and every pending request that match the operation. Two matches
     * with different deviceIds give an ambiguous result, while matches sharing one deviceId count
     * once. Callers hold the lock.
     */
    public final TaskQueue findOperationTarget(OperationKey operation) {
        ReceiverEndpoint target = matchesOperation(currentRequest, operation) ? currentRequest : null;
        Iterator iterator = pendingRequests.values().iterator();
        while (iterator.hasNext()) {
            PendingRequest pending = (PendingRequest) iterator.next();
            ReceiverEndpoint request = pending == null ? null : pending.request;
            if (!matchesOperation(request, operation)) {
                continue;
            }
            if (target != null && !target.deviceId.equals(request.deviceId)) {
                return new TaskQueue(null, true);
            }
            target = request;
        }
        return new TaskQueue(target, false);
    }

    public final synchronized ReceiverEndpoint getCurrentRequest() {
        expireStale();
        return currentRequest;
    }

    public final synchronized RequestRecord getCurrentState() {
        expireStale();
        return currentState;
    }

    public final synchronized RequestRecord resolveOperationState(OperationKey operation) {
        // An unbound or null operation is never resolved, and expiry is not even run for it.
        if (operation == null || !operation.isBound()) {
            return new RequestRecord(
                operation == null ? "" : operation.operationId,
                RequestState.UNKNOWN_REQUEST,
                "UNBOUND_MEDIA_OPERATION",
                "媒体操作未绑定投屏请求"
            );
        }
        expireStale();
        TaskQueue result = findOperationTarget(operation);
        if (result.ambiguous) {
            return new RequestRecord(operation.operationId, RequestState.UNKNOWN_REQUEST, "MEDIA_OPERATION_BINDING_AMBIGUOUS", "媒体操作匹配到多个投屏请求");
        }
        ReceiverEndpoint target = (ReceiverEndpoint) result.target;
        if (target == null) {
            return new RequestRecord(operation.operationId, RequestState.UNKNOWN_REQUEST, "MEDIA_OPERATION_BINDING_NOT_FOUND", "媒体操作未匹配到投屏请求");
        }
        // stateFor reports ACCEPTED_PREPARING_UI as PREPARING_UI for the resolved target.
        return stateFor(target.deviceId);
    }

    public final synchronized TrackDescriptor getSourceInfo() {
        // Answers only for a live external-mirror request within its deadline. Everything else
        // gives TrackDescriptor.EMPTY.
        if (currentRequest != null && currentState != null && !currentState.isTerminal()
            && "external-mirror".equals(currentRequest.pairingCode) && expiryClock.nowMillis() <= deadline) {
            // Maps the request state, by its position in RequestState, to a mirror status code.
            int ordinal = currentState.state.ordinal();
            int status = 3;
            // Ordinals 0 and 7 give status 3, ordinals 8 and 9 give status 4, and any other
            // ordinal gives EMPTY. The elapsed time since startedAt is clamped at zero.
            if (ordinal != 0 && ordinal != 7) {
                if (ordinal != 8 && ordinal != 9) {
                    return TrackDescriptor.EMPTY;
                }
                status = 4;
            }
            return new TrackDescriptor(status, Math.max(0L, mediaClock.nowMillis() - startedAt), currentRequest.deviceId);
        }
        return TrackDescriptor.EMPTY;
    }

    /**
     * Looks in the pending queue, then the current request, then history, and falls back to
     * UNKNOWN_REQUEST.
     */
    public final synchronized RequestRecord stateFor(String requestId) {
        expireStale();
        PendingRequest pending = (PendingRequest) pendingRequests.get(requestId);
        if (pending != null) {
            return pending.record;
        }
        if (currentState != null && currentRequest != null && currentRequest.deviceId.equals(requestId)) {
            if (currentState.state == RequestState.ACCEPTED_PREPARING_UI) {
                // The internal ACCEPTED_PREPARING_UI state is reported as PREPARING_UI, carrying
                // over the current record's message.
                return new RequestRecord(currentState.requestId, RequestState.PREPARING_UI, "", currentState.sessionId);
            }
            return currentState;
        }
        RequestRecord history = (RequestRecord) stateHistory.get(requestId);
        if (history != null) {
            return history;
        }
        return new RequestRecord(requestId, RequestState.UNKNOWN_REQUEST, "UNKNOWN_REQUEST", "投屏请求不存在");
    }

    /**
     * Requests whose deviceName is third-party-dlna are never live. Otherwise a case-insensitive
     * "live" or "rtsp" substring in manufacturer or location counts: a manufacturer of "LiveTV"
     * gives true. This method reads currentRequest without taking the lock.
     */
    public final boolean isLiveStream() {
        if (currentRequest == null) {
            return false;
        }
        if ("third-party-dlna".equals(currentRequest.deviceName)) {
            return false;
        }
        String family = currentRequest.manufacturer.toLowerCase(Locale.ROOT);
        String location = currentRequest.location.toLowerCase(Locale.ROOT);
        return family.contains("live") || family.contains("rtsp") || location.contains("live") || location.contains("rtsp");
    }

    /**
     * Callers hold the lock. When the queue grows past four, the oldest entries are recorded as
     * CANCELLED in history.
     */
    public final void queuePending(PendingRequest pending) {
        pendingRequests.put(pending.request.deviceId, pending);
        while (pendingRequests.size() > 4) {
            String firstId = (String) pendingRequests.keySet().iterator().next();
            PendingRequest removed = (PendingRequest) pendingRequests.remove(firstId);
            if (removed != null) {
                recordHistory(new RequestRecord(removed.request.deviceId, RequestState.CANCELLED, "CANCELLED", "投屏请求已被新的待确认请求替换"));
            }
        }
    }

    /**
     * readyRevision must be the positive token from bindMedia for the current revision, so the -1
     * failure value never passes. The same operation and media pair must still be bound to the
     * current request object, which must be READY_TO_RECEIVE or ACTIVE.
     */
    public final synchronized boolean isFreshReady(long readyRevision, OperationKey operation, String mediaId) {
        RequestRecord state = resolveOperationState(operation);
        return readyRevision > 0L
            && readyRevision == revision
            && lastReadyRequest == currentRequest
            && matchesCurrent(operation)
            && operation.operationId.equals(lastMediaId)
            && (mediaId == null ? "" : mediaId).equals(lastOperationKey)
            && !state.isTerminal()
            && (state.state == RequestState.READY_TO_RECEIVE || state.state == RequestState.ACTIVE);
    }

    public final synchronized boolean isReceiverReady() {
        return receiverReady;
    }

    /**
     * Serves placeholder requests, which lack the binding fields and so cannot be reached through
     * an OperationKey. The caller must hold the exact current request object.
     */
    public final synchronized FlagState activeMediaControlFor(ReceiverEndpoint request) {
        expireStale();
        if (request != currentRequest || !isPlaceholderRequest(request) || currentState == null || currentState.isTerminal() || mediaControl == null || !mediaControl.sendable) {
            return null;
        }
        return mediaControl;
    }

    /**
     * An operation that does not match leaves the state unchanged and returns it.
     */
    public final synchronized RequestRecord ensurePlaying(OperationKey operation) {
        expireStale();
        if (!matchesCurrent(operation)) {
            return currentState;
        }
        return markActive("媒体投屏正在播放");
    }

    public final synchronized RequestRecord markActive(String reason) {
        if (currentRequest == null || currentState == null) {
            return currentState;
        }
        // EXPIRED is the only terminal state that can be revived to ACTIVE. Activation also
        // removes the deadline and clears activeRequestId.
        if (currentState.isTerminal() && currentState.state != RequestState.EXPIRED) {
            return currentState;
        }
        deadline = Long.MAX_VALUE;
        resumePending = false;
        activeRequestId = "";
        currentState = new RequestRecord(currentRequest.deviceId, RequestState.ACTIVE, "", firstNonEmpty(reason, "投屏正在播放"));
        refreshState();
        return currentState;
    }

    public final synchronized boolean markMirrorConnecting(ReceiverEndpoint request) {
        expireStale();
        // Only a ready receiver holding the current external-mirror request in READY_TO_RECEIVE
        // can move it to ACTIVE this way.
        if (request == null || request != currentRequest || !receiverReady || currentState == null || currentState.state != RequestState.READY_TO_RECEIVE || !"external-mirror".equals(request.pairingCode)) {
            return false;
        }
        markActive("镜像正在连接");
        return true;
    }
}
