/*
 * Pairs a non-empty key id with exactly 32 key bytes, the key size AES-256 requires.
 */
package pritetia.upload;

import java.util.Arrays;

import receiver.support.ReceiverSupport;

public final class EncryptionKey {
  public final String keyId;
  public final byte[] keyBytes;

  public EncryptionKey(String keyId, byte[] keyBytes) {
    ReceiverSupport.requireNonEmpty(keyId, "encryption.keyId");
    this.keyId = keyId;
    if (keyBytes == null || keyBytes.length != 32) {
      throw new IllegalArgumentException("encryption key must be 32 bytes for AES-256-GCM");
    }
    // Stores a copy, so later writes to the caller's array do not change this key.
    this.keyBytes = Arrays.copyOf(keyBytes, keyBytes.length);
  }

}
