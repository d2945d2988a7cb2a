/*
 * Loads the usbmux JNI library and declares its native calls. nativeOpen returns a long, and most
 * other calls take a long id for creating a client, pairing, validating a pair record, starting a
 * session, opening trust notifications and reading values by key. ensureLoaded must return true
 * before these natives can link, and IosUsbBulkIo gates its own raw natives on the same check.
 * Errors are read back as strings through nativeLastError and, per id, nativeHandleError.
 */
package com.pelvilia.receiver.player.iosusb;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

public abstract class IosUsbMuxBridge {
    /**
     * Volatile so that a true value written under the class lock is seen by every reader. It is
     * set only after the version check passes.
     */
    public static volatile boolean libraryLoaded;

    public static boolean ensureLoaded() {
        synchronized (IosUsbMuxBridge.class) {
            // Once the flag is set, later callers return without touching the library again.
            if (libraryLoaded) return true;
            try {
                System.loadLibrary("cast_receiver_ios_usbmux_jni");
                // A library whose API version is not 5 is treated as unavailable. The flag stays
                // false, so each later call repeats the load and the version check.
                if (nativeApiVersion() != 5) return false;
                libraryLoaded = true;
            } catch (LinkageError | RuntimeException failure) {
                return false;
            }
            return true;
        }
    }

    /**
     * Private factory that forwards the PEM host certificate, the host key and the expected device
     * certificate to the IosUsbSystemTls constructor, passing its checked exceptions through.
     */
    private static IosUsbSystemTls newSystemTls(String certificate, String privateKey,
                                                String expectedDeviceCertificate)
            throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException, InvalidKeySpecException {
        return new IosUsbSystemTls(
                certificate, privateKey, expectedDeviceCertificate);
    }

    public static native int nativeApiVersion();

    public static native long nativeOpen(
            int transportApi, int deviceId,
            int portNumber, int timeoutMillis);

    public static native boolean nativeClose(long id, int timeoutMillis, boolean force);

    public static native String nativeLastError();

    public static native String nativeHandleError(long id);
    public static native boolean nativeNewClient(long id, boolean networkPair);

    public static native boolean nativeSetBuid(long id, String uid);

    public static native String nativePair(long id, String buid, String hostId,
                                           String accessoryId, String accessoryUuid,
                                           String deviceUdid);

    public static native boolean nativeValidatePair(
            long id, String buid, String pairRecord,
            String deviceUuid, String deviceUdid, String hostId);

    public static native String nativeStartSession(long id, String buid, String deviceUdid,
                                                   String hostId, String systemBuid,
                                                   String hostName);
    public static native int nativeOpenTrustNotifications(long id, String buid,
                                                          String hostId, String systemBuid);
    public static native String nativeTrustEvent(long id);
    public static native boolean nativeInitialize(long id);

    public static native byte[] nativeGetValue(long id, String key);
}
