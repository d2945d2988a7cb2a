/*
 * Implements MediaProgress by forwarding each call straight to a static native method of the same
 * shape. JSON strings pass in and out, and a long handle identifies each native runtime instance.
 * The static initializer loads the native library and stops unless the API version it reports
 * matches, so the first use of the class fails instead of calling an incompatible library.
 * Instances hold no state; all per-session state lives on the native side behind the handle.
 */
package com.pelvilia.receiver.screenruntime.play;

/**
 * JNI bridge to the native Play Runtime.
 */

final class JniRuntimePlayBridge implements MediaProgress {

    private static final int REQUIRED_API_VERSION = 1;

    static {
        System.loadLibrary("cast_receiver_android_live_ffi");
        if (nativeApiVersion() != REQUIRED_API_VERSION) {

            throw new IllegalStateException("Play Runtime native API version mismatch");
        }
    }

    public JniRuntimePlayBridge() {
    }

    @Override
    public long create(String requestJson) {
        // NativeSession treats a returned handle of 0 as a failed creation.
        return nativeCreate(requestJson);

    }

    @Override
    public long restore(String snapshotJson) {
        return nativeRestore(snapshotJson);
    }

    @Override
    public void destroy(long handle) {
        nativeDestroy(handle);
    }

    @Override
    public void terminate(long handle) {
        nativeTerminate(handle);
    }

    @Override
    public String advanceTime(long handle, String instantJson) {
        return nativeAdvanceTime(handle, instantJson);
    }

    public String pendingEffects(long handle, String afterJson) {
        return nativePendingEffects(handle, afterJson);
    }

    public String resolveEffect(long handle, String resultJson) {
        return nativeResolveEffect(handle, resultJson);
    }

    @Override
    public String applyEvent(long handle, String inputJson) {
        return nativeApplyEvent(handle, inputJson);
    }

    @Override
    public String participantView(long handle, String participantIdJson) {
        return nativeParticipantView(handle, participantIdJson);
    }

    @Override
    public String hostView(long handle) {
        return nativeHostView(handle);
    }

    @Override
    public String publicView(long handle) {
        return nativePublicView(handle);
    }

    @Override
    public String snapshot(long handle) {
        return nativeSnapshot(handle);

    }

    /**
     * Checked against REQUIRED_API_VERSION during class initialization, before any other native
     * call.
     */
    private static native int nativeApiVersion();

    private static native long nativeCreate(String requestJson);

    private static native long nativeRestore(String snapshotJson);

    private static native void nativeDestroy(long handle);

    private static native void nativeTerminate(long handle);

    private static native String nativeAdvanceTime(long handle, String instantJson);

    private static native String nativePendingEffects(long handle, String afterJson);

    private static native String nativeResolveEffect(long handle, String resultJson);

    private static native String nativeApplyEvent(long handle, String inputJson);

    private static native String nativeParticipantView(long handle, String participantIdJson);

    private static native String nativeHostView(long handle);

    private static native String nativePublicView(long handle);

    private static native String nativeSnapshot(long handle);
}
