/*
 * Connects the Access Link interface to native functions in the cast_receiver_android_live_ffi
 * library. The static block loads the library once and marks the bridge usable only when the
 * reported API version is 3; otherwise it keeps the reason. When the bridge is unusable,
 * apiVersion returns 0 and destroy does nothing, while every other method throws
 * IllegalStateException from checkAvailable instead of calling native code.
 */
package com.pelvilia.receiver.screenruntime.accesslink;

import state.AccessLinkBridge;

final class JniRuntimeAccessLinkBridge
        implements AccessLinkBridge {
    public static final boolean available;
    public static final String unavailableReason;

    static {
        String reason = "";
        boolean ready = false;
        try {
            System.loadLibrary("cast_receiver_android_live_ffi");
            int version = nativeApiVersion();
            ready = version == 3;
            if (!ready) {
                // The reported version is appended, for example
                // "runtime_access_link_api_version_mismatch:2".
                reason = "runtime_access_link_api_version_mismatch:"
                    + version;
            }
        } catch (Throwable failure) {
            // A load failure arrives as an Error such as UnsatisfiedLinkError, which is why
            // Throwable is caught.
            reason = failure.getClass().getSimpleName() + ":"
                + (failure.getMessage() == null
                ? "" : failure.getMessage());
        }
        available = ready;
        unavailableReason = reason;
    }

    private static native int nativeApiVersion();

    private static native long nativeCreateRegistry(String request);

    private static native long nativeRestoreRegistry(String request);

    private static native String nativeSnapshot(long registry, String request);

    private static native String nativeCreateLink(long registry, String request);

    private static native String nativeRevokeLink(long registry, String request);

    private static native String nativeResume(long registry, String request);

    private static native String nativeExchange(long registry, String request);

    private static native void nativeDestroy(long registry);

    @Override
    public int apiVersion() {
        return available
            ? nativeApiVersion()
            : 0;
    }

    @Override
    public long createRegistry() {
        checkAvailable();
        // Every new registry is created from the same fixed request, with maxActive set to 32.
        return nativeCreateRegistry("{\"maxActive\":32}");
    }

    @Override
    public long restoreRegistry(String request) {
        checkAvailable();
        return nativeRestoreRegistry(request);
    }

    @Override
    public String snapshot(long handle, String request) {
        checkAvailable();
        return nativeSnapshot(handle, request);
    }

    @Override
    public String createLink(long handle, String request) {
        checkAvailable();
        return nativeCreateLink(handle, request);
    }

    @Override
    public String revokeLink(long handle, String request) {
        checkAvailable();
        return nativeRevokeLink(handle, request);
    }

    @Override
    public String resume(long handle, String request) {
        checkAvailable();
        return nativeResume(handle, request);
    }

    @Override
    public String exchange(long handle, String request) {
        checkAvailable();
        return nativeExchange(handle, request);
    }

    @Override
    public void destroy(long handle) {
        // A zero handle, as left by a closed client, is skipped.
        if (available && handle != 0) {
            nativeDestroy(handle);
        }
    }

    public static void checkAvailable() {
        if (!available) {
            throw new IllegalStateException(
                "Access Link JNI unavailable: " + unavailableReason
            );
        }
    }
}
