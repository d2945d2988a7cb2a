/*
 * Holds an encryption header: the algorithm, fixed to AES-256-GCM, plus a key id and a nonce, each
 * checked non-empty before it is stored.
 */
package pritetia.upload;

import receiver.support.ReceiverSupport;

public final class EncryptionHeader {
  public final String alg;
  public final String keyId;
  public final String nonce;

  public EncryptionHeader(String keyId, String nonce) {
    ReceiverSupport.requireNonEmpty("AES-256-GCM", "encryption.alg");
    this.alg = "AES-256-GCM";
    ReceiverSupport.requireNonEmpty(keyId, "encryption.keyId");
    this.keyId = keyId;
    ReceiverSupport.requireNonEmpty(nonce, "encryption.nonce");
    this.nonce = nonce;
  }

}
