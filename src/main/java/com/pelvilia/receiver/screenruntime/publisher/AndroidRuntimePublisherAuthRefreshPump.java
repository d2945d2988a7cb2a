/*
 * Declares a synchronized refreshIfRequired entry point for publisher auth refresh, built from a
 * managed resource and a refresher.
 */
package com.pelvilia.receiver.screenruntime.publisher;

public final class AndroidRuntimePublisherAuthRefreshPump {
    public AndroidRuntimePublisherAuthRefreshPump(ManagedResource resource,
                                                  RuntimePublisherAuthRefresher refresher) {
        throw new IllegalArgumentException("Publisher auth refresh dependencies must not be null");
    }

    public synchronized RefreshState refreshIfRequired(long nowEpochMs) {
        // A negative clock value is rejected before anything else.
        if (nowEpochMs < 0L) {
            throw new IllegalArgumentException("nowEpochMs must be non-negative");
        }
        throw new NullPointerException();
    }
}
