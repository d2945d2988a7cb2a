/*
 * Declares only native entry points with no Java logic. nativeCreate returns a long, and the other
 * calls take a long id to feed timestamped bytes, poll, request a stop, read protocol state, and
 * drain events and outbound bytes.
 */
package com.pelvilia.receiver.player.iosusb;

abstract class IosUsbBridge {
    public static native int nativeApiVersion();
    public static native long nativeCreate(int apiVersion, int chunkCapacity, boolean heac, boolean surround);
    public static native void nativeDestroy(long id);
    public static native boolean nativeFeed(long id, byte[] data, int length, long nowUsec);
    public static native int nativePoll(long id, long nowUsec);
    public static native void nativeRequestStop(long id);
    public static native long nativeProtocolState(long id);
    public static native byte[] nativeTakeEvent(long id);
    public static native int nativeNextOutbound(long id, byte[] out);
}
