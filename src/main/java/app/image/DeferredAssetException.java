/*
 * IO failure for an image asset that is not ready yet, carrying a wait time in milliseconds and
 * whether the caller may retry.
 */
package app.image;

import java.io.IOException;

public final class DeferredAssetException extends IOException {
    public final boolean retryable;
    public final long waitMs;

    public DeferredAssetException(long waitMs, boolean retryable) {
        super("Deferred image asset is not ready.");
        this.waitMs = waitMs;
        this.retryable = retryable;
    }
}
