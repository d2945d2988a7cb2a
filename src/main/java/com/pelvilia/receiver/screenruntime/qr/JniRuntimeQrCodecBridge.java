/*
 * Loads the native QR codec library once, in a static initializer, and records whether it reports
 * API version 1 along with any load or version error. encode then either calls the native encoder
 * or throws IllegalStateException that carries the recorded error.
 */
package com.pelvilia.receiver.screenruntime.qr;

/**
 * JNI bridge to the native runtime QR codec. The library is usable only when it loads and
 * reports API version 1.
 */
abstract class JniRuntimeQrCodecBridge {
    public static final boolean available;
    public static final String initError;

    static {
        boolean ok = false;
        String err = "";
        try {
            System.loadLibrary("cast_receiver_android_live_ffi");
            int v = nativeApiVersion();
            ok = v == 1;
            if (!ok) err = "runtime_qr_api_version_mismatch:" + v;
        } catch (Throwable e) {
            // Catching Throwable also covers UnsatisfiedLinkError, which is an Error. A null
            // message becomes empty, so the text is just the class name followed by a colon.
            err = e.getClass().getSimpleName() + ":" + (e.getMessage() == null ? "" : e.getMessage());
        }
        available = ok;
        initError = err;
    }

    public static String encode(String payloadJson) {
        if (!available) throw new IllegalStateException(
                "Runtime QR JNI unavailable: " + initError);
        return nativeEncode(payloadJson);
    }

    private static native int nativeApiVersion();

    private static native String nativeEncode(String payloadJson);
}
