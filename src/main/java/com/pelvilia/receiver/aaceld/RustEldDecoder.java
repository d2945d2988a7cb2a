package com.pelvilia.receiver.aaceld;

import java.nio.ByteBuffer;

/**
 * Java side of the native AAC-ELD decoder that ships inside the AirPlay library
 * (cast_airplay_jni, loaded by NativeAirPlay.load()). A decode status carries the PCM byte count in
 * its low 32 bits; a negative status names the failing stage.
 */
public final class RustEldDecoder {
    private RustEldDecoder() {
    }

    /** A decoder for this AudioSpecificConfig, or 0 when it cannot be built. */
    public static native long open(byte[] config, int sampleRate, int samplesPerFrame);

    /** Decodes length bytes at offset of access into output; returns the status. */
    public static native long decodeBuffer(long decoder, ByteBuffer access, int offset, int length, ByteBuffer output);

    public static native void close(long decoder);

    public static boolean isSuccess(long status) {
        return status >= 0L;
    }
}
