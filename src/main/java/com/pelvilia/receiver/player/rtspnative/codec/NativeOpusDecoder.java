/*
 * Wraps one native Opus decoder handle. It decodes packets, or conceals a lost packet, into a
 * single reused PCM byte buffer. All methods synchronize on the instance because handle and
 * pcmBuffer are shared. After release, every decode throws and reset does nothing.
 */
package com.pelvilia.receiver.player.rtspnative.codec;

final class NativeOpusDecoder {
    /**
     * The number of samples requested from the native side for each concealed lost frame.
     */
    private static final int FRAME_SAMPLES = 960;

    /**
     * Overwritten by every decode and decodeLoss call. The returned byte count says how many
     * leading bytes are valid, and callers must read them before the next call.
     */
    public final byte[] pcmBuffer = new byte[
        23040
    ];
    public long handle;

    static {
        System.loadLibrary("cast_receiver_android_live_ffi");
    }

    public NativeOpusDecoder(int sampleRate, int channelCount) {
        handle = nativeCreate(sampleRate, channelCount);
        // A zero handle means native creation failed, so the constructor throws rather than return
        // an unusable decoder.
        if (handle == 0) {
            throw new IllegalStateException(
                "native_opus_decoder_create_failed"
            );
        }
    }

    public final synchronized int decode(byte[] packet) {
        if (handle == 0) {
            throw new IllegalStateException("native_opus_decoder_released");
        }
        int bytes = nativeDecode(handle, packet, pcmBuffer);
        // Any count outside 1 to 23040 counts as a failure and goes into the message, for example
        // "native_opus_decode_failed:-4".
        if (bytes <= 0 || bytes > pcmBuffer.length) {
            throw new IllegalStateException(
                "native_opus_decode_failed:" + bytes
            );
        }
        return bytes;
    }

    public final synchronized int decodeLoss() {
        if (handle == 0) {
            throw new IllegalStateException("native_opus_decoder_released");
        }
        int bytes = nativeDecodeLoss(
            handle, FRAME_SAMPLES, pcmBuffer
        );
        if (bytes <= 0 || bytes > pcmBuffer.length) {
            throw new IllegalStateException(
                "native_opus_decode_loss_failed:" + bytes
            );
        }
        return bytes;
    }

    public final synchronized void reset() {
        if (handle != 0 && !nativeReset(handle)) {
            throw new IllegalStateException(
                "native_opus_decoder_reset_failed"
            );
        }
    }

    public final synchronized void release() {
        long oldHandle = handle;
        // The handle is cleared before the native destroy, so a second release does nothing and
        // later decodes throw "released".
        handle = 0;
        if (oldHandle != 0) {
            nativeDestroy(oldHandle);
        }
    }

    private static native long nativeCreate(
        int sampleRate,
        int channelCount
    );

    private static native int nativeDecode(
        long handle,
        byte[] packet,
        byte[] pcmOutput
    );

    private static native int nativeDecodeLoss(
        long handle,
        int sampleCount,
        byte[] pcmOutput
    );

    private static native boolean nativeReset(long handle);

    private static native void nativeDestroy(long handle);
}
