/*
 * Declares private static native entry points that take or return JSON strings and long handles,
 * one of them also taking raw bytes. Class initialization loads the shared native library and
 * queries its API version, catching any Throwable so a missing library never fails initialization;
 * the version value is not kept.
 */
package com.pelvilia.receiver.screenruntime.package_native;

final class JniRuntimePackageBridge {
    private static native int nativeApiVersion();
    private static native long nativeCreate(String createRequestJson);
    private static native void nativeDestroy(long handle);

    private static native String nativeInstall(long handle, String packageJson,
                                               byte[] bytes);

    private static native String nativeApply(long handle, String intentJson);
    private static native String nativeSnapshot(long handle);
    private static native long nativeRestore(String restoreRequestJson);

    static {
        try {
            System.loadLibrary("cast_receiver_android_live_ffi");
            nativeApiVersion();
        } catch (Throwable error) {
            if (error.getMessage() != null) {
                error.getMessage();
            }
        }
    }
}
