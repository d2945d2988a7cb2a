/*
 * Static JNI bridge to the native receiver library, plus three Java methods that forward to
 * RustEldDecoder. Native state is exchanged through opaque long handles that the create, open and
 * mdnsCreate calls return and later calls take back. createWake instead returns an int descriptor,
 * which signalWake and closeWake take. ByteBuffer parameters carry input or output payloads across
 * the boundary. The private constructor keeps the class from being instantiated, so it is used
 * only through its static methods.
 */
package com.pelvilia.receiver.airplay;

import com.pelvilia.receiver.aaceld.RustEldDecoder;

import java.nio.ByteBuffer;

final class NativeAirPlay {
    private NativeAirPlay() {}

    /**
     * Must run before any native method here is called; until the library is loaded, each native
     * call throws UnsatisfiedLinkError.
     */
    public static void load() {
        System.loadLibrary("cast_airplay_jni");
    }

    public static native long create(byte[] name, byte[] mac, byte[] pin, byte[] pem);

    /**
     * Takes the same identity arguments as create(), plus a frame-rate cap; createWithProfile also
     * adds a pixel width and height.
     */
    public static native long createWithMaximumFps(
        byte[] name,
        byte[] mac,
        byte[] pin,
        byte[] pem,
        int maximumFps);

    public static native long createWithProfile(
        byte[] name,
        byte[] mac,
        byte[] pin,
        byte[] pem,
        int maximumFps,
        int widthPixels,
        int heightPixels);

    public static native int poll(long handle, long session, long deadlineMonotonicNs, ByteBuffer output);

    public static native int pollSized(
        long handle,
        long session,
        long deadlineMonotonicNs,
        ByteBuffer output);

    public static native int audioIsolation(long handle, boolean requested);

    public static native int referenceSynchronousAudio(long handle, boolean requested);

    public static native int diagnosticsEnabled(long handle, boolean requested);

    public static native int referenceMacComparison(long handle, boolean requested);

    public static native int referenceProductRouting(long handle, int productModel);

    public static native int referenceLegacyAllOrientations(long handle, boolean requested);

    public static native int referenceLegacy(long handle, boolean requested);

    public static native long referenceVideoOpen(long handle, long session);

    public static native int referenceVideoRelease(long handle);

    public static native void referenceVideoWake(long handle);

    public static native void referenceVideoStop(long handle);

    /**
     * AvcDecoderSession calls this only with a positive handle and uses the count as decoder
     * depth: queueInput() scales its input delay by it, and PlayoutPacer.plan() drops a frame at
     * 11 or more.
     */
    public static native int referenceVideoDepth(long handle);

    public static native void referenceVideoClose(long handle);

    public static native ByteBuffer referenceVideoTake(long wakeHandle);

    /**
     * The long returned here is the stream value taken by the referenceAudio calls that start with
     * a stream parameter.
     */
    public static native long referenceAudioOpen(long handle, long session, long revocation);

    public static native long referenceAudioControl(long stream);

    public static native int referenceAudioRepairDirect(
        long stream,
        long revocation,
        int first,
        int count);

    public static native int referenceAudioRepair(
        long handle,
        long session,
        long revocation,
        int first,
        int count);

    public static native int referenceAudioFlushed(long stream, long revocation);

    public static native int referenceAudioLc(long stream, boolean extended);

    public static native int referenceAudioDecrypt(long stream, ByteBuffer samples, int start, int length);

    public static native void referenceAudioStop(long stream);

    public static native int referenceAudioReceive(long stream, long revocation, ByteBuffer out);

    public static native int referenceAudioReceiveReady(long stream, long timeoutNanos, ByteBuffer out);

    public static native void referenceAudioClose(long stream);

    public static native int outputBusy(long handle, boolean busy);

    public static native int mirrorPlayoutBudgetMs(long handle, int milliseconds);

    public static native int hostAdmission(long handle, long session, int result);

    public static native int audioReleased(long handle, long generation, int remainingDepth);

    public static native int reportVideo(
        long handle,
        long session,
        int frames,
        double firstMediaNs,
        double firstBoundaryNs,
        double renderedMediaNs,
        int stalls,
        long admitTicks);

    public static native int reportVideoWithRate(
        long handle,
        long session,
        int frames,
        double firstMediaNs,
        double firstBoundaryNs,
        double renderedMediaNs,
        int stalls,
        long admitTicks,
        double refreshRate);

    public static native byte[] services(long handle);

    public static native int rename(long handle, byte[] utf8);

    public static native int close(long handle);

    public static native int awaitIdle(long handle, int milliseconds);

    public static native int revokeAudio(long handle, long generation, long session);

    public static native int endSession(long handle, long session);

    public static native int enableVideo(long handle);

    public static native int productIdentityV1(
        long handle,
        byte[] payload);

    /**
     * Returns the value later passed as mdnsHandle to mdnsStep and mdnsClose.
     */
    public static native long mdnsCreate(
        byte[] serviceName,
        byte[] txtRecord,
        long announcementToken,
        int port);

    public static native int mdnsStep(
        long mdnsHandle,
        long query,
        byte[] senderAddress,
        int senderLength,
        byte[] senderSource,
        int senderSourceLength,
        ByteBuffer output);

    public static native int mdnsClose(long mdnsHandle, ByteBuffer output);

    public static native int createWake();

    public static native void closeWake(int fd);

    public static native void signalWake(int fd);

    /**
     * The AAC methods forward every argument unchanged to RustEldDecoder and return its result.
     */
    public static long referenceAacOpen(byte[] config, int protocol, int samplesPerFrame) {
        return RustEldDecoder.open(config, protocol, samplesPerFrame);
    }

    public static long referenceAacDecode(
        long decoder,
        ByteBuffer access,
        int fill,
        int outputSamples,
        ByteBuffer output) {
        return RustEldDecoder.decodeBuffer(decoder, access, fill, outputSamples, output);
    }

    public static void referenceAacClose(long decoder) {
        RustEldDecoder.close(decoder);
    }
}
