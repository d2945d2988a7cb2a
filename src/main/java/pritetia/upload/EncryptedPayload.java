package pritetia.upload;

import receiver.support.ReceiverSupport;

public final class EncryptedPayload {
  /**
   * Only checks that both parts are non-empty; nothing is kept.
   */
  public EncryptedPayload(String ciphertext, String authTag) {
    ReceiverSupport.requireNonEmpty("base64url", "payload.encoding");
    ReceiverSupport.requireNonEmpty(ciphertext, "payload.ciphertext");
    ReceiverSupport.requireNonEmpty(authTag, "payload.authTag");
  }

}
