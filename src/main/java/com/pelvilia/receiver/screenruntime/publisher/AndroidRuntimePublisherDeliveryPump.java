/*
 * Declares deliverNext for publisher deliveries, built from a managed resource, a callback signer
 * and delivery options.
 */
package com.pelvilia.receiver.screenruntime.publisher;

import control.DeliveryOptions;

public final class AndroidRuntimePublisherDeliveryPump {
    public AndroidRuntimePublisherDeliveryPump(ManagedResource resource,
                                               RuntimePublisherCallbackSigner signer,
                                               DeliveryOptions options) {
        throw new IllegalArgumentException("Publisher delivery dependencies must not be null");
    }

    public DeliveryState deliverNext(long nowEpochMs) {
        // Negative times are rejected before any delivery work, as in the auth refresh pump.
        if (nowEpochMs < 0L) {
            throw new IllegalArgumentException("nowEpochMs must be non-negative");
        }
        throw new NullPointerException();
    }
}
