/*
 * Immutable record of one locale's parsed legal manifest: the product source, a private copy of
 * the raw bytes, the cache time in milliseconds and the parsed router.
 */
package app.legal;

import app.access.CommandRouter;

public final class ManifestEntry {
    public final ProductSource source;
    public final byte[] body;
    public final long cachedAt;
    public final CommandRouter router;

    public ManifestEntry(ProductSource source, byte[] body, long cachedAt,
                  CommandRouter router) {
        this.source = source;
        this.body = body.clone();
        this.cachedAt = cachedAt;
        this.router = router;
    }
}
