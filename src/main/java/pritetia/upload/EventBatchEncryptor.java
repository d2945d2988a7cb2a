/*
 * Encrypts an event batch with AES-256-GCM and returns it as an EncryptedEventBatch whose binary
 * fields are base64url text. Each call draws a fresh 12-byte random nonce. The additional
 * authenticated data is the encoding of a batch copy that carries the real key id and nonce but
 * placeholder ciphertext and tag, so those header fields are authenticated without needing the
 * output. The batch JSON is the plaintext, and the cipher output is split into ciphertext and a
 * trailing 16-byte tag.
 */
package pritetia.upload;

import model.EventBatch;

import android.util.Base64;

import dev.pritetia.EncryptedEventBatch;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;

import player.legacy.LegacyPlayerUtils;

import receiver.support.ReceiverSupport;

public final class EventBatchEncryptor {
  private static final int NONCE_BYTE_LENGTH = 12;
  public static final Charset UTF8 = Charset.forName("UTF-8");

  public final SecureRandom random = new SecureRandom();

  public EncryptedEventBatch encrypt(EventBatch batch, EncryptionKey encryptionKey) {
    ReceiverSupport.requireNonNull(encryptionKey, "encryptionKey");
    String keyId = encryptionKey.keyId;
    try {
      byte[] nonceBytes = new byte[NONCE_BYTE_LENGTH];
      random.nextBytes(nonceBytes);
      // URL-safe base64 with no padding or line breaks; the 12 nonce bytes become 16 characters.
      String nonce = Base64.encodeToString(nonceBytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

      EncryptedEventBatch aadBatch =
          ReceiverSupport.buildEncryptedEventBatch(batch, keyId, nonce, "placeholder", "placeholder");

      byte[] aad =
          LegacyPlayerUtils.encodeBatchAad(aadBatch).getBytes(UTF8);
      String batchJson;
      try {
        batchJson = LegacyPlayerUtils.encodeEventBatch(batch).toString();
      } catch (JSONException e) {
        throw new IllegalStateException("failed to encode event batch", e);
      }
      byte[] plaintext = batchJson.getBytes(UTF8);

      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The key bytes are copied again, so the cipher key does not share the EncryptionKey array.
      SecretKeySpec secretKey =
          new SecretKeySpec(
              Arrays.copyOf(encryptionKey.keyBytes, encryptionKey.keyBytes.length),
              "AES");
      // A 128-bit tag length, which is why the last 16 bytes of the output are taken as the tag.
      cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, nonceBytes));
      cipher.updateAAD(aad);
      byte[] encrypted = cipher.doFinal(plaintext);
      // GCM output is the ciphertext, the same length as the plaintext, followed by the tag; for
      // example, 100 plaintext bytes give 116 bytes, split at index 100.
      int tagStart = encrypted.length - 16;
      byte[] ciphertextBytes = Arrays.copyOfRange(encrypted, 0, tagStart);
      byte[] authTagBytes =
          Arrays.copyOfRange(encrypted, tagStart, encrypted.length);

      // Uses the same key id and nonce as the AAD copy, so these header fields match what was
      // authenticated.
      return ReceiverSupport.buildEncryptedEventBatch(
          batch,
          keyId,
          nonce,
          Base64.encodeToString(ciphertextBytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE),
          Base64.encodeToString(authTagBytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));
    } catch (GeneralSecurityException e) {
      // Cipher and key errors surface as IllegalStateException, the same type used for a JSON
      // encoding failure.
      throw new IllegalStateException("failed to encrypt PriteTia batch", e);
    }
  }
}
