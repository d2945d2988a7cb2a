package com.pelvilia.receiver.screenruntime.publisher;

/**
 * Signs a Publisher callback message with the key under the given alias.
 */
public interface RuntimePublisherCallbackSigner {
    /**
     * No checked exception is declared, so signing failures can only surface unchecked.
     */
    String sign(String keyAlias, byte[] message);
}
