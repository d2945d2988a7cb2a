/*
 * Java side of the Runtime Core native library. The static initializer loads it once, marks it
 * usable only when the native API version is 2, and otherwise stores the failure text. Each public
 * instance method except destroyHandle and apiVersion calls ensureAvailable first, so an unloaded
 * library surfaces as IllegalStateException carrying that text. The methods pass handles and JSON
 * strings straight to the matching native functions.
 */
package com.pelvilia.receiver.screenruntime.core;

final class JniRuntimeCoreBridge implements RuntimeCoreNativeApi {
    public static final boolean LOADED;
    public static final String LOAD_ERROR;

    static {
        String error = "";
        boolean loaded = false;
        try {
            // Any Throwable, including a link error, is caught here, so the class still
            // initializes and LOADED stays false.
            System.loadLibrary("cast_receiver_android_live_ffi");
            int version = nativeApiVersion();
            loaded = version == 2;
            if (!loaded) {
                // For example, a reported version 1 yields runtime_core_api_version_mismatch:1.
                error = "runtime_core_api_version_mismatch:" + version;
            }
        } catch (Throwable throwable) {
            error = throwable.getClass().getSimpleName()
                + ":"
                + (throwable.getMessage() == null ? "" : throwable.getMessage());
        }
        LOADED = loaded;
        LOAD_ERROR = error;
    }

    public JniRuntimeCoreBridge() {
    }

    public int apiVersion() {
        // Returns 0 when not loaded, which makes the client's version check fail cleanly.
        return LOADED ? nativeApiVersion() : 0;
    }

    public long createHandle(String configJson) {
        ensureAvailable();
        return nativeCreate(configJson);
    }

    public long restoreHandle(String stateJson) {
        ensureAvailable();
        return nativeRestore(stateJson);
    }

    public void destroyHandle(long handle) {
        // Ignores an unloaded library and the 0 closed marker without throwing.
        if (LOADED && handle != 0L) {
            nativeDestroy(handle);
        }
    }

    public String apply(long handle, String commandJson) {
        ensureAvailable();
        return nativeApply(handle, commandJson);
    }

    public String snapshot(long handle, String requestJson) {
        ensureAvailable();
        return nativeSnapshot(handle, requestJson);
    }

    public String migrateLegacy(String requestJson) {
        ensureAvailable();
        return nativeMigrateLegacyPersistence(requestJson);
    }

    public String exportPersistence(long handle, String requestJson) {
        ensureAvailable();
        return nativeExportPersistence(handle, requestJson);
    }

    /**
     * Called before each native call made from the public instance methods other than
     * destroyHandle and apiVersion, which check LOADED themselves.
     */
    public static void ensureAvailable() {
        if (!LOADED) {
            throw new IllegalStateException(
                "Runtime Core JNI unavailable: " + LOAD_ERROR
            );
        }
    }

    private static native int nativeApiVersion();
    private static native long nativeCreate(String configJson);
    private static native long nativeRestore(String stateJson);
    private static native void nativeDestroy(long handle);
    private static native String nativeApply(long handle, String commandJson);
    private static native String nativeDrainEvents(long handle);
    private static native String nativeSnapshot(
        long handle,
        String requestJson
    );
    private static native String nativeMigrateLegacyPersistence(
        String requestJson
    );
    private static native String nativeExportPersistence(
        long handle,
        String requestJson
    );
}
