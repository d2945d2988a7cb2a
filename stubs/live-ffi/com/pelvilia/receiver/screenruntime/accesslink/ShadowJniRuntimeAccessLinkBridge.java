/*
 * Stand-in for the native library cast_receiver_android_live_ffi (an outside engine, not in the checkout): a Robolectric
 * shadow of the JNI class JniRuntimeAccessLinkBridge, registered in robolectric.properties. Plain: it keeps handles and the state
 * the Java side hands it, and answers in the shapes the Java side reads; no protocol, cryptography or decoding.
 * Per registry it keeps the links it was handed (descriptor, issuer, redemption token, revoked flag, use count) and
 * the grants it gave; an exchange names a kept link by linkId and token, a resume a controller it granted before.
 */
package com.pelvilia.receiver.screenruntime.accesslink;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.pelvilia.receiver.screenruntime.accesslink.JniRuntimeAccessLinkBridge", isInAndroidSdk = false)
public class ShadowJniRuntimeAccessLinkBridge {
    private static final AtomicLong nextHandle = new AtomicLong();
    /** Per registry: {"links":[...],"grants":{controllerId: grant}}. */
    private static final Map<Long, JSONObject> registries = new ConcurrentHashMap<>();

    @Implementation
    protected static int nativeApiVersion() {
        return 3;
    }

    @Implementation
    protected static long nativeCreateRegistry(String request) {
        try {
            return open(new JSONObject().put("links", new JSONArray()).put("grants", new JSONObject()));
        } catch (JSONException invalid) {
            return 0L;
        }
    }

    @Implementation
    protected static long nativeRestoreRegistry(String request) {
        try {
            JSONObject state = new JSONObject(request).getJSONObject("state");
            state.remove("persistedAtEpochMs");
            return open(state);
        } catch (JSONException invalid) {
            return 0L;
        }
    }

    @Implementation
    protected static void nativeDestroy(long registry) {
        registries.remove(registry);
    }

    @Implementation
    protected static String nativeSnapshot(long registry, String request) {
        JSONObject state = registries.get(registry);
        try {
            synchronized (state) {
                JSONObject copy = new JSONObject(state.toString())
                        .put("persistedAtEpochMs", new JSONObject(request).getLong("persistedAtEpochMs"));
                return new JSONObject().put("ok", true).put("state", copy).toString();
            }
        } catch (JSONException | NullPointerException invalid) {
            return error("invalidRequest");
        }
    }

    @Implementation
    protected static String nativeCreateLink(long registry, String request) {
        JSONObject state = registries.get(registry);
        try {
            JSONObject create = new JSONObject(request);
            JSONObject descriptor = create.getJSONObject("descriptor");
            synchronized (state) {
                if (find(state, descriptor.getString("linkId")) != null) {
                    return error("linkExists");
                }
                state.getJSONArray("links").put(new JSONObject().put("descriptor", descriptor)
                        .put("issuer", create.getJSONObject("issuer"))
                        .put("redemptionToken", create.getString("redemptionToken"))
                        .put("revoked", false).put("useCount", 0));
            }
            return new JSONObject().put("ok", true).put("descriptor", descriptor).toString();
        } catch (JSONException | NullPointerException invalid) {
            return error("invalidRequest");
        }
    }

    @Implementation
    protected static String nativeRevokeLink(long registry, String request) {
        JSONObject state = registries.get(registry);
        try {
            String linkId = new JSONObject(request).getString("linkId");
            synchronized (state) {
                JSONObject link = find(state, linkId);
                if (link == null) {
                    return error("linkNotFound");
                }
                link.put("revoked", true);
            }
            return new JSONObject().put("ok", true).put("linkId", linkId).toString();
        } catch (JSONException | NullPointerException invalid) {
            return error("invalidRequest");
        }
    }

    /** The grant of a link: its descriptor's session and policy, the issuer kept with it, the redeeming controller. */
    @Implementation
    protected static String nativeExchange(long registry, String request) {
        JSONObject state = registries.get(registry);
        try {
            JSONObject redeem = new JSONObject(request).getJSONObject("request");
            synchronized (state) {
                JSONObject link = find(state, redeem.getString("linkId"));
                if (link == null || link.getBoolean("revoked")
                        || !link.getString("redemptionToken").equals(redeem.optString("redemptionToken"))) {
                    return error("linkNotRedeemable");
                }
                JSONObject descriptor = link.getJSONObject("descriptor");
                JSONObject grant = new JSONObject().put("linkId", descriptor.getString("linkId"))
                        .put("businessSessionId", descriptor.getString("businessSessionId"))
                        .put("receiverGeneration", descriptor.getLong("receiverGeneration"))
                        .put("grantPolicy", descriptor.optJSONObject("grantPolicy"))
                        .put("issuer", link.getJSONObject("issuer"))
                        .put("controllerId", redeem.getString("controllerId"))
                        .put("subjectId", redeem.getString("subjectId"))
                        .put("participantId", redeem.getString("participantId"));
                link.put("useCount", link.getInt("useCount") + 1);
                state.getJSONObject("grants").put(grant.getString("controllerId"), grant);
                return new JSONObject().put("ok", true).put("grant", grant).toString();
            }
        } catch (JSONException | NullPointerException invalid) {
            return error("invalidRequest");
        }
    }

    @Implementation
    protected static String nativeResume(long registry, String request) {
        JSONObject state = registries.get(registry);
        try {
            String controllerId = new JSONObject(request).getJSONObject("request").getString("controllerId");
            synchronized (state) {
                JSONObject grant = state.getJSONObject("grants").optJSONObject(controllerId);
                JSONObject link = grant == null ? null : find(state, grant.getString("linkId"));
                if (link == null || link.getBoolean("revoked")) {
                    return error("grantNotFound");
                }
                return new JSONObject().put("ok", true).put("grant", grant).toString();
            }
        } catch (JSONException | NullPointerException invalid) {
            return error("invalidRequest");
        }
    }

    private static long open(JSONObject state) {
        long handle = nextHandle.incrementAndGet();
        registries.put(handle, state);
        return handle;
    }

    private static JSONObject find(JSONObject state, String linkId) throws JSONException {
        JSONArray links = state.getJSONArray("links");
        for (int index = 0; index < links.length(); index++) {
            JSONObject link = links.getJSONObject(index);
            if (linkId.equals(link.getJSONObject("descriptor").optString("linkId"))) {
                return link;
            }
        }
        return null;
    }

    private static String error(String code) {
        return "{\"ok\":false,\"error\":{\"code\":\"" + code + "\",\"message\":\"Access Link stand-in: " + code + "\"}}";
    }
}
