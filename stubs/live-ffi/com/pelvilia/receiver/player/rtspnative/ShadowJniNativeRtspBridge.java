/*
 * Stand-in for the native library cast_receiver_android_live_ffi (an outside engine, not in the checkout): a Robolectric
 * shadow of the JNI class JniNativeRtspBridge, registered in robolectric.properties. Plain: it keeps handles and the state
 * the Java side hands it, and answers in the shapes the Java side reads; no protocol, cryptography or decoding.
 * A session opens no RTSP connection: it hands back STARTED (its config as the description) once created and ENDED
 * after a stop command (or once it is destroyed), in the event layout exec.PayloadPacket.parse reads.
 */
package com.pelvilia.receiver.player.rtspnative;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.pelvilia.receiver.player.rtspnative.JniNativeRtspBridge", isInAndroidSdk = false)
public class ShadowJniNativeRtspBridge {
    private static final AtomicLong nextSessionId = new AtomicLong();
    private static final Map<Long, LinkedBlockingQueue<byte[]>> sessions = new ConcurrentHashMap<>();

    @Implementation
    protected static int nativeRuntimeVersion() {
        return 3;
    }

    @Implementation
    protected static boolean nativeRuntimeSmokeTest() {
        return true;
    }

    @Implementation
    protected static long nativeCreate(String config, int requestedKind, boolean requiresLocal,
            boolean foregroundService, int pipeFd) {
        return open(config);
    }

    @Implementation
    protected static long nativeCreateWithDescriptor(String config, boolean requiresLocal, boolean foregroundService) {
        return open(config);
    }

    /** Play, pause and the other opcodes are taken as they come; stop (7) ends the session's stream. */
    @Implementation
    protected static int nativeCommand(long sessionId, int opcode) {
        LinkedBlockingQueue<byte[]> events = sessions.get(sessionId);
        if (events == null) {
            return -1;
        }
        if (opcode == NativeRtspPlayer.CMD_STOP) {
            events.add(event(NativeRtspPlayer.EVENT_ENDED, ""));
        }
        return 0;
    }

    /** The session's next event, waiting up to timeoutMs; null when none came. A session that is gone has ended. */
    @Implementation
    protected static byte[] nativeTakeEvent(long sessionId, int timeoutMs) {
        LinkedBlockingQueue<byte[]> events = sessions.get(sessionId);
        if (events == null) {
            return event(NativeRtspPlayer.EVENT_ENDED, "");
        }
        try {
            return events.poll(Math.max(0, timeoutMs), TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Little-endian: the events waiting in the session's queue, then the byte count they hold. */
    @Implementation
    protected static byte[] nativeQueueStats(long sessionId) {
        LinkedBlockingQueue<byte[]> events = sessions.get(sessionId);
        if (events == null) {
            return null;
        }
        int bytes = 0;
        for (byte[] event : events) {
            bytes += event.length;
        }
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(events.size()).putInt(bytes).array();
    }

    @Implementation
    protected static void nativeDestroy(long sessionId) {
        sessions.remove(sessionId);
    }

    private static long open(String config) {
        long id = nextSessionId.incrementAndGet();
        LinkedBlockingQueue<byte[]> events = new LinkedBlockingQueue<>();
        events.add(event(NativeRtspPlayer.EVENT_STARTED, config == null ? "" : config));
        sessions.put(id, events);
        return id;
    }

    /** Version 1 of PayloadPacket's layout: magic, version, format tag, the fields, the two block sizes, the blocks. */
    private static byte[] event(int type, String description) {
        byte[] first = description.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(40 + first.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(1280463952).putShort((short) 1).putShort((short) type)
                .putInt(0).putInt(0).putInt(0).putInt(0).putLong(0L)
                .putInt(first.length).putInt(0).put(first).array();
    }
}
