/*
 * Stand-in for the native library cast_receiver_android_live_ffi (an outside engine, not in the checkout): a Robolectric
 * shadow of the JNI class JniRuntimePlayBridge, registered in robolectric.properties. Plain: it keeps handles and the state
 * the Java side hands it, and answers in the shapes the Java side reads; no protocol, cryptography or decoding.
 * A flow is its manifest's package and entry scene at the start time it was handed (or the snapshot it was restored
 * from); events and time advances are kept (sequence, logical time, a revision per change) and not reduced; every
 * view is that kept state.
 */
package com.pelvilia.receiver.screenruntime.play;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.pelvilia.receiver.screenruntime.play.JniRuntimePlayBridge", isInAndroidSdk = false)
public class ShadowJniRuntimePlayBridge {
    private static final AtomicLong nextHandle = new AtomicLong();
    private static final Map<Long, JSONObject> flows = new ConcurrentHashMap<>();

    @Implementation
    protected static int nativeApiVersion() {
        return 1;
    }

    @Implementation
    protected static long nativeCreate(String requestJson) {
        try {
            JSONObject request = new JSONObject(requestJson);
            JSONObject manifest = request.getJSONObject("manifest");
            JSONObject flow = manifest.getJSONObject("flow");
            return open(new JSONObject().put("packageId", manifest.getString("packageId"))
                    .put("flowId", flow.getString("flowId")).put("currentSceneId", flow.getString("entrySceneId"))
                    .put("logicalTimeMs", request.optLong("startLogicalTimeMs", 0L)).put("lastEventSequence", 0L)
                    .put("revision", 1L).put("terminated", false).put("events", new JSONArray()));
        } catch (JSONException invalid) {
            return 0L;
        }
    }

    @Implementation
    protected static long nativeRestore(String snapshotJson) {
        try {
            return open(new JSONObject(snapshotJson).getJSONObject("snapshot"));
        } catch (JSONException invalid) {
            return 0L;
        }
    }

    @Implementation
    protected static void nativeDestroy(long handle) {
        flows.remove(handle);
    }

    @Implementation
    protected static void nativeTerminate(long handle) {
        change(handle, "terminated", true);
    }

    @Implementation
    protected static String nativeAdvanceTime(long handle, String instantJson) {
        try {
            return change(handle, "logicalTimeMs", new JSONObject(instantJson).getLong("logicalTimeMs"));
        } catch (JSONException invalid) {
            return error("invalidInstant");
        }
    }

    @Implementation
    protected static String nativeApplyEvent(long handle, String inputJson) {
        JSONObject flow = flows.get(handle);
        try {
            JSONObject event = new JSONObject(inputJson);
            synchronized (flow) {
                flow.getJSONArray("events").put(event);
            }
            return change(handle, "lastEventSequence", event.optLong("sequence", flow.getLong("lastEventSequence") + 1L));
        } catch (JSONException | NullPointerException invalid) {
            return error("invalidEvent");
        }
    }

    @Implementation
    protected static String nativeParticipantView(long handle, String participantIdJson) {
        return view(handle);
    }

    @Implementation
    protected static String nativeHostView(long handle) {
        return view(handle);
    }

    @Implementation
    protected static String nativePublicView(long handle) {
        return view(handle);
    }

    @Implementation
    protected static String nativeSnapshot(long handle) {
        return view(handle);
    }

    private static long open(JSONObject flow) {
        long handle = nextHandle.incrementAndGet();
        flows.put(handle, flow);
        return handle;
    }

    private static String change(long handle, String field, Object value) {
        JSONObject flow = flows.get(handle);
        if (flow == null) {
            return error("flowNotFound");
        }
        try {
            synchronized (flow) {
                flow.put(field, value).put("revision", flow.getLong("revision") + 1L);
                return new JSONObject().put("ok", true).put("snapshot", new JSONObject(flow.toString())).toString();
            }
        } catch (JSONException invalid) {
            return error("invalidFlow");
        }
    }

    private static String view(long handle) {
        JSONObject flow = flows.get(handle);
        if (flow == null) {
            return error("flowNotFound");
        }
        synchronized (flow) {
            return "{\"ok\":true,\"snapshot\":" + flow + "}";
        }
    }

    private static String error(String code) {
        return "{\"ok\":false,\"error\":{\"code\":\"" + code + "\",\"message\":\"Play Runtime stand-in: " + code + "\"}}";
    }
}
