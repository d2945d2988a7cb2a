/*
 * Stand-in for the native library cast_airplay_jni (an outside engine, not in the checkout): a Robolectric
 * shadow of the JNI class NativeAirPlay, registered in robolectric.properties. Plain: it keeps handles and the state
 * the Java side hands it, and answers in the shapes the Java side reads; no protocol, cryptography or decoding.
 * A sender's request reaches the receiver only as an event queued here (queueUrlPlayback, the launcher's
 * `airplay URL` line). The mDNS announcement it hands the Java mDNS loop is a DNS response header without records,
 * followed by the service name and TXT bytes it was given.
 */
package com.pelvilia.receiver.airplay;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.pelvilia.receiver.airplay.NativeAirPlay", isInAndroidSdk = false)
public class ShadowNativeAirPlay {
    private static final String TAG = "cast_airplay_jni";
    private static final int EVENT_URL = 13;
    private static final long IDLE_WAIT_MS = 500;

    /** One receiver handle: its name and profile, and the last value each setter was given. */
    public static final class Receiver {
        public volatile String name;
        public final int maximumFps, width, height;
        public final Map<String, Object> settings = new ConcurrentHashMap<>();

        Receiver(byte[] name, int maximumFps, int width, int height) {
            this.name = new String(name, StandardCharsets.UTF_8);
            this.maximumFps = maximumFps;
            this.width = width;
            this.height = height;
        }
    }

    private static final class Publication {
        final String service;
        final byte[] announcement;
        boolean announced;

        Publication(byte[] serviceName, byte[] txtRecord) {
            service = new String(serviceName, StandardCharsets.UTF_8);
            announcement = new byte[12 + serviceName.length + txtRecord.length];
            announcement[2] = (byte) 0x84; // response, authoritative
            System.arraycopy(serviceName, 0, announcement, 12, serviceName.length);
            System.arraycopy(txtRecord, 0, announcement, 12 + serviceName.length, txtRecord.length);
        }
    }

    private static final class Wake {
        final AtomicBoolean signalled = new AtomicBoolean();
        volatile Thread waiter;
    }

    public static final Map<Long, Receiver> receivers = new ConcurrentHashMap<>();
    private static final Map<Long, Publication> publications = new ConcurrentHashMap<>();
    private static final Map<Integer, Wake> wakes = new ConcurrentHashMap<>();
    private static final ConcurrentLinkedQueue<byte[]> events = new ConcurrentLinkedQueue<>();
    private static final AtomicLong handles = new AtomicLong();
    private static final AtomicInteger descriptors = new AtomicInteger(2);
    private static final AtomicLong urlRequests = new AtomicLong();

    /** The launcher's `airplay URL` line: queues a type-13 (URL playback) event, as a phone's request reaches the engine. */
    public static void queueUrlPlayback(String url) {
        byte[] text = url.getBytes(StandardCharsets.UTF_8);
        ByteBuffer event = ByteBuffer.allocate(32 + 20 + text.length).order(ByteOrder.LITTLE_ENDIAN);
        event.putInt(0, EVENT_URL).putInt(28, 20 + text.length).position(32);
        // state 1 (play), the request's id, the start position as a fraction of the duration, the URL.
        event.putInt(1).putLong(urlRequests.incrementAndGet()).putDouble(0.0).put(text);
        events.add(event.array());
        Log.i(TAG, "event=url-playback queued url=" + url);
        for (Wake wake : wakes.values()) wake(wake);
    }

    private static void wake(Wake wake) {
        wake.signalled.set(true);
        Thread waiter = wake.waiter;
        if (waiter != null) LockSupport.unpark(waiter);
    }

    private static long created(Receiver receiver) {
        long handle = handles.incrementAndGet();
        receivers.put(handle, receiver);
        Log.i(TAG, "event=receiver-created handle=" + handle + " name=" + receiver.name + " profile="
                + receiver.width + "x" + receiver.height + "@" + receiver.maximumFps);
        return handle;
    }

    private static int keep(long handle, String setting, Object value) {
        Receiver receiver = receivers.get(handle);
        if (receiver == null) return -1;
        receiver.settings.put(setting, value);
        return 0;
    }

    @Implementation
    protected static long create(byte[] name, byte[] mac, byte[] pin, byte[] pem) {
        return created(new Receiver(name, 30, 1920, 1080));
    }

    @Implementation
    protected static long createWithMaximumFps(byte[] name, byte[] mac, byte[] pin, byte[] pem, int maximumFps) {
        return created(new Receiver(name, maximumFps, 1920, 1080));
    }

    /** The Java side hands the profile as width, height, fps. */
    @Implementation
    protected static long createWithProfile(byte[] name, byte[] mac, byte[] pin, byte[] pem, int maximumFps,
            int widthPixels, int heightPixels) {
        return created(new Receiver(name, heightPixels, maximumFps, widthPixels));
    }

    @Implementation
    protected static int mirrorPlayoutBudgetMs(long handle, int milliseconds) {
        return keep(handle, "mirrorPlayoutBudgetMs", milliseconds);
    }

    @Implementation
    protected static int diagnosticsEnabled(long handle, boolean requested) {
        return keep(handle, "diagnosticsEnabled", requested);
    }

    @Implementation
    protected static int referenceLegacy(long handle, boolean requested) {
        return keep(handle, "referenceLegacy", requested);
    }

    @Implementation
    protected static int referenceLegacyAllOrientations(long handle, boolean requested) {
        return keep(handle, "referenceLegacyAllOrientations", requested);
    }

    @Implementation
    protected static int referenceSynchronousAudio(long handle, boolean requested) {
        return keep(handle, "referenceSynchronousAudio", requested);
    }

    @Implementation
    protected static int referenceProductRouting(long handle, int productModel) {
        return keep(handle, "referenceProductRouting", productModel);
    }

    @Implementation
    protected static int audioIsolation(long handle, boolean requested) {
        return keep(handle, "audioIsolation", requested);
    }

    @Implementation
    protected static int productIdentityV1(long handle, byte[] payload) {
        return keep(handle, "productIdentityV1", new String(payload, StandardCharsets.UTF_8));
    }

    @Implementation
    protected static int hostAdmission(long handle, long session, int result) {
        return keep(handle, "hostAdmission", session + ":" + result);
    }

    @Implementation
    protected static int enableVideo(long handle) {
        return keep(handle, "enableVideo", true);
    }

    @Implementation
    protected static int outputBusy(long handle, boolean busy) {
        return keep(handle, "outputBusy", busy);
    }

    @Implementation
    protected static int reportVideo(long handle, long session, int frames, double firstMediaNs, double firstBoundaryNs,
            double renderedMediaNs, int stalls, long admitTicks) {
        return keep(handle, "reportVideo", new Object[] {session, frames, firstMediaNs, firstBoundaryNs, renderedMediaNs,
                stalls, admitTicks});
    }

    @Implementation
    protected static int reportVideoWithRate(long handle, long session, int frames, double firstMediaNs,
            double firstBoundaryNs, double renderedMediaNs, int stalls, long admitTicks, double refreshRate) {
        return keep(handle, "reportVideo", new Object[] {session, frames, firstMediaNs, firstBoundaryNs, renderedMediaNs,
                stalls, admitTicks, refreshRate});
    }

    @Implementation
    protected static int rename(long handle, byte[] utf8) {
        Receiver receiver = receivers.get(handle);
        if (receiver == null) return -1;
        receiver.name = new String(utf8, StandardCharsets.UTF_8);
        return 0;
    }

    @Implementation
    protected static int endSession(long handle, long session) {
        return keep(handle, "endSession", session);
    }

    @Implementation
    protected static int revokeAudio(long handle, long generation, long session) {
        return keep(handle, "revokeAudio", generation + ":" + session);
    }

    @Implementation
    protected static int audioReleased(long handle, long generation, int remainingDepth) {
        return keep(handle, "audioReleased", generation + ":" + remainingDepth);
    }

    /** The service the receiver publishes: its current name. */
    @Implementation
    protected static byte[] services(long handle) {
        Receiver receiver = receivers.get(handle);
        if (receiver == null) return null;
        Log.i(TAG, "event=services handle=" + handle + " name=" + receiver.name + " settings=" + receiver.settings);
        return receiver.name.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected static int close(long handle) {
        Log.i(TAG, "event=receiver-closed handle=" + handle);
        return receivers.remove(handle) == null ? -1 : 0;
    }

    /** The next queued event, written from offset 0; 0 when none is queued, -(size + 16) when it doesn't fit. */
    @Implementation
    protected static int pollSized(long handle, long session, long deadlineMonotonicNs, ByteBuffer output) {
        if (!receivers.containsKey(handle)) return -1;
        byte[] event = events.peek();
        if (event == null) return 0;
        if (event.length > output.capacity()) return -(event.length + 16);
        if (!events.remove(event)) return 0;
        for (int i = 0; i < event.length; i++) output.put(i, event[i]);
        return event.length;
    }

    /** Parks on the wake descriptor the Java side passes: 1 when woken, 0 when the wait ran out. */
    @Implementation
    protected static int awaitIdle(long handle, int milliseconds) {
        Wake wake = wakes.get(milliseconds);
        if (wake == null || !receivers.containsKey(handle)) return -1;
        wake.waiter = Thread.currentThread();
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(IDLE_WAIT_MS);
        while (!wake.signalled.get() && events.isEmpty() && System.nanoTime() < deadline) {
            LockSupport.parkNanos(deadline - System.nanoTime());
        }
        wake.waiter = null;
        return wake.signalled.getAndSet(false) || !events.isEmpty() ? 1 : 0;
    }

    @Implementation
    protected static int createWake() {
        int fd = descriptors.incrementAndGet();
        wakes.put(fd, new Wake());
        return fd;
    }

    @Implementation
    protected static void closeWake(int fd) {
        wakes.remove(fd);
    }

    @Implementation
    protected static void signalWake(int fd) {
        Wake wake = wakes.get(fd);
        if (wake != null) wake(wake);
    }

    @Implementation
    protected static long mdnsCreate(byte[] serviceName, byte[] txtRecord, long announcementToken, int port) {
        long handle = handles.incrementAndGet();
        publications.put(handle, new Publication(serviceName, txtRecord));
        return handle;
    }

    /**
     * The 14-byte header the Java loop reads: byte 0 published, byte 1 conflict, byte 2 what to send (0 nothing,
     * 1 to the group), an int wait in ms at 4; the datagram follows. It sends the announcement first and again for
     * each query it is handed.
     */
    @Implementation
    protected static int mdnsStep(long mdnsHandle, long query, byte[] senderAddress, int senderLength,
            byte[] senderSource, int senderSourceLength, ByteBuffer output) {
        Publication publication = publications.get(mdnsHandle);
        if (publication == null) return -1;
        boolean queried = senderAddress != null && senderLength >= 12 && (senderAddress[2] & 0x80) == 0;
        boolean send = !publication.announced || queried;
        if (!publication.announced) Log.i(TAG, "event=mdns-announce service=" + publication.service);
        publication.announced = true;
        return header(output, 1, send, 1000, publication.announcement);
    }

    @Implementation
    protected static int mdnsClose(long mdnsHandle, ByteBuffer output) {
        Publication publication = publications.remove(mdnsHandle);
        return publication == null ? 0 : header(output, 0, false, 0, null);
    }

    private static int header(ByteBuffer output, int published, boolean send, int waitMs, byte[] datagram) {
        for (int i = 0; i < 14; i++) output.put(i, (byte) 0);
        output.put(0, (byte) published);
        output.put(2, (byte) (send ? 1 : 0));
        output.putInt(4, waitMs);
        if (!send) return 14;
        for (int i = 0; i < datagram.length; i++) output.put(14 + i, datagram[i]);
        return 14 + datagram.length;
    }
}
