/*
 * Stand-in for the native library cast_receiver_android_live_ffi (an outside engine, not in the checkout): a Robolectric
 * shadow of the JNI class NativeOpusDecoder, registered in robolectric.properties. Plain: it keeps handles and the state
 * the Java side hands it, and answers in the shapes the Java side reads; no protocol, cryptography or decoding.
 * A decoder hands back 16-bit silence: one 20 ms frame per packet, or the sample count asked for a lost one.
 */
package com.pelvilia.receiver.player.rtspnative.codec;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.pelvilia.receiver.player.rtspnative.codec.NativeOpusDecoder", isInAndroidSdk = false)
public class ShadowNativeOpusDecoder {
    private static final AtomicLong nextHandle = new AtomicLong();
    /** Per handle: sample rate, channel count. */
    private static final Map<Long, int[]> decoders = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeCreate(int sampleRate, int channelCount) {
        if (sampleRate <= 0 || channelCount <= 0) {
            return 0L;
        }
        long handle = nextHandle.incrementAndGet();
        decoders.put(handle, new int[] {sampleRate, channelCount});
        return handle;
    }

    @Implementation
    protected static int nativeDecode(long handle, byte[] packet, byte[] pcmOutput) {
        int[] format = decoders.get(handle);
        return format == null ? -1 : silence(format[0] / 50, format[1], pcmOutput);
    }

    @Implementation
    protected static int nativeDecodeLoss(long handle, int sampleCount, byte[] pcmOutput) {
        int[] format = decoders.get(handle);
        return format == null ? -1 : silence(sampleCount, format[1], pcmOutput);
    }

    @Implementation
    protected static boolean nativeReset(long handle) {
        return decoders.containsKey(handle);
    }

    @Implementation
    protected static void nativeDestroy(long handle) {
        decoders.remove(handle);
    }

    private static int silence(int samples, int channels, byte[] pcmOutput) {
        int bytes = Math.min(pcmOutput.length, samples * channels * 2);
        Arrays.fill(pcmOutput, 0, bytes, (byte) 0);
        return bytes;
    }
}
