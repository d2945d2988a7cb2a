/*
 * Wraps a native raw USB bulk handle for one IN/OUT endpoint pair of an Android
 * UsbDeviceConnection. Every entry point first requires IosUsbMuxBridge.ensureLoaded to succeed
 * and a raw API version of exactly 8. The constructor opens the handle from the connection's file
 * descriptor, and startAsync, transfer and flush act on it until retire or close releases it and
 * sets nativeHandle to 0. clearHalt and isDeviceGone are static and use only the file descriptor.
 * Failing native results surface as IllegalStateException carrying the code.
 */
package com.pelvilia.receiver.player.iosusb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

final class IosUsbBulkIo implements AutoCloseable {
    /**
     * A value of 0 means the handle has been retired; transfer and retire test for it.
     */
    public long nativeHandle;
    /**
     * Holds the code from the last nativeRawClose, and keeps the failing code when retire throws.
     */
    public int closeResult;

    public IosUsbBulkIo(UsbDeviceConnection connection, UsbEndpoint in, UsbEndpoint out, long descriptor) {
        int inEndpoint = in.getAddress();
        int outEndpoint = out.getAddress();
        // The OUT endpoint's max packet size is handed to nativeRawOpen as its chunk capacity.
        int packetSize = out.getMaxPacketSize();
        if (!IosUsbMuxBridge.ensureLoaded() || nativeRawApiVersion() != 8) {
            throw new IllegalStateException("Raw USB component unavailable");
        }
        nativeHandle = nativeRawOpen(
                connection.getFileDescriptor(), descriptor, inEndpoint, outEndpoint, packetSize);
        // A zero handle means the native open failed, so no instance is built without a handle.
        if (nativeHandle == 0L) {
            throw new IllegalStateException("Raw USB descriptor unavailable");
        }
    }

    public static int clearHalt(UsbDeviceConnection connection, UsbEndpoint inControl,
                                UsbEndpoint inData, UsbEndpoint out) {
        if (!IosUsbMuxBridge.ensureLoaded() || nativeRawApiVersion() != 8) {
            throw new IllegalStateException("Raw USB component unavailable");
        }
        return nativeRawClearHalt(connection.getFileDescriptor(),
                inControl.getAddress(), inData.getAddress(), inData.getMaxPacketSize(), out.getAddress());
    }

    /**
     * Unlike the other entry points, this never throws for a missing library or a wrong version;
     * it returns false. Only a status of exactly -19 counts as gone.
     */
    public static boolean isDeviceGone(UsbDeviceConnection connection) {
        return IosUsbMuxBridge.ensureLoaded()
                && nativeRawApiVersion() == 8
                && nativeRawDeviceStatus(connection.getFileDescriptor()) == -19;
    }

    public void startAsync() {
        int result = nativeRawStartAsync(nativeHandle);
        if (result != 0) {
            throw new IllegalStateException("USB raw result=" + result);
        }
    }

    public int transfer(byte[] data, int offset, int length, boolean control) {
        // Read once so that the zero check and the native call use the same handle value.
        long owner = nativeHandle;
        if (owner == 0L) {
            throw new IllegalStateException("Raw USB owner closed");
        }
        int result = nativeRawTransfer(owner, data, offset, length, control ? 1 : 0);
        if (result < 0) {
            throw new IllegalStateException("USB raw result=" + result);
        }
        return result;
    }

    public void flush(int inputTimeoutMillis) {
        int result = nativeRawFlush(nativeHandle, inputTimeoutMillis);
        if (result != 0) throw new IllegalStateException("USB raw result=" + result);
    }

    public void retire(int inputTimeoutMillis) {
        if (nativeHandle == 0L) return;
        closeResult = nativeRawClose(nativeHandle, null, inputTimeoutMillis);
        // nativeHandle is cleared only after a zero result, so a failed retirement keeps the
        // handle and can be retried.
        if (closeResult != 0) throw new IllegalStateException("USB async retirement result=" + closeResult);
        nativeHandle = 0L;
    }

    @Override
    public void close() {
        // Retires with a zero input timeout. After a successful retire, a second close returns at
        // once because nativeHandle is already 0.
        retire(0);
    }

    private static native int nativeRawApiVersion();
    private static native long nativeRawOpen(int fd, long descriptor,
                                             int inAddress, int outAddress, int chunkCapacity);
    private static native int nativeRawStartAsync(long handle);
    private static native int nativeRawClearHalt(int fd, int inControl, int inData, int chunkCapacity,
                                                 int out);
    private static native int nativeRawDeviceStatus(int fd);
    private static native int nativeRawTransfer(long handle, byte[] data, int offset, int length, int control);
    private static native int nativeRawFlush(long handle, int timeout);
    private static native int nativeRawClose(long handle, long[] complete, int timeout);
}
