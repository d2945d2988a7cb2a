/*
 * Immutable flag telling whether refresh secret storage can be used; the store sets it from the
 * SDK level.
 */
package com.pelvilia.receiver.screenruntime.publisher;

public final class RefreshSecretCapability {
    public final boolean supported;

    public RefreshSecretCapability(boolean supported) {
        this.supported = supported;
    }
}
