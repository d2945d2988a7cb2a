package app.update;

import app.cast.dispatch.CanvasState;

/**
 * One answer of the update check: the manifest (null when there is none), the decision taken on
 * it, how long it may be reused (nextTtlSeconds), whether it came from the cache, and an error.
 * failOpen marks an answer that stands in for a server that could not be reached.
 */
public final class CastSession {
    /** How long an answer without its own TTL is reused. */
    public static final int DEFAULT_TTL_SECONDS = 21600;
    /** How soon a failed check is retried. */
    public static final int RETRY_TTL_SECONDS = 600;

    public final Object manifest;
    public final Object decision;
    public final int nextTtlSeconds;
    public final boolean cacheHit;
    public final boolean failOpen;
    public final Object error;
    public boolean cancelled;

    public CastSession(AppUpdateManifest manifest, UpdateDecision decision, int nextTtlSeconds,
            boolean cacheHit, boolean failOpen, String error) {
        this.manifest = manifest;
        this.decision = decision;
        this.nextTtlSeconds = nextTtlSeconds;
        this.cacheHit = cacheHit;
        this.failOpen = failOpen;
        this.error = error == null ? "" : error;
    }

    /** Update checks are off: no manifest and no update. */
    public static CastSession empty() {
        return new CastSession(null, UpdateDecision.decide(null, 0, ""), DEFAULT_TTL_SECONDS, false, false, "");
    }

    /** The decision taken on a manifest for the installed version. */
    public static CastSession fromManifest(AppUpdateManifest manifest, int currentVersion, String acceptedRevision,
            boolean cacheHit, boolean failOpen, String error) {
        UpdateDecision decision = UpdateDecision.decide(manifest, currentVersion, acceptedRevision);
        int ttl = manifest == null ? RETRY_TTL_SECONDS
                : decision.isForced() && manifest.emergencyTtlSeconds > 0 ? manifest.emergencyTtlSeconds
                : manifest.cacheTtlSeconds > 0 ? manifest.cacheTtlSeconds : DEFAULT_TTL_SECONDS;
        return new CastSession(manifest, decision, ttl, cacheHit, failOpen, error);
    }

    /** The cached manifest as an answer; one that does not parse counts as none. */
    public static CastSession fromHost(CanvasState cached, int currentVersion, String acceptedRevision,
            String deviceType, String productId) {
        String raw = cached == null ? null : cached.rawJson;
        if (raw == null || raw.trim().isEmpty()) {
            return fromManifest(null, currentVersion, acceptedRevision, false, false, "");
        }
        try {
            return fromManifest(AppUpdateManifest.parse(raw, deviceType, productId), currentVersion, acceptedRevision, true, false, "");
        } catch (RuntimeException e) {
            return fromManifest(null, currentVersion, acceptedRevision, false, false, "cached_manifest_invalid");
        }
    }
}
