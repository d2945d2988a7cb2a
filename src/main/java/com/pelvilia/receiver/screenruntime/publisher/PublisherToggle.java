/*
 * Immutable holder for one enabled flag, set at construction.
 */
package com.pelvilia.receiver.screenruntime.publisher;

public final class PublisherToggle {
    public final boolean enabled;

    public PublisherToggle(boolean enabled) {
        this.enabled = enabled;
    }
}
