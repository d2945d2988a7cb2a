/*
 * Builds a client-mode JDK SSLEngine for the device link. The host's RSA certificate and key serve
 * as client credentials, and trust decisions go to IosUsbPinnedTrustManager, which receives this
 * instance. The constructor parses the PEM inputs, places them in an in-memory KeyStore, restricts
 * the engine to TLS 1.2 and 1.3, and starts the handshake. step then runs one wrap or unwrap over
 * caller arrays and packs the counts and states into a long. verifyPeer compares the peer's leaf
 * public key with the expected one.
 */
package com.pelvilia.receiver.player.iosusb;

import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

final class IosUsbSystemTls {
    public final SSLEngine engine;
    /**
     * Encoded public key of the expected device certificate; verifyPeer compares the peer's leaf
     * key against it byte for byte.
     */
    public final byte[] expectedPublicKey;

    public IosUsbSystemTls(
            String hostCertPem, String hostKeyPem, String expectedDeviceCertPem)
            throws IOException, KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException,
            CertificateException, InvalidKeySpecException {
        X509Certificate hostCertificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(hostCertPem.getBytes(StandardCharsets.US_ASCII)));
        expectedPublicKey = ((X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(
                        expectedDeviceCertPem.getBytes(StandardCharsets.US_ASCII)))).getPublicKey().getEncoded();
        // The key PEM body is decoded by LegacyMediaUtils.decodePemBody and must hold a PKCS#8 RSA
        // key; any other key type fails in generatePrivate.
        PrivateKey privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(LegacyMediaUtils.decodePemBody(hostKeyPem)));
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store, which KeyStore requires before setKeyEntry.
        keyStore.load(null, null);
        // The same empty password protects the entry and unlocks it in keyManagers.init; the two
        // must match or the key cannot be recovered.
        char[] emptyPassword = new char[0];
        keyStore.setKeyEntry("usb", privateKey, emptyPassword, new Certificate[]{hostCertificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, emptyPassword);
        SSLContext context = SSLContext.getInstance("TLS");
        // expectedPublicKey is already set when this instance is handed to the trust manager, but
        // engine is not yet assigned.
        context.init(keyManagers.getKeyManagers(), new TrustManager[]{new IosUsbPinnedTrustManager(this)}, null);
        engine = context.createSSLEngine();
        engine.setUseClientMode(true);
        ArrayList<String> protocols = new ArrayList<>(2);
        // Keeps only TLSv1.2 and TLSv1.3 from the engine's supported protocols; every older
        // protocol stays disabled.
        for (String candidate : engine.getSupportedProtocols()) {
            if ("TLSv1.2".equals(candidate) || "TLSv1.3".equals(candidate)) protocols.add(candidate);
        }
        if (protocols.isEmpty()) throw new SSLException("USB system TLS 1.2 unavailable");
        engine.setEnabledProtocols(protocols.toArray(new String[0]));
        // Only marks the handshake as started; handshake records are produced and consumed later
        // through step.
        engine.beginHandshake();
    }

    /**
     * When wrap is true the input is encrypted into the output; when false it is decrypted. Only
     * the first length bytes of input are read, and output is filled from index 0.
     */
    private long step(byte[] input, int length, byte[] output, boolean wrap) throws SSLException {
        ByteBuffer source = ByteBuffer.wrap(input, 0, length);
        ByteBuffer destination = ByteBuffer.wrap(output);
        SSLEngineResult result = wrap
                ? engine.wrap(source, destination)
                : engine.unwrap(source, destination);
        int delegatedTasks = 0;
        // Delegated tasks run inline on the caller's thread, at most 16 per step. A null task
        // while NEED_TASK is reported also throws.
        while (engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
            Runnable task = engine.getDelegatedTask();
            if (delegatedTasks >= 16 || task == null) throw new SSLException("USB TLS delegated task limit");
            task.run();
            ++delegatedTasks;
        }
        // Example: 5 bytes consumed, 32 produced, status OK and handshake state NEED_UNWRAP pack
        // as 5 | 32<<16 | 0<<32 | 2<<40 = 0x20000200005.
        int resultCode = switch (result.getStatus()) {
            case OK -> 0;
            case BUFFER_UNDERFLOW -> 1;
            case CLOSED -> 2;
            // BUFFER_OVERFLOW, the only remaining status, throws, so the output array must be
            // large enough for a full record.
            default -> throw new SSLException("USB TLS buffer limit");
        };
        // Matching on name() avoids referencing NEED_UNWRAP_AGAIN as a constant; FINISHED and
        // NOT_HANDSHAKING both report 0.
        int status = switch (engine.getHandshakeStatus().name()) {
            case "NOT_HANDSHAKING", "FINISHED" -> 0;
            case "NEED_WRAP" -> 1;
            case "NEED_UNWRAP" -> 2;
            case "NEED_UNWRAP_AGAIN" -> 3;
            default -> throw new SSLException("USB TLS unsupported handshake state");
        };
        // Packed as: consumed (bits 0-15), produced (bits 16-31), result code (bits 32-39), handshake state (bits 40+).
        return result.bytesConsumed()
                | (((long) result.bytesProduced()) << 16)
                | (((long) resultCode) << 32)
                | (((long) status) << 40);
    }

    /**
     * After this call, the next wrap step produces the close_notify record.
     */
    private void closeOutbound() {
        engine.closeOutbound();
    }

    private void verifyPeer() throws SSLException {
        // getPeerCertificates throws SSLPeerUnverifiedException, itself an SSLException, if the
        // session has no verified peer yet.
        Certificate[] peer = engine.getSession().getPeerCertificates();
        // An empty chain is reported with the same mismatch error.
        if (peer.length == 0) throw new SSLException("USB device public key mismatch");
        byte[] actual = peer[0].getPublicKey().getEncoded();
        // MessageDigest.isEqual compares the whole encodings in time that does not depend on where
        // they differ; a length difference also fails.
        if (!MessageDigest.isEqual(expectedPublicKey, actual)) {
            throw new SSLException("USB device public key mismatch");
        }
    }
}
