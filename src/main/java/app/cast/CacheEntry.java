/*
 * Holds a DlnaSession with an expiry time in milliseconds, both fixed at construction. Priority,
 * generation, the loading, ready, released and error flags, and the media item stay mutable so
 * callers can update them directly.
 */
package app.cast;

import app.cache.net.DlnaSession;
import app.capability.MediaSource2;

public final class CacheEntry {
    public final long expiresAtMs;
    public final DlnaSession value;
    public int priority;
    public int generation;
    public boolean isLoading;
    public boolean isReady;
    public boolean isReleased;
    public boolean hasError;
    public MediaSource2 mediaItem;

    public CacheEntry(long expiresAtMs, DlnaSession value) {
        this.expiresAtMs = expiresAtMs;
        this.value = value;
    }
}
