/*
 * Keeps refresh secrets in one private SharedPreferences file, each encrypted with AES-256-GCM
 * under an AndroidKeyStore key whose alias comes from a checked scope string. put makes a fresh
 * random handle, encrypts with "alias\nhandle" as additional authenticated data, and commits
 * "v1.<iv>.<ciphertext>" under that handle. load reverses this through validateHandle, parseBlob,
 * decodeBlob and GCM decryption. Every public operation calls requireSupported first and then
 * holds the static secretLock, which all instances share. Failures become IOExceptions with text
 * "CODE: message", which sneakyThrow rethrows unchecked from methods that do not declare them.
 */
package com.pelvilia.receiver.screenruntime.publisher;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts Publisher refresh secrets with a key that never leaves Android KeyStore.
 *
 * <p>SharedPreferences contains only an opaque handle and an authenticated ciphertext. The key
 * alias and the handle are bound to each ciphertext as GCM additional authenticated data.
 */
public final class AndroidRuntimePublisherRefreshSecretStore implements RuntimePublisherRefreshSecretSource {
    /**
     * requireSupported uses this as the protocol code when the SDK level is below 23.
     */
    public static final String UNSUPPORTED_REASON =
            "RUNTIME_PUBLISHER_REFRESH_SECRET_REQUIRES_ANDROID_6_0";

    /**
     * validateHandle requires this 34-character prefix followed by exactly 22 base64url
     * characters, which is the unpadded encoding of the 16 random bytes from newHandle, for 56
     * characters in all.
     */
    public static final String HANDLE_PREFIX = "secure-store:publisher-refresh:v1:";
    /**
     * The constructor appends this after the scope and a dot, so scope "tv-1" gives alias "tv-1."
     * followed by this suffix.
     */
    public static final String KEY_ALIAS_SUFFIX = "labi.screen-runtime.publisher.refresh-secret.v1";
    /**
     * Every instance uses this one file whatever its scope, so revokeAll must pick out its own
     * entries by decrypting them.
     */
    private static final String STORE_NAME = "labi_screen_runtime_publisher_refresh_secrets_v1";
    /**
     * parseBlob rejects any blob whose IV does not decode to exactly this many bytes.
     */
    private static final int GCM_IV_BYTES = 12;
    /**
     * doFinal appends a 16-byte tag, so parseBlob accepts ciphertexts of 17 to
     * MAX_REFRESH_SECRET_BYTES + 16 bytes.
     */
    private static final int GCM_TAG_BITS = 128;
    /**
     * Plaintext must be 1 to 8192 bytes; put checks this before encrypting and load checks it
     * again after decrypting.
     */
    private static final int MAX_REFRESH_SECRET_BYTES = 8_192;
    private static final int MAX_SCOPE_LENGTH = 128;
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * The lock is static, so stores with different scopes also serialize against each other.
     */
    public static final Object secretLock = new Object();

    /**
     * Serves both as the Keystore alias and as the first part of the additional authenticated
     * data.
     */
    public final String keyAlias;
    public final SharedPreferences preferences;
    /**
     * Read once at construction; capability compares it with API 23.
     */
    public final int sdkVersion;
    /**
     * Supplies the 16 bytes of each new handle.
     */
    public final SecureRandom random;

    /**
     * @param applicationContext any Context; it is reduced to the application Context.
     */
    public AndroidRuntimePublisherRefreshSecretStore(
            Context applicationContext,
            String binaryIdentifier) {
        // A null Context is rejected before any call is made on it.
        if (applicationContext == null) {
            throw new IllegalArgumentException("Publisher refresh secret Context is invalid");
        }
        // If getApplicationContext returns null, the Context that was passed in opens the
        // preferences instead.
        Context appContext = applicationContext.getApplicationContext();
        SharedPreferences prefs = (appContext == null ? applicationContext : appContext)
                .getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        int sdkVersion = Build.VERSION.SDK_INT;
        SecureRandom random = new SecureRandom();
        if (prefs == null) {
            throw new IllegalArgumentException(
                    "Publisher refresh secret dependencies are invalid");
        }
        this.preferences = prefs;
        // The scope must be 1 to 128 characters long.
        if (binaryIdentifier == null || binaryIdentifier.length() == 0
                || binaryIdentifier.length() > MAX_SCOPE_LENGTH) {
            throw new IllegalArgumentException("Publisher refresh secret scope is invalid");
        }
        // Only letters, digits, '.' and '-' are allowed. Handles contain no newline either, so
        // "alias\nhandle" splits into its two parts in only one way.
        for (int index = 0; index < binaryIdentifier.length(); index++) {
            char character = binaryIdentifier.charAt(index);
            boolean valid = (character >= 'a' && character <= 'z')
                    || (character >= 'A' && character <= 'Z')
                    || (character >= '0' && character <= '9')
                    || character == '.'
                    || character == '-';
            if (!valid) {
                throw new IllegalArgumentException(
                        "Publisher refresh secret scope is invalid");
            }
        }
        this.keyAlias = binaryIdentifier + "." + KEY_ALIAS_SUFFIX;
        this.sdkVersion = sdkVersion;
        this.random = random;
    }

    /** Reports whether fail-closed Keystore and encrypted secret storage is available. */
    public RefreshSecretCapability capability() {
        // Reports supported only on API 23 (M) or later; the Keystore AES/GCM calls below need
        // that level.
        return new RefreshSecretCapability(sdkVersion >= Build.VERSION_CODES.M);
    }

    /**
     * Deletes the Keystore key and every stored blob it encrypted. Keystore alias deletion makes any orphaned
     * blob permanently undecryptable.
     */
    public void revokeAll() {
        // Coded IOExceptions from requireSupported or from inside the lock reach the outer catch
        // and are rethrown unchecked.
        try {
            requireSupported();
            synchronized (secretLock) {
                try {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    // getKey returns null when the alias is absent; then no entry is removed, and
                    // an empty edit is still committed.
                    Key existing = keyStore.getKey(keyAlias, null);
                    SharedPreferences.Editor editor = preferences.edit();
                    if (existing instanceof SecretKey) {
                        // isOwnBlob fully decrypts each entry. Only entries that authenticate
                        // under this key with this alias and their own preference key are removed,
                        // so other scopes' blobs in the shared file stay.
                        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                            if (isOwnBlob((SecretKey) existing, entry.getKey(), entry.getValue())) {
                                editor.remove(entry.getKey());
                            }
                        }
                    }
                    // Whatever entry type sits under the alias is deleted, and this happens before
                    // the commit. A failed commit therefore still leaves the key gone and any blob
                    // left behind unreadable.
                    if (keyStore.containsAlias(keyAlias)) {
                        keyStore.deleteEntry(keyAlias);
                    }
                    if (!editor.commit()) {
                        throw newStoreException(
                                "RUNTIME_PUBLISHER_SECURE_STORAGE_UNAVAILABLE",
                                "Publisher refresh secrets cannot be cleared",
                                null);
                    }
                } catch (IOException error) {
                    // IOExceptions pass through unchanged; every other exception is wrapped with
                    // the SECURE_STORAGE_UNAVAILABLE code.
                    throw error;
                } catch (Exception error) {
                    throw newStoreException(
                            "RUNTIME_PUBLISHER_SECURE_STORAGE_UNAVAILABLE",
                            "Publisher refresh secret identity cannot be revoked",
                            error);
                }
            }
        } catch (IOException error) {
            throw sneakyThrow(error);
        }
    }

    /** Encrypts one non-empty refresh secret and returns its opaque store handle. */
    @TargetApi(Build.VERSION_CODES.M)
    public String put(byte[] refreshSecret) {
        try {
            requireSupported();
            // The size is checked before taking the lock; null, empty or oversized input gets the
            // REFRESH_SECRET_INVALID code.
            if (refreshSecret == null || refreshSecret.length == 0
                    || refreshSecret.length > MAX_REFRESH_SECRET_BYTES) {
                throw newStoreException(
                        "RUNTIME_PUBLISHER_REFRESH_SECRET_INVALID",
                        "Publisher refresh secret is empty or too large",
                        null);
            }
            synchronized (secretLock) {
                try {
                    // The handle is chosen inside the lock, so newHandle's unused-key check and
                    // the commit below cannot interleave with another put that holds the same
                    // lock.
                    String handle = newHandle();
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // No IV is passed in because the key demands randomized encryption; the
                    // provider generates the IV, and getIV reads it back.
                    cipher.init(
                            Cipher.ENCRYPT_MODE,
                            getOrCreateKey());
                    byte[] iv = cipher.getIV();
                    // Binds the blob to this alias and handle. A blob copied under another handle
                    // or decrypted with another scope fails the tag check in load.
                    cipher.updateAAD((keyAlias + "\n" + handle).getBytes(UTF_8));
                    byte[] ciphertext = cipher.doFinal(refreshSecret);
                    // decodeBlob accepts only unpadded base64url, so load can parse this blob only
                    // if base64UrlEncode produces that form.
                    String blob = "v1."
                            + AndroidRuntimePublisherKeystoreSigner.base64UrlEncode(iv)
                            + "."
                            + AndroidRuntimePublisherKeystoreSigner.base64UrlEncode(ciphertext);
                    // commit writes synchronously and reports failure as false, which is turned
                    // into a coded IOException.
                    if (!preferences.edit().putString(handle, blob).commit()) {
                        throw newStoreException(
                                "RUNTIME_PUBLISHER_SECURE_STORAGE_UNAVAILABLE",
                                "Publisher refresh secret cannot be committed",
                                null);
                    }
                    return handle;
                } catch (IOException error) {
                    throw error;
                } catch (Exception error) {
                    throw newStoreException(
                            "RUNTIME_PUBLISHER_SECURE_STORAGE_UNAVAILABLE",
                            "Publisher refresh secret cannot be encrypted",
                            error);
                }
            }
        } catch (IOException error) {
            throw sneakyThrow(error);
        }
    }

    /** Decrypts and authenticates one refresh secret. */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public byte[] load(String secretHandle) {
        try {
            requireSupported();
            // The handle's format is checked before any preference lookup.
            validateHandle(secretHandle);
            synchronized (secretLock) {
                try {
                    String blob = preferences.getString(secretHandle, null);
                    // A missing entry gets the UNAVAILABLE code, which is separate from the
                    // CORRUPT codes for a blob that exists but is bad.
                    if (blob == null) {
                        throw newStoreException(
                                "RUNTIME_PUBLISHER_REFRESH_SECRET_UNAVAILABLE",
                                "Publisher refresh secret handle is unavailable",
                                null);
                    }
                    // The blob is parsed before the key is loaded, so a malformed blob reports
                    // CORRUPT even after the key has been revoked.
                    EncryptedPayload payload = parseBlob(blob);
                    // This key is never generated here, so after revokeAll this throws
                    // KEY_UNAVAILABLE.
                    SecretKey key = loadSecretKey();
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // The payload holds the IV in first and the ciphertext in second, as parseBlob
                    // builds it.
                    cipher.init(Cipher.DECRYPT_MODE, key,
                            new GCMParameterSpec(GCM_TAG_BITS, (byte[]) payload.first));
                    // Must match put's additional authenticated data byte for byte, or doFinal
                    // throws AEADBadTagException.
                    cipher.updateAAD((keyAlias + "\n" + secretHandle).getBytes(UTF_8));
                    byte[] plaintext = cipher.doFinal((byte[]) payload.second);
                    if (plaintext.length == 0 || plaintext.length > MAX_REFRESH_SECRET_BYTES) {
                        throw newStoreException(
                                "RUNTIME_PUBLISHER_REFRESH_SECRET_CORRUPT",
                                "Publisher refresh secret has an invalid size",
                                null);
                    }
                    return plaintext;
                } catch (AEADBadTagException error) {
                    throw newStoreException(
                            "RUNTIME_PUBLISHER_REFRESH_SECRET_CORRUPT",
                            "Publisher refresh secret authentication failed",
                            error);
                } catch (IOException error) {
                    throw error;
                } catch (Exception error) {
                    throw newStoreException(
                            "RUNTIME_PUBLISHER_SECURE_STORAGE_UNAVAILABLE",
                            "Publisher refresh secret cannot be decrypted",
                            error);
                }
            }
        } catch (IOException error) {
            throw sneakyThrow(error);
        }
    }

    /** Deletes one opaque handle. */
    public void delete(String secretHandle) throws IOException {
        requireSupported();
        validateHandle(secretHandle);
        synchronized (secretLock) {
            if (!preferences.edit().remove(secretHandle).commit()) {
                throw newStoreException(
                        "RUNTIME_PUBLISHER_SECURE_STORAGE_UNAVAILABLE",
                        "Publisher refresh secret cannot be deleted",
                        null);
            }
        }
    }

    public String keyAlias() {
        return keyAlias;
    }

    public final void requireSupported() throws IOException {
        if (!capability().supported) {
            throw newStoreException(
                    UNSUPPORTED_REASON,
                    "Publisher refresh secret storage requires Android 6.0 (API 23) or newer",
                    null);
        }
    }

    /**
     * Returns an existing AES key as it is. An alias that holds some other entry type gives
     * KEY_INVALID and is never overwritten. Only a free alias gets a new key.
     */
    public final SecretKey getOrCreateKey() throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException, NoSuchProviderException,
            InvalidAlgorithmParameterException, UnrecoverableKeyException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key existing = keyStore.getKey(keyAlias, null);
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }
        if (existing != null || keyStore.containsAlias(keyAlias)) {
            throw newStoreException(
                    "RUNTIME_PUBLISHER_REFRESH_SECRET_KEY_INVALID",
                    "Publisher refresh secret key has an invalid type",
                    null);
        }
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build();
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        generator.init(spec);
        return generator.generateKey();
    }

    /**
     * Unlike getOrCreateKey, this never creates a key; a missing key or a key of the wrong type
     * gives KEY_UNAVAILABLE.
     */
    public final SecretKey loadSecretKey() throws IOException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key key = keyStore.getKey(keyAlias, null);
        if (!(key instanceof SecretKey)) {
            throw newStoreException(
                    "RUNTIME_PUBLISHER_REFRESH_SECRET_KEY_UNAVAILABLE",
                    "Publisher refresh secret key is unavailable",
                    null);
        }
        return (SecretKey) key;
    }

    private boolean isOwnBlob(SecretKey key, String handle, Object value) {
        // Values that are not strings cannot be blobs and are never claimed.
        if (!(value instanceof String)) {
            return false;
        }
        try {
            EncryptedPayload payload = parseBlob((String) value);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(GCM_TAG_BITS, (byte[]) payload.first));
            cipher.updateAAD((keyAlias + "\n" + handle).getBytes(UTF_8));
            cipher.doFinal((byte[]) payload.second);
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    public final String newHandle() {
        byte[] random128 = new byte[16];
        // Draws new random bytes until the prefixed handle is not already a key in the preferences
        // file.
        for (;;) {
            random.nextBytes(random128);
            String candidate = HANDLE_PREFIX
                    + AndroidRuntimePublisherKeystoreSigner.base64UrlEncode(random128);
            if (!preferences.contains(candidate)) {
                return candidate;
            }
        }
    }

    public static void validateHandle(String handle) {
        try {
            // The length 56 is the 34-character prefix plus 22 base64url characters.
            if (handle == null || !handle.startsWith(HANDLE_PREFIX) || handle.length() != 56) {
                throw newStoreException(
                        "RUNTIME_PUBLISHER_REFRESH_HANDLE_INVALID",
                        "Publisher refresh secret handle is invalid",
                        null);
            }
            // After the prefix, only base64url characters are allowed: letters, digits, '-' and
            // '_'.
            for (int index = HANDLE_PREFIX.length(); index < handle.length(); index++) {
                char character = handle.charAt(index);
                boolean valid = (character >= 'a' && character <= 'z')
                        || (character >= 'A' && character <= 'Z')
                        || (character >= '0' && character <= '9')
                        || character == '-'
                        || character == '_';
                if (!valid) {
                    throw newStoreException(
                            "RUNTIME_PUBLISHER_REFRESH_HANDLE_INVALID",
                            "Publisher refresh secret handle is invalid",
                            null);
                }
            }
        } catch (IOException error) {
            throw sneakyThrow(error);
        }
    }

    public static EncryptedPayload parseBlob(String blob) throws IOException {
        // The blob needs the "v1." prefix and at most 16,384 characters; a null blob is never
        // passed by load or isOwnBlob.
        if (!blob.startsWith("v1.") || blob.length() > 16_384) {
            throw newStoreException(
                    "RUNTIME_PUBLISHER_REFRESH_SECRET_CORRUPT",
                    "Publisher refresh secret blob is invalid",
                    null);
        }
        // Exactly one dot must follow the prefix. For "v1.AAAA.BBBB" the separator is at index 7,
        // giving IV text "AAAA" and ciphertext text "BBBB".
        int separator = blob.indexOf('.', 3);
        if (separator < 0 || blob.indexOf('.', separator + 1) >= 0) {
            throw newStoreException(
                    "RUNTIME_PUBLISHER_REFRESH_SECRET_CORRUPT",
                    "Publisher refresh secret blob is invalid",
                    null);
        }
        byte[] iv = decodeBlob(blob.substring(3, separator));
        byte[] ciphertext = decodeBlob(blob.substring(separator + 1));
        // The ciphertext must be longer than the 16-byte tag, so an empty plaintext cannot come
        // through.
        if (iv.length != GCM_IV_BYTES || ciphertext.length <= 16
                || ciphertext.length > MAX_REFRESH_SECRET_BYTES + 16) {
            throw newStoreException(
                    "RUNTIME_PUBLISHER_REFRESH_SECRET_CORRUPT",
                    "Publisher refresh secret blob has an invalid size",
                    null);
        }
        // first holds the IV and second the ciphertext; load and isOwnBlob cast both back to byte
        // arrays.
        return new EncryptedPayload(iv, ciphertext, 27);
    }

    /** Decodes unpadded base64url and rejects non-zero trailing bits. */
    public static byte[] decodeBlob(String value) {
        try {
            // A length of 4n+1 leaves 6 bits over, which cannot finish a byte, so it is rejected
            // at once.
            if (value == null || value.length() == 0 || value.length() % 4 == 1) {
                throw newStoreException(
                        "RUNTIME_PUBLISHER_REFRESH_SECRET_CORRUPT",
                        "Publisher refresh secret blob encoding is invalid",
                        null);
            }
            // Rounds down to whole bytes: 22 characters carry 132 bits, which make 16 bytes, and
            // 16 characters make 12 bytes.
            byte[] output = new byte[value.length() * 6 / 8];
            int buffer = 0;
            int bits = 0;
            int written = 0;
            for (int index = 0; index < value.length(); index++) {
                char character = value.charAt(index);
                int decoded;
                if (character >= 'A' && character <= 'Z') {
                    decoded = character - 'A';
                } else if (character >= 'a' && character <= 'z') {
                    decoded = character - 'a' + 26;
                } else if (character >= '0' && character <= '9') {
                    decoded = character - '0' + 52;
                } else if (character == '-') {
                    decoded = 62;
                } else if (character == '_') {
                    decoded = 63;
                } else {
                    decoded = -1;
                }
                if (decoded < 0) {
                    throw newStoreException(
                            "RUNTIME_PUBLISHER_REFRESH_SECRET_CORRUPT",
                            "Publisher refresh secret blob encoding is invalid",
                            null);
                }
                // Adds 6 bits per character and writes out one byte whenever 8 or more bits are
                // waiting. Older bits run off the top of the int, which does no harm because only
                // the low bits + 8 bits are read.
                buffer = (buffer << 6) | decoded;
                bits += 6;
                if (bits >= 8) {
                    bits -= 8;
                    output[written++] = (byte) ((buffer >>> bits) & 0xff);
                }
            }
            // The 2 or 4 bits left over must be zero. For 22 characters the last 4 bits must be
            // zero, so only one encoding of each byte string is accepted.
            int discarded = bits == 0 ? 0 : buffer & ((1 << bits) - 1);
            if (written != output.length || discarded != 0) {
                throw newStoreException(
                        "RUNTIME_PUBLISHER_REFRESH_SECRET_CORRUPT",
                        "Publisher refresh secret blob encoding is non-canonical",
                        null);
            }
            return output;
        } catch (IOException error) {
            throw sneakyThrow(error);
        }
    }

    public static IOException newStoreException(
            String protocolCode,
            String safeMessage,
            Exception cause) {
        // Builds "CODE: message" so that callers can read the protocol code from the start of the
        // text, and attaches the cause when there is one.
        return cause == null
                ? new IOException(protocolCode + ": " + safeMessage)
                : new IOException(protocolCode + ": " + safeMessage, cause);
    }

    /** Rethrows a checked exception from a method that does not declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so the checked exception is thrown unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
