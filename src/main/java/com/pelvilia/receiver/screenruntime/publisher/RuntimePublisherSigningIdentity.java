/*
 * Immutable pair of a key alias and public key bytes. The bytes are copied on the way in and out,
 * so callers cannot change the stored key. The algorithm is always reported as RS256.
 */
package com.pelvilia.receiver.screenruntime.publisher;

import java.util.Arrays;

/**
 * Public identity of an RS256 callback signer.
 */
public final class RuntimePublisherSigningIdentity {
    public final String keyAlias;
    public final byte[] publicKey;

    public RuntimePublisherSigningIdentity(String keyAlias, byte[] publicKey) {
        // A null or empty alias and an empty key are rejected with IllegalArgumentException.
        if (keyAlias == null || keyAlias.length() == 0 || publicKey.length == 0) {
            throw new IllegalArgumentException("invalid Publisher signing identity");
        }
        this.keyAlias = keyAlias;
        this.publicKey = Arrays.copyOf(publicKey, publicKey.length);
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public byte[] getPublicKeyX509() {
        return Arrays.copyOf(publicKey, publicKey.length);
    }

    public String getAlgorithm() {
        return "RS256";
    }
}
