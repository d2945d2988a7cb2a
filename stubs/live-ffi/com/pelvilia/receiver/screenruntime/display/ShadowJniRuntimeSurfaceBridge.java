/*
 * Stand-in for the native library cast_receiver_android_live_ffi (an outside engine, not in the checkout): a Robolectric
 * shadow of the JNI class JniRuntimeSurfaceBridge, registered in robolectric.properties. Plain: it keeps handles and the state
 * the Java side hands it, and answers in the shapes the Java side reads; no protocol, cryptography or decoding.
 * A play projection is the definition's surface with the context's identity and audience and the views it was handed,
 * rendered nothing; per handle it keeps the LIVE projections applied and the last projection published per route
 * (PUBLISH), hands it back on RECOVER, passes a routed input on as the interaction input (VALIDATE_INPUT) and drops a
 * session's projections on REMOVE_SESSION.
 */
package com.pelvilia.receiver.screenruntime.display;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.pelvilia.receiver.screenruntime.display.JniRuntimeSurfaceBridge", isInAndroidSdk = false)
public class ShadowJniRuntimeSurfaceBridge {
    private static final AtomicLong nextHandle = new AtomicLong();
    /** Per handle: "live" (surfaceId -> applied projection) and "routes" (route -> published projection). */
    private static final Map<Long, JSONObject> handles = new ConcurrentHashMap<>();

    @Implementation
    protected static int nativeApiVersion() {
        return 1;
    }

    @Implementation
    protected static long nativeCreate() {
        long handle = nextHandle.incrementAndGet();
        try {
            handles.put(handle, new JSONObject().put("live", new JSONObject()).put("routes", new JSONObject()));
        } catch (JSONException impossible) {
            return 0L;
        }
        return handle;
    }

    @Implementation
    protected static void nativeDestroy(long handle) {
        handles.remove(handle);
    }

    @Implementation
    protected static String nativeProjectPlay(String requestJson) {
        try {
            JSONObject request = new JSONObject(requestJson);
            JSONObject context = request.getJSONObject("context");
            JSONObject projection = new JSONObject()
                    .put("identity", context.getJSONObject("identity"))
                    .put("audience", context.getString("audience"))
                    .put("surfaceId", request.getJSONObject("definition").getString("surfaceId"))
                    .put("publicView", request.getJSONObject("publicView"))
                    .put("privateView", request.optJSONObject("privateView"));
            return new JSONObject().put("ok", true).put("projection", projection).toString();
        } catch (JSONException invalid) {
            return error("invalidRequest");
        }
    }

    @Implementation
    protected static String nativeApply(long handle, String requestJson) {
        JSONObject state = handles.get(handle);
        try {
            JSONObject projection = new JSONObject(requestJson).getJSONObject("projection");
            synchronized (state) {
                state.getJSONObject("live").put(projection.optString("surfaceId"), projection);
            }
            return new JSONObject().put("ok", true).put("outcome", "APPLIED").toString();
        } catch (JSONException | NullPointerException invalid) {
            return error("invalidRequest");
        }
    }

    @Implementation
    protected static String nativeRouteAuthority(long handle, String requestJson) {
        JSONObject state = handles.get(handle);
        try {
            JSONObject request = new JSONObject(requestJson);
            String operation = request.getString("operation");
            synchronized (state) {
                JSONObject routes = state.getJSONObject("routes");
                if ("PUBLISH".equals(operation)) {
                    JSONObject projection = request.getJSONObject("projection");
                    routes.put(request.getJSONObject("route").toString(), projection);
                    return new JSONObject().put("ok", true).put("outcome", "APPLIED").put("projection", projection).toString();
                } else if ("RECOVER".equals(operation)) {
                    JSONObject projection = routes.optJSONObject(request.getJSONObject("route").toString());
                    return projection == null ? error("projectionNotFound")
                            : new JSONObject().put("ok", true).put("projection", projection).toString();
                } else if ("VALIDATE_INPUT".equals(operation)) {
                    return new JSONObject().put("ok", true).put("interactionInput", request.getJSONObject("input")).toString();
                } else if ("REMOVE_SESSION".equals(operation)) {
                    String sessionId = request.getString("businessSessionId");
                    return new JSONObject().put("ok", true)
                            .put("removedSnapshotCount", removeSession(state.getJSONObject("live"), sessionId))
                            .put("removedRouteProjectionCount", removeSession(routes, sessionId)).toString();
                }
            }
            return error("unsupportedOperation");
        } catch (JSONException | NullPointerException invalid) {
            return error("invalidRequest");
        }
    }

    private static int removeSession(JSONObject projections, String sessionId) throws JSONException {
        int removed = 0;
        for (Iterator<String> keys = projections.keys(); keys.hasNext(); ) {
            JSONObject identity = projections.getJSONObject(keys.next()).optJSONObject("identity");
            if (identity != null && sessionId.equals(identity.optString("businessSessionId"))) {
                keys.remove();
                removed++;
            }
        }
        return removed;
    }

    private static String error(String code) {
        return "{\"ok\":false,\"error\":{\"code\":\"" + code + "\",\"message\":\"Runtime Surface stand-in: " + code + "\"}}";
    }
}
