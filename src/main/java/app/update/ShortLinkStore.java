/*
 * Writes short-link entries into the legal acceptance store's preferences and passes
 * accepted-revision and update-manifest reads through to that store.
 */
package app.update;

import app.cast.dispatch.CanvasState;

public final class ShortLinkStore implements ConfigProvider {
    public final LegalAcceptanceStore cache;

    public ShortLinkStore(LegalAcceptanceStore cache) {
        this.cache = cache;
    }

    public void saveShortLink(ReleaseInfo entry) {
        // Nothing is written without a cache or with an empty title or subtitle; entry itself must
        // be non-null.
        if (cache != null && entry.title.length() != 0
            && entry.subtitle.length() != 0) {
            android.content.SharedPreferences.Editor edit = cache.prefs.delegate.edit();
            String str = entry.title;
            String str2 = entry.subtitle;
            // title fills both payload keys and subtitle both URL keys, the old error reason is
            // removed in the same batch, and apply updates memory at once and disk in the
            // background.
            edit.putString("qr_short_link_payload_hash", str).putInt("qr_short_link_schema_version", entry.state).putString("qr_short_link_payload_key", str).putString("qr_short_link_url", str2).putString("qr_last_short_link_url", str2).putString("qr_short_link_code", entry.detail).putLong("qr_short_link_expires_at", entry.durationMs).putInt("qr_short_link_ttl_seconds", entry.priority).putInt("qr_short_link_refresh_after_seconds", entry.versionCode).putLong("qr_short_link_created_at", entry.timeoutMillis).remove("qr_short_link_last_error_reason").apply();
        }
    }

    @Override
    public String getAcceptedRevision() {
        // Unlike saveShortLink, these reads assume a non-null cache.
        return cache.acceptedRevision();
    }

    @Override
    public CanvasState getSettings() {
        return cache.readUpdateManifest();
    }
}
