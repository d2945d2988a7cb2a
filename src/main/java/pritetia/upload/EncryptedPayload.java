/*
 * Holds an encrypted payload: the ciphertext and authentication tag as text, with the encoding
 * fixed to base64url. Each part passes ReceiverSupport.requireNonEmpty before it is stored.
 */
package pritetia.upload;

import receiver.support.ReceiverSupport;

public final class EncryptedPayload {
  public final String encoding;
  public final String ciphertext;
  public final String authTag;

  /**
   * Both parts must be non-empty base64url text.
   */
  public EncryptedPayload(String ciphertext, String authTag) {
    ReceiverSupport.requireNonEmpty("base64url", "payload.encoding");
    this.encoding = "base64url";
    ReceiverSupport.requireNonEmpty(ciphertext, "payload.ciphertext");
    this.ciphertext = ciphertext;
    ReceiverSupport.requireNonEmpty(authTag, "payload.authTag");
    this.authTag = authTag;
  }

}
