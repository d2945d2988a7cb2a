/*
 * Serves the runtime.play.v1 capability. handle routes each RuntimeCommand by the command id in
 * value to start, restore, event, advanceTime or terminate a play flow. Flows are NativeSession
 * instances wrapped in SessionHandle and kept in sessions under the request's business session id,
 * with at most 8 at once. handle, close, describe and the snapshot and view reads synchronize on
 * the service, so the map and the closed flag change under one monitor, while each NativeSession's
 * lock guards its handle. Command outcomes come back as ReceiverQueue values rather than as thrown
 * exceptions.
 */
package com.pelvilia.receiver.screenruntime.play;

import app.cache.net.ReceiverQueue;

import app.runtime.control.BusinessSession;
import app.runtime.control.CapabilityCategory;
import app.runtime.control.CapabilityDescriptor;
import app.runtime.control.CapabilityKind;
import app.runtime.control.CommandOptions;
import app.runtime.control.ErrorCode;
import app.runtime.control.PlayCapability;
import app.runtime.control.RequestContext;
import app.runtime.control.RuntimeCommand;

import playback.events.PlayerBundleFactory;

import R.RuntimeCoreHandler;

import analytics.AnalyticsListener2;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayRuntimeService implements PlayCapability, AutoCloseable {

    public final RuntimeCoreHandler host;
    /**
     * Maps business session id to SessionHandle in insertion order; snapshot and the view methods
     * look it up by flow id.
     */
    public final LinkedHashMap sessions;
    /**
     * Set once by close and never cleared. From then on, handle answers unavailable and describe
     * leaves out the PLAY entry.
     */
    public boolean closed;
    public final AnalyticsListener2 factory;


    public PlayRuntimeService(RuntimeCoreHandler runtimeCoreHandler) {
        factory = new AnalyticsListener2(3);
        this.sessions = new LinkedHashMap();
        this.host = runtimeCoreHandler;

    }

    public synchronized CapabilityDescriptor describe(CommandOptions options) {
        boolean isClosed = closed;
        EnumMap enumMap = new EnumMap(CapabilityKind.class);
        if (!isClosed) {
            enumMap.put(CapabilityKind.PLAY, this);

        }
        // The third argument is 3 while the service is open and 1 once it is closed. A closed
        // service or null options falls back to CommandOptions.DEFAULT.
        return new CapabilityDescriptor("runtime.play.v1", CapabilityCategory.PLAYBACK, !isClosed ? 3 : 1, Collections.singletonList("runtime.core.v2"), isClosed || options == null ? CommandOptions.DEFAULT : options, enumMap);
    }

    @Override
    public synchronized ReceiverQueue handle(RuntimeCommand runtimeCommand) {
        SessionHandle sessionHandle;
        if (closed) {
            return ReceiverQueue.unavailable((RequestContext) runtimeCommand.data);
        }
        // Checks run in order: closed, then deadline, then capability and generation, all before
        // any session lookup or native call.
        if (runtimeCommand.isDueAt(System.currentTimeMillis())) {
            return rejection((RequestContext) runtimeCommand.data, 4, "deadlineExpired", "Play command deadline expired");
        }
        ReceiverQueue checkCapability = checkCapability((RequestContext) runtimeCommand.data);
        if (checkCapability == null) {
            try {
                // Start and restore are handled before the session lookup because they create the
                // entry that the later commands need.
                if ("runtime.play.start.v1".equals((String) runtimeCommand.value)) {
                    return startFlow(runtimeCommand, false);
                }

                if ("runtime.play.restore.v1".equals((String) runtimeCommand.value)) {
                    return startFlow(runtimeCommand, true);

                }
                SessionHandle activeSession = (SessionHandle) sessions.get(((RequestContext) runtimeCommand.data).businessSessionId);
                if (activeSession == null) {
                    return rejection((RequestContext) runtimeCommand.data, 3, "flowNotFound", "Play flow is not active");

                }
                if ("runtime.play.event.v1".equals((String) runtimeCommand.value)) {
                    RequestContext requestContext = (RequestContext) runtimeCommand.data;
                    NativeSession nativeSession = activeSession.session;
                    String eventJson = (String) runtimeCommand.text;

                    // Kind 2 selects applyEvent. parseReply reads the reply, not parseResponse, so
                    // only ok and error matter here.
                    return parseReply(requestContext, nativeSession.execute(new BridgeCall(eventJson, 2)));

                }
                sessionHandle = activeSession;
                if (!"runtime.play.advanceTime.v1".equals((String) runtimeCommand.value)) {

                    // The entry is removed before close, so the flow is gone from the map even if
                    // close throws.
                    if ("runtime.play.terminate.v1".equals((String) runtimeCommand.value)) {
                        sessions.remove(sessionHandle.sessionId);
                        sessionHandle.close();
                        RequestContext requestContext = (RequestContext) runtimeCommand.data;

                        return new ReceiverQueue(requestContext, 2, false, ErrorCode.EMPTY);


                    }
                    return rejection((RequestContext) runtimeCommand.data, 3, "unsupportedCommand", "Unsupported Play command");
                }
                RequestContext requestContext = (RequestContext) runtimeCommand.data;
                NativeSession nativeSession = sessionHandle.session;
                String timeJson = (String) runtimeCommand.text;

                return parseReply(requestContext, nativeSession.execute(new BridgeCall(timeJson, 1)));

            } catch (RuntimeException e) {

                // Every RuntimeException becomes status 6 playFailure, carrying the exception's
                // message or an empty string. That includes the empty-request and zero-handle
                // errors from the NativeSession constructor and the closed-client and
                // empty-response errors from execute.
                RequestContext requestContext = (RequestContext) runtimeCommand.data;
                StringBuilder sb = new StringBuilder();

                sb.append(e.getMessage() == null ? "" : e.getMessage());

                return rejection(requestContext, 6, "playFailure", sb.toString());

            }
        }
        return checkCapability;
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        // Each SessionHandle.close terminates its native handle and then destroys it. The map is
        // cleared only after the loop finishes.
        closed = true;
        Iterator it = sessions.values().iterator();

        while (it.hasNext()) {
            ((SessionHandle) it.next()).close();

        }
        sessions.clear();
    }

    public synchronized String snapshot(String flowId) {
        // A null flow id is looked up as the empty string. An unknown flow returns "{}" instead of
        // an error, and so do the view methods below.
        SessionHandle sessionHandle = (SessionHandle) sessions.get(flowId == null ? "" : flowId);
        if (sessionHandle == null) {
            return "{}";
        }
        // The operation built by PlayerBundleFactory(16) runs through execute. parseResponse then
        // unwraps the snapshot field, or throws on ok false.
        return NativeSession.parseResponse(sessionHandle.session.execute(new PlayerBundleFactory(16)));
    }

    /**
     * Only handle calls this, so it runs under the service monitor. The duplicate check comes
     * before the limit, so an existing id reports flowAlreadyStarted even with 8 flows open.
     */
    public ReceiverQueue startFlow(RuntimeCommand runtimeCommand, boolean isRestore) {
        RequestContext requestContext = (RequestContext) runtimeCommand.data;
        LinkedHashMap linkedHashMap = sessions;
        if (((SessionHandle) linkedHashMap.get(requestContext.businessSessionId)) != null) {
            return rejection(requestContext, 3, "flowAlreadyStarted", "Play flow already exists");

        }
        if (linkedHashMap.size() >= 8) {
            return rejection(requestContext, 3, "sessionLimit", "Play session limit reached");

        }
        String requestJson = (String) runtimeCommand.text;

        if (isRestore) {
            this.factory.getClass();
            // If the NativeSession constructor throws, put never runs, so no partial entry is left
            // behind.
            linkedHashMap.put(requestContext.businessSessionId, new SessionHandle(requestContext.businessSessionId, new NativeSession(new JniRuntimePlayBridge(), requestJson, true)));


        } else {

            this.factory.getClass();
            linkedHashMap.put(requestContext.businessSessionId, new SessionHandle(requestContext.businessSessionId, new NativeSession(new JniRuntimePlayBridge(), requestJson, false)));
        }
        return new ReceiverQueue(requestContext, 2, false, ErrorCode.EMPTY);

    }

    public synchronized String participantView(String flowId, String participantId) {
        SessionHandle sessionHandle = (SessionHandle) sessions.get(flowId == null ? "" : flowId);
        if (sessionHandle == null) {
            return "{}";
        }
        NativeSession nativeSession = sessionHandle.session;
        StringBuilder sb = new StringBuilder();

        // Builds the participant id as a JSON object: for p1 the payload is
        // {"participantId":"p1"}. quote escapes embedded quotes and backslashes, and null becomes
        // an empty string.
        sb.append("{\"participantId\":");

        sb.append(JSONObject.quote(participantId == null ? "" : participantId));
        sb.append("}");
        return NativeSession.parseResponse(nativeSession.execute(new BridgeCall(sb.toString(), 0)));

    }

    public synchronized String hostView(String flowId) {
        SessionHandle sessionHandle = (SessionHandle) sessions.get(flowId == null ? "" : flowId);

        if (sessionHandle == null) {
            return "{}";
        }

        return NativeSession.parseResponse(sessionHandle.session.execute(new PlayerBundleFactory(15)));
    }

    public synchronized String publicView(String flowId) {
        SessionHandle sessionHandle = (SessionHandle) sessions.get(flowId == null ? "" : flowId);
        if (sessionHandle == null) {
            return "{}";
        }
        return NativeSession.parseResponse(sessionHandle.session.execute(new PlayerBundleFactory(14)));
    }

    /**
     * Returns null when the command may proceed. The capability id must be runtime.play.v1, and
     * the host's BusinessSession snapshot must be active with a generation equal to
     * receiverGeneration; otherwise the result is a status 3 rejection.
     */
    public ReceiverQueue checkCapability(RequestContext requestContext) {
        if (!"runtime.play.v1".equals(requestContext.capabilityId)) {
            return rejection(requestContext, 3, "capabilityMismatch", "Play capability does not match");

        }
        BusinessSession businessSession = host.readSnapshot(requestContext.businessSessionId);
        if (businessSession.isActive() && businessSession.generation == requestContext.receiverGeneration) {
            return null;
        }
        return rejection(requestContext, 3, "sessionNotActive", "BusinessSession is not active for this generation");

    }

    /**
     * {"ok":true} gives status 2 with no error. {"ok":false,"error":{"code":"x"}} gives status 3
     * with code x and an empty message. With no error object the code is nativeRejected, and
     * unparsable JSON gives status 6.
     */
    public static ReceiverQueue parseReply(RequestContext requestContext, String responseJson) {
        try {
            JSONObject response = new JSONObject(responseJson);
            if (response.optBoolean("ok", false)) {
                return new ReceiverQueue(requestContext, 2, false, ErrorCode.EMPTY);

            }
            JSONObject error = response.optJSONObject("error");
            String code = error == null ? "nativeRejected" : error.optString("code", "nativeRejected");
            return rejection(requestContext, 3, code,
                    error == null ? "Play reducer rejected the request" : error.optString("message", ""));
        } catch (JSONException e) {
            return rejection(requestContext, 6, "invalidNativeResponse", "Play reducer returned invalid JSON");

        }
    }
    /**
     * Rejections are built here, with runtime.play as the first ErrorCode argument and the boolean
     * flag set to true.
     */
    public static ReceiverQueue rejection(RequestContext requestContext, int status, String code, String message) {
        return new ReceiverQueue(requestContext, status, true, new ErrorCode("runtime.play", code, message, false));
    }

}
