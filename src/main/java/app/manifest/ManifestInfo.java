package app.manifest;

import java.util.List;

/** A representation of a DASH manifest: its base URLs (TrackOption entries) and its cache key (null for none). */
public final class ManifestInfo {

    public final List baseUrls;

    public final String cacheKey;

    public ManifestInfo(List baseUrls, String cacheKey) {
        this.baseUrls = baseUrls;
        this.cacheKey = cacheKey;
    }

    public String getCacheKey() {
        return cacheKey;
    }
}
