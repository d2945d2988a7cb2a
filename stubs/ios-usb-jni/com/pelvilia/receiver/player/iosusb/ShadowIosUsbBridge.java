/*
 * Stand-in for the native library cast_receiver_ios_usb_jni / cast_receiver_ios_usbmux_jni (an outside engine, not in the checkout): a Robolectric
 * shadow of the JNI class IosUsbBridge, registered in robolectric.properties. Plain: it keeps handles and the state
 * the Java side hands it, and answers in the shapes the Java side reads; no protocol, cryptography or decoding.
 * A handle is one mirroring session: it offers the host's hello frame to send, is running once the device has
 * answered anything, then offers a ping frame each second while running (the device's answers keep the Java side's
 * stall timer fresh) and a stop frame on request. It carries no media, so it has no events to hand out.
 * nativeProtocolState: the frames fed so far in the upper 32 bits, 0x10 while running.
 */
package com.pelvilia.receiver.player.iosusb;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.pelvilia.receiver.player.iosusb.IosUsbBridge", isInAndroidSdk = false)
public class ShadowIosUsbBridge {
    private static final long PING_INTERVAL_USEC = 1_000_000L;
    private static final int READ_TIMEOUT_USEC = 100_000;

    private static final class Session {
        final ConcurrentLinkedQueue<byte[]> outbound = new ConcurrentLinkedQueue<>();
        volatile boolean running;
        volatile long framesFed;
        volatile long lastPingUsec;
    }

    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    private static byte[] frame(String name) {
        return name.getBytes(StandardCharsets.US_ASCII);
    }

    @Implementation
    protected static int nativeApiVersion() {
        return 4;
    }

    @Implementation
    protected static long nativeCreate(int apiVersion, int chunkCapacity, boolean heac, boolean surround) {
        if (apiVersion != 4 || chunkCapacity <= 0) {
            return 0L;
        }
        Session session = new Session();
        session.outbound.add(frame("hello"));
        long id = NEXT.getAndIncrement();
        SESSIONS.put(id, session);
        return id;
    }

    @Implementation
    protected static void nativeDestroy(long id) {
        SESSIONS.remove(id);
    }

    @Implementation
    protected static boolean nativeFeed(long id, byte[] data, int length, long nowUsec) {
        Session session = SESSIONS.get(id);
        if (session == null || length <= 0) {
            return false;
        }
        session.framesFed++;
        if (!session.running) {
            session.running = true;
            session.lastPingUsec = nowUsec;
        }
        return true;
    }

    @Implementation
    protected static int nativePoll(long id, long nowUsec) {
        Session session = SESSIONS.get(id);
        if (session != null && session.running && nowUsec - session.lastPingUsec >= PING_INTERVAL_USEC) {
            session.lastPingUsec = nowUsec;
            session.outbound.add(frame("ping"));
        }
        return READ_TIMEOUT_USEC;
    }

    @Implementation
    protected static void nativeRequestStop(long id) {
        Session session = SESSIONS.get(id);
        if (session != null) {
            session.running = false;
            session.outbound.add(frame("stop"));
        }
    }

    @Implementation
    protected static long nativeProtocolState(long id) {
        Session session = SESSIONS.get(id);
        return session == null ? 0L : session.framesFed << 32 | (session.running ? 0x10L : 0L);
    }

    @Implementation
    protected static byte[] nativeTakeEvent(long id) {
        return null;
    }

    /** The next frame's length, or minus the length it needs when out is too small, or 0 with none. */
    @Implementation
    protected static int nativeNextOutbound(long id, byte[] out) {
        Session session = SESSIONS.get(id);
        byte[] next = session == null ? null : session.outbound.peek();
        if (next == null) {
            return 0;
        }
        if (out.length < next.length) {
            return -next.length;
        }
        session.outbound.poll();
        System.arraycopy(next, 0, out, 0, next.length);
        return next.length;
    }
}
