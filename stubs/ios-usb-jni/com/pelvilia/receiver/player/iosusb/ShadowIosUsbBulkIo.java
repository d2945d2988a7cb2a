/*
 * Stand-in for the native library cast_receiver_ios_usb_jni / cast_receiver_ios_usbmux_jni (an outside engine, not in the checkout): a Robolectric
 * shadow of the JNI class IosUsbBulkIo, registered in robolectric.properties. Plain: it keeps handles and the state
 * the Java side hands it, and answers in the shapes the Java side reads; no protocol, cryptography or decoding.
 * A raw handle is the QuickTime bulk pipe to the phone behind a connection's descriptor
 * (ShadowIosUsbDeviceConnection): the phone answers each frame the host writes with the same bytes, which the host
 * reads back; a read with nothing to answer waits out its timeout and gives 0. Every call on a device that has left
 * the bus answers -19 (ENODEV), on an unknown handle -9 (EBADF).
 */
package com.pelvilia.receiver.player.iosusb;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.pelvilia.receiver.player.iosusb.IosUsbBulkIo", isInAndroidSdk = false)
public class ShadowIosUsbBulkIo {
    private static final class Pipe {
        final int fd;
        final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();

        Pipe(int fd) {
            this.fd = fd;
        }
    }

    private static final Map<Long, Pipe> PIPES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    private static int status(long handle) {
        Pipe pipe = PIPES.get(handle);
        return pipe == null ? -9 : ShadowIosUsbDeviceConnection.status(pipe.fd);
    }

    @Implementation
    protected static int nativeRawApiVersion() {
        return 8;
    }

    @Implementation
    protected static long nativeRawOpen(int fd, long descriptor, int inAddress, int outAddress, int chunkCapacity) {
        if (ShadowIosUsbDeviceConnection.status(fd) != 0 || chunkCapacity <= 0) {
            return 0L;
        }
        long handle = NEXT.getAndIncrement();
        PIPES.put(handle, new Pipe(fd));
        return handle;
    }

    @Implementation
    protected static int nativeRawStartAsync(long handle) {
        return status(handle);
    }

    @Implementation
    protected static int nativeRawClearHalt(int fd, int inControl, int inData, int chunkCapacity, int out) {
        return ShadowIosUsbDeviceConnection.status(fd);
    }

    @Implementation
    protected static int nativeRawDeviceStatus(int fd) {
        return ShadowIosUsbDeviceConnection.status(fd);
    }

    /** read 1: up to length bytes within timeoutMicros; read 0: writes length bytes at once. */
    @Implementation
    protected static int nativeRawTransfer(long handle, byte[] data, int length, int timeoutMicros, int read) {
        int status = status(handle);
        if (status != 0) {
            return status;
        }
        Pipe pipe = PIPES.get(handle);
        if (read == 0) {
            pipe.answers.add(Arrays.copyOf(data, length));
            return length;
        }
        byte[] answer;
        try {
            answer = pipe.answers.poll(Math.max(0, timeoutMicros), TimeUnit.MICROSECONDS);
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
            return 0;
        }
        if (answer == null) {
            return status(handle);
        }
        int n = Math.min(length, answer.length);
        System.arraycopy(answer, 0, data, 0, n);
        return n;
    }

    @Implementation
    protected static int nativeRawFlush(long handle, int timeoutMillis) {
        return status(handle);
    }

    @Implementation
    protected static int nativeRawClose(long handle, long[] complete, int timeoutMillis) {
        return PIPES.remove(handle) == null ? -9 : 0;
    }
}
