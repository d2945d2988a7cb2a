/*
 * Loads the native library once at class initialization, checks that it reports API version 1, and
 * records the outcome in two static fields instead of throwing. Each public operation that needs
 * native code calls ensureAvailable first, so a missing library or a version mismatch surfaces as
 * an IllegalStateException carrying the stored reason. apiVersion and destroy degrade quietly
 * instead: they return 0 or do nothing when the library is unavailable. Handles come from create
 * and are passed back to apply, routeAuthority and destroy; projectPlay needs no handle.
 */
package com.pelvilia.receiver.screenruntime.display;

import surface.RuntimeSurfaceBridge;

final class JniRuntimeSurfaceBridge implements RuntimeSurfaceBridge {
    public static final boolean available;
    public static final String unavailableReason;
    static {
        boolean ready = false;
        String reason = "";
        // Any Throwable is caught, including UnsatisfiedLinkError from a missing library, so class
        // initialization itself never fails and both final fields are always assigned.
        try {
            System.loadLibrary("cast_receiver_android_live_ffi");
            int version = nativeApiVersion();
            ready = version == 1;
            if (!ready) {
                // For example, a native side reporting 2 leaves the reason
                // runtime_surface_api_version_mismatch:2.
                reason = "runtime_surface_api_version_mismatch:" +
                        version;
            }
        } catch (Throwable error) {
            reason = error.getClass().getSimpleName() + ":" +
                    (error.getMessage() == null ? "" : error.getMessage());
        }
        available = ready;
        unavailableReason = reason;
    }
    public JniRuntimeSurfaceBridge() {
    }
    public static void ensureAvailable() {
        if (!available) throw new IllegalStateException(
                "Runtime Surface JNI unavailable: " +
                        unavailableReason);
    }
    private static native int nativeApiVersion();
    private static native long nativeCreate();
    private static native void nativeDestroy(long handle);
    private static native String nativeProjectPlay(String requestJson);
    private static native String nativeApply(long handle,
                                             String requestJson);
    private static native String nativeRouteAuthority(long handle,
                                                      String requestJson);
    public final int apiVersion() {
        return available ? nativeApiVersion() : 0;
    }
    public final long create() {
        ensureAvailable();
        return nativeCreate();
    }
    public final void destroy(long handle) {
        // Skipping a zero handle lets callers destroy an uncreated or already cleared handle
        // without reaching native code.
        if (available && handle != 0L) nativeDestroy(handle);
    }
    public final String projectPlay(String requestJson) {
        ensureAvailable();
        return nativeProjectPlay(requestJson);
    }
    public final String apply(long handle, String requestJson) {
        ensureAvailable();
        return nativeApply(handle, requestJson);
    }
    public final String routeAuthority(long handle,
                                       String requestJson) {
        ensureAvailable();
        return nativeRouteAuthority(handle, requestJson);
    }
}
