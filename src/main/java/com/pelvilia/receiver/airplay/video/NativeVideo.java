/*
 * JNI entry points into the cast_airplay_video library, which is loaded when the class
 * initializes. create returns a long handle that every other method takes as its first argument.
 */
package com.pelvilia.receiver.airplay.video;

import java.nio.ByteBuffer;

final class NativeVideo {
    static {
        // If the library cannot load, the UnsatisfiedLinkError escapes class initialization and
        // the class cannot be used afterwards.
        System.loadLibrary("cast_airplay_video");
    }

    private NativeVideo() {
    }

    public static native long create(byte[] fairPlaySaltAndKeys,byte[] aesIv,byte[] redirectSessionId);
    public static native int read(long handle,long timeoutUs,boolean suspended,ByteBuffer packet);

    public static native int productIdentityV1(long handle,byte[] output);
    public static native int report(long handle,long streamConnectionId,int type,double currentPosition,double duration,double rate,int playbackError,long reportTimeNs);
    public static native int reportWithRate(long handle,long streamConnectionId,int type,double currentPosition,double duration,double rate,int playbackError,long reportTimeNs,double reportedRate);
    public static native int close(long handle);
}
