/*
 * Stand-in for the native library cast_receiver_android_live_ffi (an outside engine, not in the checkout): a Robolectric
 * shadow of the JNI class JniRuntimeCoreBridge, registered in robolectric.properties. Plain: it keeps handles and the state
 * the Java side hands it, and answers in the shapes the Java side reads; no protocol, cryptography or decoding.
 * Per handle it keeps the business sessions that CREATE_SESSION commands name (the owner controller they carry, with
 * every permission), counts a revision per applied EXECUTE (an END command ends the session, an ATTACH_CONTROLLER one
 * keeps the controller it carries), answers snapshots in the
 * shape RuntimeCoreHandler reads and exports / restores the sessions as its persistence.
 */
package com.pelvilia.receiver.screenruntime.core;

import app.runtime.control.Permission;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.pelvilia.receiver.screenruntime.core.JniRuntimeCoreBridge", isInAndroidSdk = false)
public class ShadowJniRuntimeCoreBridge {
    private static final AtomicLong nextHandle = new AtomicLong();
    /** Per handle: businessSessionId -> the session's snapshot. */
    private static final Map<Long, JSONObject> handles = new ConcurrentHashMap<>();

    @Implementation
    protected static int nativeApiVersion() {
        return 2;
    }

    @Implementation
    protected static long nativeCreate(String configJson) {
        long handle = nextHandle.incrementAndGet();
        handles.put(handle, new JSONObject());
        return handle;
    }

    @Implementation
    protected static long nativeRestore(String stateJson) {
        try {
            JSONObject sessions = new JSONObject(stateJson).getJSONObject("persistence").optJSONObject("sessions");
            long handle = nextHandle.incrementAndGet();
            handles.put(handle, sessions == null ? new JSONObject() : sessions);
            return handle;
        } catch (JSONException invalid) {
            return 0L;
        }
    }

    @Implementation
    protected static void nativeDestroy(long handle) {
        handles.remove(handle);
    }

    @Implementation
    protected static String nativeApply(long handle, String commandJson) {
        JSONObject sessions = handles.get(handle);
        if (sessions == null) {
            return error("handleClosed");
        }
        try {
            JSONObject apply = new JSONObject(commandJson);
            JSONObject command = apply.getJSONObject("command");
            String sessionId = command.getString("businessSessionId");
            synchronized (sessions) {
                JSONObject session = sessions.optJSONObject(sessionId);
                if ("CREATE_SESSION".equals(apply.getString("type"))) {
                    if (session != null && "ACTIVE".equals(session.getString("lifecycle"))) {
                        return error("sessionAlreadyActive");
                    }
                    JSONArray permissions = new JSONArray();
                    for (Permission permission : Permission.values()) {
                        permissions.put(permission.name());
                    }
                    String ownerId = command.getString("ownerControllerId");
                    JSONObject owner = new JSONObject().put("controllerId", ownerId)
                            .put("subjectId", command.getString("ownerSubjectId")).put("generation", 1L)
                            .put("accessRole", "OWNER").put("effectivePermissions", permissions)
                            .put("delegablePermissions", permissions);
                    sessions.put(sessionId, new JSONObject().put("businessSessionId", sessionId)
                            .put("lifecycle", "ACTIVE").put("receiverGeneration", command.getLong("receiverGeneration"))
                            .put("revision", 1L).put("publisherId", command.optString("publisherId"))
                            .put("expiresAtEpochMs", command.optLong("expiresAtEpochMs"))
                            .put("controllers", new JSONObject().put(ownerId, owner)));
                } else {
                    if (session == null || !"ACTIVE".equals(session.getString("lifecycle"))) {
                        return error("sessionNotActive");
                    }
                    JSONObject executed = command.optJSONObject("command");
                    session.put("revision", session.getLong("revision") + 1L);
                    if (executed != null && "END".equals(executed.optString("type"))) {
                        session.put("lifecycle", "ENDED");
                    } else if (executed != null && "ATTACH_CONTROLLER".equals(executed.optString("type"))) {
                        JSONObject controller = new JSONObject(executed.toString());
                        controller.remove("type");
                        session.getJSONObject("controllers").put(controller.getString("controllerId"), controller);
                    }
                }
                return new JSONObject().put("ok", true).put("revision", sessions.getJSONObject(sessionId).getLong("revision"))
                        .toString();
            }
        } catch (JSONException invalid) {
            return error("invalidCommand");
        }
    }

    @Implementation
    protected static String nativeSnapshot(long handle, String requestJson) {
        JSONObject sessions = handles.get(handle);
        try {
            String sessionId = new JSONObject(requestJson).getString("businessSessionId");
            synchronized (sessions) {
                JSONObject session = sessions.optJSONObject(sessionId);
                return session == null ? error("sessionNotFound")
                        : new JSONObject().put("ok", true).put("snapshot", new JSONObject(session.toString())).toString();
            }
        } catch (JSONException | NullPointerException invalid) {
            return error("invalidRequest");
        }
    }

    @Implementation
    protected static String nativeExportPersistence(long handle, String requestJson) {
        JSONObject sessions = handles.get(handle);
        if (sessions == null) {
            return error("handleClosed");
        }
        try {
            synchronized (sessions) {
                return new JSONObject().put("ok", true).put("persistence", new JSONObject()
                        .put("persistedAtEpochMs", new JSONObject(requestJson).getLong("persistedAtEpochMs"))
                        .put("sessions", new JSONObject(sessions.toString()))).toString();
            }
        } catch (JSONException invalid) {
            return error("invalidRequest");
        }
    }

    private static String error(String code) {
        return "{\"ok\":false,\"error\":{\"code\":\"" + code + "\",\"message\":\"Runtime Core stand-in: " + code + "\"}}";
    }
}
