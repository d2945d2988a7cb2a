/*
 * JNI entry points into the cast_sonic library, with loaded recording whether the library loaded
 * so callers can check it before any native call. create returns a long handle that the other
 * methods take first.
 */
package com.pelvilia.receiver.audio.sonic;

import java.nio.ByteBuffer;

public abstract class NativeSonicBridge {
    public static final boolean loaded;

    static {
        // A failed load leaves loaded false instead of failing class initialization. Calling a
        // native method in that state throws UnsatisfiedLinkError.
        boolean ready = false;
        try {
            System.loadLibrary("cast_sonic");
            ready = true;
        } catch (UnsatisfiedLinkError | SecurityException ignored) {
        }
        loaded = ready;
    }

    public static native long create(int sampleRate, int channels, float speed, float pitch);
    public static native void destroy(long handle);
    public static native void setSpeed(long handle, float speed);
    public static native void write(long handle, java.nio.ByteBuffer buffer, int bytes, int channels);
    public static native int available(long handle);
    public static native int read(long handle, java.nio.ByteBuffer output, int maxSamples);
    public static native void end(long handle);
    public static native void discard(long handle);
    public static native int pending(long handle);
}
