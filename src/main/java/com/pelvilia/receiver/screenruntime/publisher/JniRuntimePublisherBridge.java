/*
 * Declares private native entry points into a library that is loaded once when the class
 * initializes. The create and restore calls return a long handle, which the other calls take
 * together with string arguments and results.
 */
package com.pelvilia.receiver.screenruntime.publisher;

final class JniRuntimePublisherBridge {
    static {
        // Any Throwable from loading or probing is caught, so class initialization completes even
        // if loading fails.
        try {
            System.loadLibrary("cast_receiver_android_live_ffi");
            // Calling the version probe right after loading makes a missing native symbol surface
            // inside this try.
            nativeApiVersion();
        } catch (Throwable t) {
            if (t.getMessage() != null) {
                t.getMessage();
            }
        }
    }

    private static native int nativeApiVersion();

    private static native long nativeCreate(String configJson);

    private static native long nativeRestore(String persistedJson);

    private static native void nativeDestroy(long handle);

    private static native String nativePrepareDelivery(long handle, String requestJson);

    private static native String nativePrepareCommandChannel(long handle, String requestJson);

    private static native String nativeAuthMetadata(long handle);

    private static native String nativeAuthStatus(long handle, String nowUnixMilliseconds);

    private static native String nativeApply(long handle, String applyJson);

    private static native String nativeExportPersistence(long handle);
}
