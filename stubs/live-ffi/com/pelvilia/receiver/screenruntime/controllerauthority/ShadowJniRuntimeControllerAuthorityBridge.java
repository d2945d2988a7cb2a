/*
 * Stand-in for the native library cast_receiver_android_live_ffi (an outside engine, not in the checkout): a Robolectric
 * shadow of the JNI class JniRuntimeControllerAuthorityBridge, registered in robolectric.properties. Plain: it keeps handles and the state
 * the Java side hands it, and answers in the shapes the Java side reads; no protocol, cryptography or decoding.
 * Per handle it keeps the owner bootstraps it was handed; a redeem (resume) names a kept owner by session, controller
 * and its bootstrap (resume) token and is granted that owner's identity.
 */
package com.pelvilia.receiver.screenruntime.controllerauthority;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.pelvilia.receiver.screenruntime.controllerauthority.JniRuntimeControllerAuthorityBridge", isInAndroidSdk = false)
public class ShadowJniRuntimeControllerAuthorityBridge {
    private static final AtomicLong nextHandle = new AtomicLong();
    /** Per handle: the owner bootstrap requests it keeps. */
    private static final Map<Long, JSONArray> handles = new ConcurrentHashMap<>();

    @Implementation
    protected static int nativeApiVersion() {
        return 1;
    }

    @Implementation
    protected static long nativeCreate(String requestJson) {
        return open(new JSONArray());
    }

    @Implementation
    protected static long nativeRestore(String requestJson) {
        try {
            return open(new JSONObject(requestJson).getJSONObject("state").getJSONArray("owners"));
        } catch (JSONException invalid) {
            return 0L;
        }
    }

    @Implementation
    protected static void nativeDestroy(long handle) {
        handles.remove(handle);
    }

    @Implementation
    protected static String nativeSnapshot(long handle, String requestJson) {
        JSONArray owners = handles.get(handle);
        try {
            synchronized (owners) {
                return new JSONObject().put("ok", true).put("state", new JSONObject()
                        .put("persistedAtEpochMs", new JSONObject(requestJson).getLong("persistedAtEpochMs"))
                        .put("owners", new JSONArray(owners.toString()))).toString();
            }
        } catch (JSONException | NullPointerException invalid) {
            return error("invalidRequest");
        }
    }

    @Implementation
    protected static String nativeRegisterOwner(long handle, String requestJson) {
        JSONArray owners = handles.get(handle);
        try {
            JSONObject owner = new JSONObject(requestJson).getJSONObject("request");
            synchronized (owners) {
                remove(owners, owner.getString("businessSessionId"), owner.getString("controllerId"));
                owners.put(owner);
            }
            return new JSONObject().put("ok", true).put("businessSessionId", owner.getString("businessSessionId")).toString();
        } catch (JSONException | NullPointerException invalid) {
            return error("invalidRequest");
        }
    }

    @Implementation
    protected static String nativeRedeemOwner(long handle, String requestJson) {
        return grant(handle, requestJson, "bootstrapToken");
    }

    @Implementation
    protected static String nativeResumeOwner(long handle, String requestJson) {
        return grant(handle, requestJson, "resumeToken");
    }

    @Implementation
    protected static String nativeRemoveSession(long handle, String requestJson) {
        JSONArray owners = handles.get(handle);
        try {
            String sessionId = new JSONObject(requestJson).getString("businessSessionId");
            int removed;
            synchronized (owners) {
                removed = remove(owners, sessionId, null);
            }
            return new JSONObject().put("ok", true).put("removedOwnerCount", removed).toString();
        } catch (JSONException | NullPointerException invalid) {
            return error("invalidRequest");
        }
    }

    private static String grant(long handle, String requestJson, String tokenName) {
        JSONArray owners = handles.get(handle);
        try {
            JSONObject request = new JSONObject(requestJson).getJSONObject("request");
            synchronized (owners) {
                for (int index = 0; index < owners.length(); index++) {
                    JSONObject owner = owners.getJSONObject(index);
                    if (owner.getString("businessSessionId").equals(request.optString("businessSessionId"))
                            && owner.getString("controllerId").equals(request.optString("controllerId"))
                            && owner.getString(tokenName).equals(request.optString(tokenName))) {
                        return new JSONObject().put("ok", true).put("grant", new JSONObject()
                                .put("businessSessionId", owner.getString("businessSessionId"))
                                .put("receiverGeneration", owner.getLong("receiverGeneration"))
                                .put("controllerId", owner.getString("controllerId"))
                                .put("subjectId", owner.getString("subjectId"))
                                .put("route", owner.optJSONObject("route"))).toString();
                    }
                }
            }
            return error("ownerNotFound");
        } catch (JSONException | NullPointerException invalid) {
            return error("invalidRequest");
        }
    }

    /** Drops the owners of the session (of one controller when controllerId is given); returns how many. */
    private static int remove(JSONArray owners, String sessionId, String controllerId) throws JSONException {
        int removed = 0;
        for (int index = owners.length() - 1; index >= 0; index--) {
            JSONObject owner = owners.getJSONObject(index);
            if (owner.getString("businessSessionId").equals(sessionId)
                    && (controllerId == null || owner.getString("controllerId").equals(controllerId))) {
                owners.remove(index);
                removed++;
            }
        }
        return removed;
    }

    private static long open(JSONArray owners) {
        long handle = nextHandle.incrementAndGet();
        handles.put(handle, owners);
        return handle;
    }

    private static String error(String code) {
        return "{\"ok\":false,\"error\":{\"code\":\"" + code + "\",\"message\":\"Controller authority stand-in: " + code + "\"}}";
    }
}
