/*
 * Claims the device's control interface, opens a native mux over its bulk endpoints and, through a
 * class-wide lock, loads or creates a stored host identity for the device. If needed it pairs,
 * then starts a session and hands the handle to a daemon owner thread. open may run only once per
 * instance. Pairing runs under a two-minute deadline: it retries the native pair call and reacts
 * to trust events until the stored record counts as paired. retire interrupts and joins the owner,
 * closes the native handle and releases the interface; a failed release is kept so a later retire
 * can rethrow it.
 */
package com.pelvilia.receiver.player.iosusb;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Base64;

import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import app.playback.PlatformCalls;
import player.legacy.LegacyPlayerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

/**
 * USB lockdown control owner for the native mux.
 */
public final class UsbControlSession {
    public final UsbDeviceConnection connection;
    public UsbInterface controlInterface;
    /**
     * Zero means no native mux is open; open sets it, retire resets it after closeNative succeeds,
     * and lastNativeError picks the global or per-handle error by it.
     */
    public long nativeHandle;
    public Thread ownerThread;
    /**
     * Stored by retire so closeNative can clamp its native timeout to the time left.
     */
    public volatile long deadline;
    public volatile boolean stopRequested;
    public volatile boolean aborted;
    /**
     * Once set, retire returns immediately and open refuses to run.
     */
    public boolean retired;
    /**
     * Keeps releaseInterface from being tried a second time after a failed release.
     */
    public boolean releaseAttempted;
    public RuntimeException releaseError;
    /**
     * Counters of pair calls and trust-event polls that stop at Integer.MAX_VALUE instead of
     * overflowing.
     */
    public int pairCount;
    public int trustCount;
    public volatile Throwable failure;

    public UsbControlSession(UsbDeviceConnection connection) {
        this.connection = connection;
    }

    public static void awaitDeadline(long deadline, EncryptedPayload identity) {
        // The interrupt check runs first, so an interrupted thread stops even before the deadline;
        // the deadline uses elapsedRealtime, which keeps counting through device sleep.
        checkInterrupted();
        if (SystemClock.elapsedRealtime() < deadline) return;
        identity.isPaired();
        throw new IllegalStateException("Control pairing timed out");
    }

    public static void checkInterrupted() {
        if (Thread.currentThread().isInterrupted()) {
            // isInterrupted leaves the flag set; the thrown object is a real InterruptedException,
            // so catch blocks for RuntimeException do not intercept it.
            throw UsbControlSession.<RuntimeException>sneakyThrow(new InterruptedException());
        }
    }

    public final void open(Context context, UsbConfiguration configuration) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, CertificateException,
            InvalidKeySpecException {
        // Any trace of an earlier open or a retirement makes the instance unusable for another
        // open.
        if (retired || nativeHandle != 0L || controlInterface != null || ownerThread != null) {
            throw new IllegalStateException("USB control owner already used");
        }
        UsbInterface target = null;
        for (int i = 0; i < configuration.getInterfaceCount(); i++) {
            UsbInterface candidate = configuration.getInterface(i);
            // Takes the first interface with these class, subclass and protocol codes, alternate
            // setting 0 and exactly two endpoints.
            if (candidate.getInterfaceClass() == 0xff
                    && candidate.getInterfaceSubclass() == 0xfe
                    && candidate.getInterfaceProtocol() == 0x02
                    && candidate.getAlternateSetting() == 0
                    && candidate.getEndpointCount() == 2) {
                target = candidate;
                break;
            }
        }
        if (target == null) throw new IllegalStateException("Final QT configuration has no mux");
        UsbEndpoint input = null;
        UsbEndpoint output = null;
        for (int i = 0; i < target.getEndpointCount(); i++) {
            UsbEndpoint endpoint = target.getEndpoint(i);
            // Only bulk endpoints count; the IN one becomes input and any other direction becomes
            // output.
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if ((endpoint.getDirection() & UsbConstants.USB_ENDPOINT_DIR_MASK)
                    == UsbConstants.USB_DIR_IN) {
                input = endpoint;
            } else {
                output = endpoint;
            }
        }
        if (input == null || output == null) {
            throw new IllegalStateException("Control endpoints missing");
        }
        PlatformCalls.readConfigurationId(configuration);
        target.getId();
        input.getAddress();
        output.getAddress();
        // Passing true lets Android detach a kernel driver bound to the interface before claiming
        // it.
        if (!connection.claimInterface(target, true)) {
            throw new IllegalStateException("Control claim failed");
        }
        // Recorded right after the claim so retire releases the interface even if a later step
        // throws.
        controlInterface = target;
        checkInterrupted();
        nativeHandle = IosUsbMuxBridge.nativeOpen(
                connection.getFileDescriptor(),
                input.getAddress(),
                output.getAddress(),
                output.getMaxPacketSize());
        if (nativeHandle == 0L) {
            throw new IllegalStateException("Control mux open failed: " + lastNativeError());
        }
        try {
            connection.getFileDescriptor();
            PlatformCalls.readConfigurationId(configuration);
        } catch (Throwable ignored) { }
        if (!IosUsbMuxBridge.nativeInitialize(nativeHandle)) {
            throw new IllegalStateException("Control mux initialize failed: " + lastNativeError());
        }
        checkInterrupted();
        // Each native error is read right after the failing call, before the next native call can
        // replace it.
        byte[] udidValue = IosUsbMuxBridge.nativeGetValue(nativeHandle, "UniqueDeviceID");
        String initializeError = udidValue == null ? lastNativeError() : "";
        byte[] publicKey = IosUsbMuxBridge.nativeGetValue(nativeHandle, "DevicePublicKey");
        if (publicKey == null && udidValue != null) initializeError = lastNativeError();
        if (udidValue == null || publicKey == null) {
            throw new IllegalStateException("Control identity missing: " + initializeError);
        }
        String udid = new String(udidValue, StandardCharsets.UTF_8);
        EncryptedPayload identity;
        // The class lock keeps two sessions from reading or creating the same identity file at
        // once.
        synchronized (EncryptedPayload.class) {
            // Accepts UDIDs of 8 to 80 letters, digits and hyphens and public keys up to 16 KiB
            // before either reaches the file system.
            if (!udid.matches("[A-Za-z0-9-]{8,80}") || publicKey.length > 16 * 1024) {
                throw new IllegalArgumentException("invalid USB device identity");
            }
            // The no-backup directory keeps the stored keys out of automatic backups.
            File directory = new File(context.getNoBackupFilesDir(), "ios-usb-identity-v2");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IllegalStateException("identity directory unavailable");
            }
            // The file name is the URL-safe Base64 of the UDID's SHA-256 digest, so it is always
            // 44 file-name-safe characters whatever the UDID holds.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(udid.getBytes(StandardCharsets.US_ASCII));
            AtomicFile file = new AtomicFile(new File(directory,
                    Base64.encodeToString(digest, Base64.NO_WRAP | Base64.URL_SAFE) + ".properties"));
            Properties properties = new Properties();
            if (file.getBaseFile().exists()) {
                try (FileInputStream stream = file.openRead()) {
                    // A file larger than 128 KiB is refused before Properties parses it.
                    if (stream.getChannel().size() > 128 * 1024) {
                        throw new IllegalStateException("identity exceeds storage budget");
                    }
                    properties.load(stream);
                }
                identity = new EncryptedPayload(file, properties, 0);
                identity.verifyIdentity(udid, publicKey);
            } else {
                // A new record gets two 2048-bit RSA pairs: the root key signs the root, host and
                // device certificates, and the host ID names the host certificate.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair root = generator.generateKeyPair();
                KeyPair host = generator.generateKeyPair();
                String hostId = UUID.randomUUID().toString().toUpperCase(Locale.US);
                properties.setProperty("Schema", "2");
                properties.setProperty("UDID", udid);
                properties.setProperty("HostID", hostId);
                properties.setProperty("SystemBUID", UUID.randomUUID().toString().toUpperCase(Locale.US));
                properties.setProperty("RootPrivateKey",
                        EncryptedPayload.pemEncode("PRIVATE KEY", root.getPrivate().getEncoded()));
                properties.setProperty("HostPrivateKey",
                        EncryptedPayload.pemEncode("PRIVATE KEY", host.getPrivate().getEncoded()));
                properties.setProperty("RootCertificate",
                        EncryptedPayload.pemEncode("CERTIFICATE", LegacyMediaUtils.buildSelfSignedCertificate(
                                (RSAPublicKey) root.getPublic(), root.getPrivate(),
                                "examplecast-usb-root", true, false)));
                properties.setProperty("HostCertificate",
                        EncryptedPayload.pemEncode("CERTIFICATE", LegacyMediaUtils.buildSelfSignedCertificate(
                                (RSAPublicKey) host.getPublic(), root.getPrivate(), hostId, false, true)));
                Key devicePublicKey = LegacyMediaUtils.parseDevicePublicKey(publicKey);
                properties.setProperty("DeviceCertificate",
                        EncryptedPayload.pemEncode("CERTIFICATE",
                        LegacyMediaUtils.buildSelfSignedCertificate(
                                (RSAPublicKey) devicePublicKey,
                                root.getPrivate(), "examplecast-usb-device", false, true)));
                // Stores a SHA-256 hash of the device key's encoded form along with its
                // certificate.
                properties.setProperty("DevicePublicKeyHash", Base64.encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(devicePublicKey.getEncoded()), Base64.NO_WRAP));
                identity = new EncryptedPayload(file, properties, 0);
                identity.persistIdentity();
            }
        }
        identity.isPaired();
        // With a stored pairing, a session is tried first; only a returned UDID equal to the
        // device's counts as success.
        if (identity.isPaired()) {
            String sessionUdid = startSession(identity);
            String preflightError = udid.equals(sessionUdid) ? "" : lastNativeError();
            identity.isPaired();
            if (!udid.equals(sessionUdid)) {
                // Only these three refusals of the pair record are recoverable; any other error
                // ends open.
                if (!"StartSession: InvalidHostID".equals(preflightError)
                        && !"StartSession: InvalidPairRecord".equals(preflightError)
                        && !"StartSession: MissingPairRecord".equals(preflightError)) {
                    throw new IllegalStateException("Control preflight failed: " + preflightError);
                }
                identity.isPaired();
                // The stored pair record was refused: drop it and reopen the lockdown client.
                identity.clearPairing();
                // After the pairing is cleared, a fresh client is opened (false) so the unpaired
                // path below can pair from scratch.
                if (!IosUsbMuxBridge.nativeNewClient(nativeHandle, false)) {
                    throw newFailure("Control preflight client close failed", identity);
                }
            }
        }
        if (!identity.isPaired()) {
            byte[] productVersionValue = IosUsbMuxBridge.nativeGetValue(nativeHandle, "ProductVersion");
            if (productVersionValue == null) throw newFailure("Control product version missing", identity);
            int major;
            try {
                // The major version is the text before the first dot, so "16.4.1" gives 16; text
                // that is not a number is wrapped as invalid.
                major = Integer.parseInt(new String(productVersionValue,
                        StandardCharsets.UTF_8).split("\\.")[0]);
            } catch (RuntimeException error) {
                throw new IllegalStateException("Control product version invalid", error);
            }
            if (major <= 0) throw new IllegalStateException("Control product version invalid");
            // Major version 7 and up gets the system BUID before pairing; older versions instead
            // start a session and validate the pair after it.
            if (major >= 7 && !IosUsbMuxBridge.nativeSetBuid(nativeHandle, identity.getSystemBuid())) {
                throw newFailure("Control BUID setup failed", identity);
            }
            pair(identity);
            if (major < 7) {
                if (!udid.equals(startSession(identity))) {
                    throw newFailure("Control legacy session failed", identity);
                }
                if (!IosUsbMuxBridge.nativeValidatePair(nativeHandle,
                        ((Properties) identity.second).getProperty("HostID"), identity.getSystemBuid(),
                        ((Properties) identity.second).getProperty("HostCertificate"),
                        ((Properties) identity.second).getProperty("RootCertificate"),
                        ((Properties) identity.second).getProperty("DeviceCertificate"))) {
                    throw newFailure("Control legacy validation failed", identity);
                }
            }
        }
        checkInterrupted();
        // The capture client (true) must open and its session must report the same UDID before the
        // owner thread exists.
        if (!IosUsbMuxBridge.nativeNewClient(nativeHandle, true)) {
            throw newFailure("Control capture client creation failed", identity);
        }
        if (!udid.equals(startSession(identity))) {
            throw newFailure("Control capture secure identity failed", identity);
        }
        checkInterrupted();
        PlatformCalls.readConfigurationId(configuration);
        target.getId();
        checkInterrupted();
        // The owner thread starts only after every step above succeeded; before that, a throw
        // leaves ownerThread null.
        ownerThread = new Thread(new IosUsbTask(0, this), "IosUsbControl");
        ownerThread.setDaemon(true);
        ownerThread.start();
    }

    public final void pair(EncryptedPayload identity) {
        // Two minutes on the elapsedRealtime clock covers the user's answer to the trust prompt on
        // the device.
        long deadline = SystemClock.elapsedRealtime() + 120_000L;
        identity.isPaired();
        boolean pending = false;
        int trustTypesHandled = 0;
        // The first pass calls nativePair directly; later passes, once pending is set, first wait
        // for a trust event.
        while (!identity.isPaired()) {
            awaitDeadline(deadline, identity);
            if (pending) {
                if (trustCount < Integer.MAX_VALUE) trustCount++;
                String event = IosUsbMuxBridge.nativeTrustEvent(nativeHandle);
                String eventError = event == null
                        ? lastNativeError() : "";
                if (event == null) {
                    identity.isPaired();
                }
                awaitDeadline(deadline, identity);
                if (event == null) {
                    throw new IllegalStateException("Control trust notification failed: "
                            + eventError);
                }
                // Bits 1, 2, 4 and 8 record which kinds of event (pending, pair request, BUID
                // request, other) have been seen.
                int element = event.equals("pending") ? 1
                        : event.equals("com.apple.mobile.lockdown.request_pair") ? 2
                        : event.equals("com.apple.mobile.lockdown.request_host_buid") ? 4 : 8;
                if ((trustTypesHandled & element) == 0) {
                    trustTypesHandled |= element;
                    identity.isPaired();
                }
                // A BUID request is answered with the stored BUID and the loop waits for the next
                // event without pairing.
                if (event.equals("com.apple.mobile.lockdown.request_host_buid")) {
                    if (!IosUsbMuxBridge.nativeSetBuid(nativeHandle, identity.getSystemBuid())) {
                        throw newFailure("Control BUID notification failed", identity);
                    }
                    continue;
                }
                // Events other than a pair request only lead back to waiting.
                if (!event.equals("com.apple.mobile.lockdown.request_pair")) continue;
            }
            if (pairCount < Integer.MAX_VALUE) pairCount++;
            String result = IosUsbMuxBridge.nativePair(nativeHandle,
                    ((Properties) identity.second).getProperty("HostID"), identity.getSystemBuid(),
                    ((Properties) identity.second).getProperty("HostCertificate"),
                    ((Properties) identity.second).getProperty("RootCertificate"),
                    ((Properties) identity.second).getProperty("DeviceCertificate"));
            boolean rejected = result != null && result.startsWith("rejected:");
            // "rejected:" is 9 characters, so the reason is the rest of the result, capped at 512
            // characters; "rejected:Denied" yields "Denied".
            String deviceError = result == null
                    ? lastNativeError()
                    : rejected ? result.substring(9,
                    Math.min(521, result.length())) : "";
            if (result == null || rejected) {
                identity.isPaired();
            }
            awaitDeadline(deadline, identity);
            if (result != null && result.startsWith("paired:")) {
                // "paired:" is 7 characters; the rest is the Base64 escrow bag, refused if it
                // decodes to more than 64 KiB.
                String escrowBag = result.substring(7);
                synchronized (identity) {
                    if (Base64.decode(escrowBag, Base64.DEFAULT).length > 64 * 1024) {
                        throw new IllegalStateException("escrow exceeds storage budget");
                    }
                    ((Properties) identity.second).setProperty("EscrowBag", escrowBag);
                    ((Properties) identity.second).setProperty("Paired", "true");
                    identity.persistIdentity();
                }
                identity.isPaired();
                // Goes back to the loop test, which ends the loop once the saved record counts as
                // paired.
                continue;
            }
            // Anything other than "pending" here, including null or a rejection, ends pairing with
            // an exception.
            if (!"pending".equals(result)) {
                throw new IllegalStateException("Control pairing rejected"
                        + (deviceError.isEmpty() ? "" : ": " + deviceError));
            }
            // First pending answer: start watching for the device's trust dialog events.
            if (!pending) {
                identity.isPaired();
                if (IosUsbMuxBridge.nativeOpenTrustNotifications(nativeHandle,
                        ((Properties) identity.second).getProperty("RootCertificate"),
                        ((Properties) identity.second).getProperty("RootPrivateKey"),
                        ((Properties) identity.second).getProperty("DeviceCertificate")) == 0) {
                    throw newFailure("Control trust notification unavailable", identity);
                }
                identity.isPaired();
                pending = true;
            }
        }
    }

    public final IllegalStateException newFailure(String context, EncryptedPayload identity) {
        // The native error is read first so the message describes the call that just failed.
        String error = lastNativeError();
        identity.isPaired();
        return new IllegalStateException(context + ": " + error);
    }

    public final String startSession(EncryptedPayload identity) {
        // Interrupt checks around the blocking native call; callers treat any return other than
        // the device's UDID as failure.
        checkInterrupted();
        String sessionUdid = IosUsbMuxBridge.nativeStartSession(nativeHandle,
                ((Properties) identity.second).getProperty("HostID"), identity.getSystemBuid(),
                ((Properties) identity.second).getProperty("RootCertificate"),
                ((Properties) identity.second).getProperty("RootPrivateKey"),
                ((Properties) identity.second).getProperty("DeviceCertificate"));
        checkInterrupted();
        return sessionUdid;
    }

    public final void retire(long deadline, SourceHolder sources) {
        if (retired) return;
        // A release failure from an earlier retire is rethrown until the session is aborted or the
        // source detaches.
        if (releaseError != null && !aborted && !sources.source.detached) {
            throw releaseError;
        }
        // The deadline is stored before the owner is interrupted so closeNative can clamp its
        // timeout to it.
        this.deadline = deadline;
        stopRequested = true;
        Thread owner = ownerThread;
        if (owner != null) owner.interrupt();
        // If the owner is still running at the deadline, retired stays false and retire can be
        // called again.
        if (!LegacyPlayerUtils.joinUntil(ownerThread, deadline)) {
            Thread.currentThread().isInterrupted();
            throw new IllegalStateException("USB control owner has not retired");
        }
        if (nativeHandle != 0L) {
            try {
                // An aborted session or a detached source asks the native side to invalidate
                // immediately.
                closeNative(aborted || sources.source.detached);
                nativeHandle = 0L;
            } catch (RuntimeException | LinkageError error) {
                throw new IllegalStateException("USB control native retirement failed", error);
            }
        }
        // The interface is released only while the device is attached and the session was not
        // aborted.
        if (controlInterface != null && !aborted && !sources.source.detached) {
            if (releaseAttempted) throw new IllegalStateException("Control release already attempted");
            releaseAttempted = true;
            try {
                if (!connection.releaseInterface(controlInterface)) {
                    throw new IllegalStateException("Control release failed");
                }
            } catch (RuntimeException error) {
                // The failure, including the false-return case thrown just above, is kept; if the
                // source detached meanwhile, retirement completes anyway.
                releaseError = error;
                if (!sources.source.detached) throw error;
            }
        }
        controlInterface = null;
        releaseError = null;
        retired = true;
    }

    public final void closeNative(boolean invalidateNow) {
        // The native timeout is the time left, clamped to 0..900 ms: 2000 ms left gives 900, 300
        // gives 300, a passed deadline gives 0.
        int timeout = (int) Math.max(0L,
                Math.min(900L, deadline - SystemClock.elapsedRealtime()));
        if (!IosUsbMuxBridge.nativeClose(nativeHandle, timeout, invalidateNow)) {
            throw new IllegalStateException("USB control native retirement pending: "
                    + IosUsbMuxBridge.nativeLastError());
        }
    }

    public final String lastNativeError() {
        try {
            String value = nativeHandle == 0L
                    ? IosUsbMuxBridge.nativeLastError()
                    : IosUsbMuxBridge.nativeHandleError(nativeHandle);
            // Messages are capped at 512 characters, and any failure while reading them, including
            // a linkage error, yields fixed text.
            return value == null ? "native error unavailable"
                    : value.substring(0, Math.min(512, value.length()));
        } catch (Throwable ignored) {
            return "native error snapshot unavailable";
        }
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown unchanged;
        // the RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }

}
