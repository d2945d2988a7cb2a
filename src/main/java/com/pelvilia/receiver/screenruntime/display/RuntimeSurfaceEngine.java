/*
 * Wraps one native surface handle created through the JNI bridge and exchanges JSON strings with
 * it. Requests are built or validated in Java and passed to the bridge, and every reply goes
 * through parseResponse, which turns a reply without ok:true into an exception. The handle field
 * is the open state: the constructor sets it, close destroys and zeroes it, and handle-based
 * operations call ensureOpen first. Every method that passes the handle to native code is
 * synchronized on the engine, so those calls cannot overlap with each other or with close.
 */
package com.pelvilia.receiver.screenruntime.display;

import app.playback.RuntimeEnums;

import app.runtime.control.ProjectionApplyResult;
import app.runtime.control.CapabilityCategory;
import app.runtime.control.CapabilityDescriptor;
import app.runtime.control.CommandOptions;
import app.runtime.control.ConnectionTarget;
import app.runtime.control.ProjectionRequest;

import surface.RuntimeSurfaceBridge;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public final class RuntimeSurfaceEngine implements ConnectionTarget {
    public final RuntimeSurfaceBridge bridge;
    /**
     * Zero means closed; any other value is the native handle that close must destroy.
     */
    public long handle;

    public RuntimeSurfaceEngine(RuntimeSurfaceBridge bridge) {
        // The bridge is always the JNI implementation.
        JniRuntimeSurfaceBridge jniBridge = (JniRuntimeSurfaceBridge) bridge;
        // A bridge of any other type fails the cast with ClassCastException; apiVersion returns 0
        // when the library did not load, so an unavailable bridge is rejected here before create
        // would throw.
        if (jniBridge.apiVersion() != 1) {
            throw new IllegalArgumentException(
                    "Runtime Surface bridge is unavailable");
        }
        this.bridge = bridge;
        handle = jniBridge.create();
        // A zero handle from native create counts as failure, since zero is also the closed
        // marker.
        if (handle == 0L) {
            throw new IllegalStateException(
                    "Runtime Surface create failed");
        }
    }

    public static RuntimeSurfaceEngine create() {
        return new RuntimeSurfaceEngine(
                new JniRuntimeSurfaceBridge());
    }

    public static void requireJson(String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "Runtime Surface JSON must not be empty");
        }
    }

    public static JSONObject parseResponse(String value) {
        try {
            requireJson(value);
            JSONObject root = new JSONObject(value);
            // Success requires ok to be literally true; a missing or false ok becomes an
            // IllegalArgumentException. For example, {"ok":false,"error":{"code":"E1"}} gives the
            // message E1:Runtime Surface operation failed, and a reply with no error object gives
            // the generic message alone.
            if (!root.optBoolean("ok", false)) {
                JSONObject error = root.optJSONObject("error");
                String message = error == null
                        ? "Runtime Surface operation failed"
                        : error.optString("code", "SURFACE_ERROR") +
                        ":" +
                        error.optString("message",
                                "Runtime Surface operation failed");
                throw new IllegalArgumentException(message);
            }
            return root;
        } catch (JSONException error) {
            // Only malformed JSON reaches this catch; the IllegalArgumentException from
            // requireJson or from the ok check passes through unchanged.
            throw new IllegalStateException(
                    "Runtime Surface response is invalid", error);
        }
    }

    public final void ensureOpen() {
        if (handle == 0L) {
            throw new IllegalStateException(
                    "Runtime Surface engine is closed");
        }
    }

    public synchronized ProjectionApplyResult applyProjection(
            ProjectionRequest projection) {
        ensureOpen();
        try {
            // The request is {"mode":"LIVE","projection":...}; projectionJson is reparsed, so
            // malformed projection text fails here as a JSONException.
            JSONObject request = new JSONObject();
            request.put("mode", "LIVE");
            request.put("projection",
                    new JSONObject(projection.projectionJson));
            JSONObject response = parseResponse(((JniRuntimeSurfaceBridge) bridge).apply(
                    handle, request.toString()));
            // getString throws JSONException when outcome is absent, which the catch below reports
            // as an invalid projection.
            int outcome = RuntimeEnums.parseApplyOutcome(
                    response.getString("outcome"));
            // Without a revisionGap object both expected and actual revisions are reported as 0.
            JSONObject gap = response.optJSONObject("revisionGap");
            return new ProjectionApplyResult(projection, outcome,
                    gap == null ? 0L : gap.optLong("expected", 0L),
                    gap == null ? 0L : gap.optLong("actual", 0L));
        } catch (JSONException error) {
            throw new IllegalArgumentException(
                    "Runtime Surface projection is invalid", error);
        }
    }

    @Override
    public CapabilityDescriptor describe(CommandOptions budget) {
        // The budget check runs before ensureOpen, so a null budget is reported even on a closed
        // engine.
        if (budget == null) {
            throw new IllegalArgumentException("Surface budget is required");
        }
        ensureOpen();
        // The descriptor content is fixed; only the caller's budget varies between calls.
        return new CapabilityDescriptor("runtime.surface.v1", CapabilityCategory.SURFACE, 3,
                Arrays.asList(
                        "runtime.interaction.v2",
                        "runtime.play.v1"),
                budget, Collections.emptyMap());
    }

    @Override
    public synchronized void close() {
        // Zeroing the handle makes repeated close calls no-ops and makes later handle operations
        // fail ensureOpen.
        if (handle != 0L) {
            ((JniRuntimeSurfaceBridge) bridge).destroy(handle);
            handle = 0L;
        }
    }

    public String projectPlay(String playRequestJson) {
        // Needs no handle and is not synchronized, so it still works after close as long as the
        // bridge is available.
        requireJson(playRequestJson);
        return parseResponse(((JniRuntimeSurfaceBridge) bridge).projectPlay(playRequestJson)).toString();
    }

    public synchronized String routeAuthority(
            String routeAuthorityRequestJson) {
        ensureOpen();
        requireJson(routeAuthorityRequestJson);
        return parseResponse(
                ((JniRuntimeSurfaceBridge) bridge).routeAuthority(handle, routeAuthorityRequestJson))
                .toString();
    }

    public synchronized int removeSession(String businessSessionId) {
        ensureOpen();
        if (businessSessionId == null || businessSessionId.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "Surface Session identity is required");
        }
        try {
            JSONObject request = new JSONObject()
                    .put("operation", "REMOVE_SESSION")
                    .put("businessSessionId", businessSessionId);
            // Removal goes through the route-authority entry point with operation REMOVE_SESSION.
            JSONObject response = parseResponse(((JniRuntimeSurfaceBridge) bridge).routeAuthority(
                    handle, request.toString()));
            // Missing counts read as 0; for example, 2 removed snapshots and 1 removed route
            // projection return 3.
            return response.optInt("removedSnapshotCount", 0) +
                    response.optInt("removedRouteProjectionCount", 0);
        } catch (JSONException error) {
            throw new IllegalStateException(
                    "Runtime Surface Session removal failed", error);
        }
    }
}
