package com.pelvilia.receiver.screenruntime.publisher;

/**
 * Resolves an opaque secure-store handle into a refresh secret.
 */
public interface RuntimePublisherRefreshSecretSource {
    /**
     * No checked exception is declared; the Keystore store throws its IOException unchecked.
     */
    byte[] load(String secretHandle);
}
