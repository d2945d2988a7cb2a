/*
 * Stand-in for the iPhone on the USB host connection (the Android system's USB host and the device are outside the
 * checkout): a Robolectric shadow of android.hardware.usb.UsbDeviceConnection, registered in robolectric.properties
 * after Robolectric's own one, which leaves the serial, the file descriptor and the configuration to natives that
 * answer null/0/false. Plain: each connection gets its own descriptor number; the device answers with its serial
 * number (which is the phone's UDID) and keeps the configuration the host selects. The phone behind a descriptor is what the
 * usbmux/raw stand-ins of this folder talk to. No USB, no protocol.
 */
package com.pelvilia.receiver.player.iosusb;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowIosUsbDeviceConnection extends ShadowUsbDeviceConnection {
    private static final int USB_GET_CONFIGURATION = 8;

    /** One phone, known by its serial number (its UDID): its device key and the pair records it keeps. */
    public static final class Phone {
        public final String udid;
        public final String productVersion = "17.5";
        public final Map<String, String> pairRecords = new ConcurrentHashMap<>();
        public volatile String systemBuid;
        private KeyPair deviceKey;

        Phone(String udid) {
            this.udid = udid;
        }

        /** The device's RSA public key, made once per phone. */
        public synchronized KeyPair deviceKey() {
            if (deviceKey == null) {
                try {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048);
                    deviceKey = generator.generateKeyPair();
                } catch (NoSuchAlgorithmException e) {
                    throw new IllegalStateException(e);
                }
            }
            return deviceKey;
        }
    }

    private static final Map<String, Phone> PHONES = new ConcurrentHashMap<>();
    private static final Map<Integer, UsbDevice> OPEN = new ConcurrentHashMap<>();
    private static final Map<String, Integer> CONFIGURATIONS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_FD = new AtomicInteger(100);

    @RealObject private UsbDeviceConnection realConnection;
    private int fd;

    private UsbDevice device() {
        return ReflectionHelpers.getField(realConnection, "mDevice");
    }

    /** The phone a device stands for; the same serial number is the same phone again. */
    public static Phone phoneOf(UsbDevice device) {
        return PHONES.computeIfAbsent(device.getSerialNumber(), Phone::new);
    }

    /** The device behind an open descriptor, or null. */
    public static UsbDevice deviceOf(int fd) {
        return OPEN.get(fd);
    }

    /** 0 while the device behind the descriptor is on the bus, -19 (ENODEV) once it left, -9 (EBADF) if not open. */
    public static int status(int fd) {
        UsbDevice device = OPEN.get(fd);
        if (device == null) {
            return -9;
        }
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        return usb.getDeviceList().containsKey(device.getDeviceName()) ? 0 : -19;
    }

    @Implementation
    protected int getFileDescriptor() {
        if (fd == 0) {
            fd = NEXT_FD.getAndIncrement();
            OPEN.put(fd, device());
        }
        return fd;
    }

    @Implementation
    protected String getSerial() {
        return device().getSerialNumber();
    }

    @Implementation
    protected boolean setConfiguration(UsbConfiguration configuration) {
        CONFIGURATIONS.put(device().getDeviceName(), configuration.getId());
        return true;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                                  int timeout) {
        if (request == USB_GET_CONFIGURATION && (requestType & 0x80) != 0 && length >= 1) {
            UsbDevice device = device();
            Integer selected = CONFIGURATIONS.get(device.getDeviceName());
            buffer[0] = (byte) (selected != null ? selected
                    : device.getConfigurationCount() > 0 ? device.getConfiguration(0).getId() : 0);
            return 1;
        }
        return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }

    @Implementation
    protected void close() {
        if (fd != 0) {
            OPEN.remove(fd);
        }
    }
}
