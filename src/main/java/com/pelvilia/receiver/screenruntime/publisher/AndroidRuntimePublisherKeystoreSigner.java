/*
 * Keeps one RSA-2048 signing key per application id in AndroidKeyStore and signs callback payloads
 * with SHA256withRSA. The constructor validates the id, fixes the alias as id plus a constant
 * suffix and records the SDK level. Loading, revoking and signing first require API 23, then work
 * under the static LOCK shared by all instances. loadOrCreateIdentity creates the key on first use
 * and returns the encoded public key; sign expects that key to exist and returns the signature as
 * unpadded base64url. Failures become IOExceptions whose message starts with a fixed code.
 */
package com.pelvilia.receiver.screenruntime.publisher;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;

public final class AndroidRuntimePublisherKeystoreSigner implements RuntimePublisherCallbackSigner {
    public static final String KEY_ALIAS_SUFFIX =
            "labi.screen-runtime.publisher.callback-signing.v1";
    public static final String UNSUPPORTED_REASON = "RUNTIME_PUBLISHER_SIGNING_REQUIRES_ANDROID_6_0";
    /**
     * 64 KiB plus 512, i.e. 66048 bytes at most.
     */
    private static final int MAX_PAYLOAD_BYTES = 65_536 + 512;
    /**
     * Static, so instances with different aliases still serialise on one monitor.
     */
    public static final Object LOCK = new Object();

    public final String alias;
    public final int sdkInt;

    /**
     * Only ASCII letters, digits, '.' and '-' are allowed, 1 to 128 chars, so "com.example-app"
     * passes and "com/example" or an empty id fails. The SDK level is read once here and later
     * checks use this snapshot.
     */
    public AndroidRuntimePublisherKeystoreSigner(String applicationId) {
        final int sdkInt = Build.VERSION.SDK_INT;
        if (applicationId == null || applicationId.length() == 0 || applicationId.length() > 128) {
            throw new IllegalArgumentException("Publisher signing scope is invalid");
        }
        for (int index = 0; index < applicationId.length(); index++) {
            final char value = applicationId.charAt(index);
            final boolean allowed = (value >= 'a' && value <= 'z')
                    || (value >= 'A' && value <= 'Z')
                    || (value >= '0' && value <= '9')
                    || value == '.'
                    || value == '-';
            if (!allowed) {
                throw new IllegalArgumentException("Publisher signing scope is invalid");
            }
        }
        this.alias = applicationId + "." + KEY_ALIAS_SUFFIX;
        this.sdkInt = sdkInt;
    }

    /**
     * Signing is enabled only on API 23 (M) or newer, the first level with KeyGenParameterSpec.
     */
    public PublisherToggle capability() {
        return sdkInt >= Build.VERSION_CODES.M
                ? new PublisherToggle(true)
                : new PublisherToggle(false);
    }

    public String keyAlias() {
        return alias;
    }

    @TargetApi(23)
    public RuntimePublisherSigningIdentity loadOrCreateIdentity() {
        try {
            requireSigningSupport();
            // The existence check and key creation run under one lock, so two threads cannot both
            // see the alias missing and generate twice.
            synchronized (LOCK) {
                try {
                    final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    // AndroidKeyStore must be loaded before it can be queried; the load is
                    // repeated after creation before the certificate is read.
                    keyStore.load(null);
                    if (!keyStore.containsAlias(alias)) {
                        createSigningKey();
                        keyStore.load(null);
                    }

                    final Certificate certificate = keyStore.getCertificate(alias);
                    // A missing certificate or non-RSA key becomes null and is rejected, so an
                    // existing entry of another type fails rather than being replaced.
                    final RSAPublicKey publicKey = certificate != null
                            && certificate.getPublicKey() instanceof RSAPublicKey
                            ? (RSAPublicKey) certificate.getPublicKey()
                            : null;
                    requireRsa2048Key(publicKey);

                    final byte[] encoded = publicKey.getEncoded();
                    if (encoded == null || encoded.length == 0 || encoded.length > 4 * 1024) {
                        throw publisherError(
                                "RUNTIME_PUBLISHER_SIGNING_KEY_INVALID",
                                "AndroidKeyStore returned an invalid Publisher public key",
                                null);
                    }
                    return new RuntimePublisherSigningIdentity(alias, encoded);
                } catch (IOException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw publisherError(
                            "RUNTIME_PUBLISHER_SECURE_STORAGE_UNAVAILABLE",
                            "AndroidKeyStore cannot load the Publisher signing identity",
                            ex);
                }
            }
        } catch (IOException ex) {
            // The IOException escapes unchanged even though the method declares no checked
            // exception.
            throw sneakyThrow(ex);
        }
    }

    /**
     * A missing alias is a no-op, so repeated revokes succeed; the next loadOrCreateIdentity then
     * creates a fresh key.
     */
    public void revoke() throws IOException {
        requireSigningSupport();
        synchronized (LOCK) {
            try {
                final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                if (keyStore.containsAlias(alias)) {
                    keyStore.deleteEntry(alias);
                }
            } catch (Exception ex) {
                throw publisherError(
                        "RUNTIME_PUBLISHER_SECURE_STORAGE_UNAVAILABLE",
                        "AndroidKeyStore cannot revoke the Publisher signing identity",
                        ex);
            }
        }
    }

    @Override
    @TargetApi(23)
    public String sign(String requestedAlias, byte[] canonicalPayload) {
        try {
            requireSigningSupport();
            // The alias and payload checks run before the lock is taken; the payload must be 1 to
            // 66048 bytes.
            if (!alias.equals(requestedAlias)) {
                throw publisherError(
                        "RUNTIME_PUBLISHER_SIGNING_ALIAS_MISMATCH",
                        "Publisher signing key alias does not match this App scope",
                        null);
            }
            if (canonicalPayload == null || canonicalPayload.length == 0 || canonicalPayload.length > MAX_PAYLOAD_BYTES) {
                throw publisherError("RUNTIME_PUBLISHER_SIGNING_PAYLOAD_INVALID",
                        "Publisher signing payload is invalid", null);
            }
            synchronized (LOCK) {
                try {
                    final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    // Signing never creates a key: if loadOrCreateIdentity has not run, or revoke
                    // has, this fails with SIGNING_KEY_UNAVAILABLE.
                    final Key key = keyStore.getKey(alias, null);
                    final PrivateKey privateKey = key instanceof PrivateKey ? (PrivateKey) key : null;
                    if (privateKey == null) {
                        throw publisherError("RUNTIME_PUBLISHER_SIGNING_KEY_UNAVAILABLE",
                                "Publisher signing identity has not been provisioned", null);
                    }
                    final Signature signature = Signature.getInstance("SHA256withRSA");
                    signature.initSign(privateKey);
                    signature.update(canonicalPayload);
                    final byte[] signatureBytes = signature.sign();
                    // An RSA-2048 signature is always 256 bytes, so any other length means the
                    // stored key is not the expected size.
                    if (signatureBytes.length != 256) {
                        throw publisherError("RUNTIME_PUBLISHER_SIGNING_KEY_INVALID",
                                "AndroidKeyStore returned an invalid Publisher signature", null);
                    }
                    // 256 bytes encode to 342 unpadded base64url chars.
                    return base64UrlEncode(signatureBytes);
                } catch (IOException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw publisherError("RUNTIME_PUBLISHER_SIGNING_FAILED",
                            "AndroidKeyStore cannot sign the Publisher callback", ex);
                }
            }
        } catch (IOException ex) {
            // As in loadOrCreateIdentity, the coded IOException reaches callers unchanged without
            // being declared.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Generates a sign-only 2048-bit RSA key for SHA-256 with PKCS#1 v1.5 padding that needs no
     * user authentication; the public half is later read back through the alias's certificate. It
     * takes no lock itself, and its caller in this class holds LOCK.
     */
    public final void createSigningKey() throws IOException {
        try {
            final KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_SIGN)
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .setUserAuthenticationRequired(false)
                    .build();
            final KeyPairGenerator generator =
                    KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(spec);
            generator.generateKeyPair();
        } catch (Exception ex) {
            throw publisherError("RUNTIME_PUBLISHER_SECURE_STORAGE_UNAVAILABLE",
                    "AndroidKeyStore cannot create the Publisher signing identity", ex);
        }
    }

    public final void requireSigningSupport() throws IOException {
        // Uses the SDK level recorded at construction, so the outcome is fixed for the instance.
        if (!capability().enabled) {
            throw publisherError("RUNTIME_PUBLISHER_SIGNING_REQUIRES_ANDROID_6_0",
                    "Publisher callback signing requires Android 6.0 (API 23) or newer", null);
        }
    }

    public static void requireRsa2048Key(RSAPublicKey publicKey) throws IOException {
        // Besides a 2048-bit modulus, the public exponent must be 65537.
        if (publicKey == null
                || publicKey.getModulus().bitLength() != 2048
                || publicKey.getPublicExponent().longValue() != 65_537L) {
            throw publisherError("RUNTIME_PUBLISHER_SIGNING_KEY_INVALID",
                    "Publisher signing identity is not RSA-2048", null);
        }
    }

    /**
     * Encodes each three bytes as four chars from the URL-safe alphabet without padding: a
     * trailing single byte yields two chars, a trailing pair three. Example: bytes 0xFF 0xEE give
     * chunk 0xFFEE00, indices 63, 62, 56, so "_-4".
     */
    public static String base64UrlEncode(byte[] value) {
        final char[] alphabet =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
        // (n*4+2)/3 is exactly the unpadded output length; for 256 bytes it is 342.
        final StringBuilder output = new StringBuilder((value.length * 4 + 2) / 3);
        int index = 0;
        while (index < value.length) {
            final int remaining = value.length - index;
            final int chunk = ((value[index] & 0xff) << 16)
                    | (remaining > 1 ? ((value[index + 1] & 0xff) << 8) : 0)
                    | (remaining > 2 ? (value[index + 2] & 0xff) : 0);
            output.append(alphabet[(chunk >>> 18) & 0x3f]);
            output.append(alphabet[(chunk >>> 12) & 0x3f]);
            if (remaining > 1) {
                output.append(alphabet[(chunk >>> 6) & 0x3f]);
            }
            if (remaining > 2) {
                output.append(alphabet[chunk & 0x3f]);
            }
            index += 3;
        }
        return output.toString();
    }

    public static IOException publisherError(String code, String message, Exception cause) {
        // Messages take the form "CODE: text", so callers can match on the prefix.
        return cause == null
                ? new IOException(code + ": " + message)
                : new IOException(code + ": " + message, cause);
    }

    // Rethrows a checked exception from methods whose signatures do not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown as-is; the RuntimeException
        // return type lets callers write "throw sneakyThrow(ex)".
        throw (T) thrown;
    }
}
