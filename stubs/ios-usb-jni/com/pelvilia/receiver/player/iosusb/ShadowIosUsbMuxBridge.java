/*
 * Stand-in for the native library cast_receiver_ios_usb_jni / cast_receiver_ios_usbmux_jni (an outside engine, not in the checkout): a Robolectric
 * shadow of the JNI class IosUsbMuxBridge, registered in robolectric.properties. Plain: it keeps handles and the state
 * the Java side hands it, and answers in the shapes the Java side reads; no protocol, cryptography or decoding.
 * A handle is a lockdown client on the phone behind a connection's descriptor (ShadowIosUsbDeviceConnection):
 * the phone answers its UDID, its device key (PKCS#1 PEM) and its version, keeps the pair record it is handed
 * (escrow bag: random bytes of its own) and starts a session only for a host it has a pair record for.
 */
package com.pelvilia.receiver.player.iosusb;

import android.hardware.usb.UsbDevice;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.pelvilia.receiver.player.iosusb.IosUsbMuxBridge", isInAndroidSdk = false)
public class ShadowIosUsbMuxBridge {
    private static final class Client {
        final int fd;
        final ShadowIosUsbDeviceConnection.Phone phone;
        volatile String error;

        Client(int fd, ShadowIosUsbDeviceConnection.Phone phone) {
            this.fd = fd;
            this.phone = phone;
        }
    }

    private static final Map<Long, Client> CLIENTS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static volatile String lastError;

    /** The device status behind a handle: 0 attached, -19 gone, -9 unknown handle. */
    static int status(long id) {
        Client client = CLIENTS.get(id);
        return client == null ? -9 : ShadowIosUsbDeviceConnection.status(client.fd);
    }

    @Implementation
    protected static int nativeApiVersion() {
        return 5;
    }

    @Implementation
    protected static long nativeOpen(int fd, int inAddress, int outAddress, int packetSize) {
        UsbDevice device = ShadowIosUsbDeviceConnection.deviceOf(fd);
        if (device == null || ShadowIosUsbDeviceConnection.status(fd) != 0) {
            lastError = "usbmux: no device on descriptor " + fd;
            return 0L;
        }
        long id = NEXT.getAndIncrement();
        CLIENTS.put(id, new Client(fd, ShadowIosUsbDeviceConnection.phoneOf(device)));
        return id;
    }

    @Implementation
    protected static boolean nativeClose(long id, int timeoutMillis, boolean force) {
        if (CLIENTS.remove(id) == null) {
            lastError = "usbmux: unknown handle " + id;
            return false;
        }
        return true;
    }

    @Implementation
    protected static String nativeLastError() {
        return lastError;
    }

    @Implementation
    protected static String nativeHandleError(long id) {
        Client client = CLIENTS.get(id);
        return client == null ? lastError : client.error;
    }

    @Implementation
    protected static boolean nativeInitialize(long id) {
        return status(id) == 0;
    }

    @Implementation
    protected static boolean nativeNewClient(long id, boolean networkPair) {
        return status(id) == 0;
    }

    @Implementation
    protected static byte[] nativeGetValue(long id, String key) {
        Client client = CLIENTS.get(id);
        if (client == null || status(id) != 0) {
            return null;
        }
        switch (key) {
            case "UniqueDeviceID":
                return client.phone.udid.getBytes(StandardCharsets.UTF_8);
            case "ProductVersion":
                return client.phone.productVersion.getBytes(StandardCharsets.UTF_8);
            case "DevicePublicKey":
                RSAPublicKey key2 = (RSAPublicKey) client.phone.deviceKey().getPublic();
                byte[] pkcs1 = der(0x30, concat(der(0x02, key2.getModulus().toByteArray()),
                        der(0x02, key2.getPublicExponent().toByteArray())));
                return ("-----BEGIN RSA PUBLIC KEY-----\n" + Base64.encodeToString(pkcs1, Base64.DEFAULT)
                        + "-----END RSA PUBLIC KEY-----\n").getBytes(StandardCharsets.US_ASCII);
            default:
                client.error = "GetValue: MissingValue " + key;
                return null;
        }
    }

    @Implementation
    protected static boolean nativeSetBuid(long id, String buid) {
        Client client = CLIENTS.get(id);
        if (client == null || buid == null) {
            return false;
        }
        client.phone.systemBuid = buid;
        return true;
    }

    @Implementation
    protected static String nativePair(long id, String hostId, String systemBuid, String hostCertificate,
                                       String rootCertificate, String deviceCertificate) {
        Client client = CLIENTS.get(id);
        if (client == null) {
            return null;
        }
        if (hostId == null || hostCertificate == null || rootCertificate == null || deviceCertificate == null) {
            return "rejected:InvalidPairRecord";
        }
        byte[] escrow = new byte[32];
        new SecureRandom().nextBytes(escrow);
        String escrowBag = Base64.encodeToString(escrow, Base64.NO_WRAP);
        client.phone.pairRecords.put(hostId, escrowBag);
        return "paired:" + escrowBag;
    }

    @Implementation
    protected static boolean nativeValidatePair(long id, String hostId, String systemBuid, String hostCertificate,
                                                String rootCertificate, String deviceCertificate) {
        Client client = CLIENTS.get(id);
        return client != null && hostId != null && client.phone.pairRecords.containsKey(hostId);
    }

    @Implementation
    protected static String nativeStartSession(long id, String hostId, String systemBuid, String rootCertificate,
                                               String rootPrivateKey, String deviceCertificate) {
        Client client = CLIENTS.get(id);
        if (client == null || status(id) != 0) {
            return null;
        }
        if (hostId == null || !client.phone.pairRecords.containsKey(hostId)) {
            client.error = "StartSession: InvalidHostID";
            return null;
        }
        return client.phone.udid;
    }

    private static byte[] der(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (value.length < 0x80) {
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write(value.length >>> 8);
            out.write(value.length);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = new byte[a.length + b.length];
        System.arraycopy(a, 0, joined, 0, a.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}
