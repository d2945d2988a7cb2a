/*
 * Java side of the controller-authority native library. A static initializer loads the library
 * once, records whether its API version is 1 and keeps any failure text. Each public instance
 * method except destroyHandle and apiVersion calls ensureAvailable first, so an unloaded library
 * surfaces as IllegalStateException carrying that text rather than a link error. Handles are plain
 * longs owned by the caller.
 */
package com.pelvilia.receiver.screenruntime.controllerauthority;

import controller.ControllerAuthorityNativeApi;

final class JniRuntimeControllerAuthorityBridge implements ControllerAuthorityNativeApi {
    public static final boolean LOADED;
    public static final String LOAD_ERROR;
    static {
        String error = "";
        boolean loaded = false;
        try {
            // Any Throwable, including a link error from a missing library, is caught so that
            // class initialization never fails; the message goes to LOAD_ERROR instead.
            System.loadLibrary("cast_receiver_android_live_ffi");
            int version = nativeApiVersion();
            loaded = version == 1;
            // A wrong version is recorded with its number; for example, a reported 3 ends the text
            // with :3.
            if (!loaded) error = "runtime_controller_authority_api_version_mismatch:" + version;
        } catch (Throwable throwable) {
            error = throwable.getClass().getSimpleName() + ":"
                + (throwable.getMessage() == null ? "" : throwable.getMessage());
        }
        LOADED = loaded;
        LOAD_ERROR = error;
    }

    public JniRuntimeControllerAuthorityBridge() {}

    /**
     * Returns 0 when the library is not loaded, instead of calling an unbound native method.
     */
    public int apiVersion() { return LOADED ? nativeApiVersion() : 0; }
    public long createHandle() {
        ensureAvailable();
        // Every fresh handle gets the same fixed configuration.
        return nativeCreate("{\"maxActive\":8}");
    }
    public void destroyHandle(long handle) {
        // Does nothing when the library is not loaded or the handle is 0, so close paths do not
        // throw in those cases.
        if (LOADED && handle != 0L) nativeDestroy(handle);
    }
    public long restoreHandle(String stateJson) {
        ensureAvailable();
        return nativeRestore(stateJson);
    }
    public String snapshot(long handle, String requestJson) {
        ensureAvailable();
        return nativeSnapshot(handle, requestJson);
    }
    public String registerOwner(long handle, String requestJson) {
        ensureAvailable();
        return nativeRegisterOwner(handle, requestJson);
    }
    public String redeemOwner(long handle, String requestJson) {
        ensureAvailable();
        return nativeRedeemOwner(handle, requestJson);
    }
    public String resumeOwner(long handle, String requestJson) {
        ensureAvailable();
        return nativeResumeOwner(handle, requestJson);
    }
    public String removeSession(long handle, String requestJson) {
        ensureAvailable();
        return nativeRemoveSession(handle, requestJson);
    }
    public static void ensureAvailable() {
        if (!LOADED) throw new IllegalStateException("Controller authority JNI unavailable: " + LOAD_ERROR);
    }

    private static native int nativeApiVersion();
    private static native long nativeCreate(String requestJson);
    private static native long nativeRestore(String requestJson);
    private static native void nativeDestroy(long handle);
    private static native String nativeSnapshot(long handle, String requestJson);
    private static native String nativeRegisterOwner(long handle, String requestJson);
    private static native String nativeRedeemOwner(long handle, String requestJson);
    private static native String nativeResumeOwner(long handle, String requestJson);
    private static native String nativeRemoveSession(long handle, String requestJson);
}
