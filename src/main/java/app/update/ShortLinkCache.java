package app.update;

import analytics.AnalyticsListener2;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.concurrent.Executor;

public final class ShortLinkCache {
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    public final LegalAcceptanceStore storage;
    public final ShortLinkStore remoteConfig;
    public final Executor executor;
    public final UpgradeResultHandler logger;
    public final AnalyticsListener2 clock;
    public final StateListener refreshCallback;
    public final HashSet inFlightKeys = new HashSet<>();
    public int failureCount;
    public long nextAttemptAt;
    public String lastError = "";
    public String pendingKey = "";
    public String lastReason = "";
    public long lastCheckedAt = Long.MIN_VALUE;
    public String lastKey = "";

    static {
        new AnalyticsListener2(14);
    }

    public ShortLinkCache(LegalAcceptanceStore store,
        ShortLinkStore config,
        Executor executor,
        UpgradeResultHandler output,
        AnalyticsListener2 clock,
        ShortLinkLogger handler
    ) {
        this.storage = store;
        remoteConfig = config;
        this.executor = executor;
        logger = output;
        this.clock = clock;
        refreshCallback = handler;
    }

    /**
     * Never returns null. ReleaseInfo.EMPTY is returned when there is no config, no cache or no
     * key, or when the cached entry belongs to a different key.
     */
    public ReleaseInfo loadEntry(String key) {
        ShortLinkStore config = remoteConfig;
        ReleaseInfo entry;
        if (config == null) {
            entry = null;
        } else {
            LegalAcceptanceStore cache = config.cache;
            if (cache != null && key != null && key.length() != 0) {
                entry = cache.qrShortLink();
                if (!key.equals(entry.title)) {
                    entry = ReleaseInfo.EMPTY;
                }
            } else {
                entry = ReleaseInfo.EMPTY;
            }
        }

        return entry == null ? ReleaseInfo.EMPTY : entry;
    }

    /**
     * The QR text for the record: the stored short link of its payload while that is fresh, else
     * the fallback that carries the payload itself (record.cacheKey()). The payload's key becomes
     * the one a resolve result is delivered for.
     */
    public synchronized String resolve(ShortLinkRecord record) {
        String key = hashPayload(record);
        lastError = key;
        ReleaseInfo entry = loadEntry(key);
        if (isFresh(key, entry, clock.now())) {
            pendingKey = key;
            return entry.subtitle;
        }
        return record.cacheKey();
    }

    public void recordFailure(int errorCode, String key, String result) {
        // Clearing pendingKey makes isCurrentFresh false for the failed key.
        if (key.equals(pendingKey)) {
            pendingKey = "";
        }

        long now = clock.now();
        long baseBackoff = 5000L;
        boolean sameKey = key.equals(lastKey);
        // The count grows only for repeated failures on the same key and is capped at 31. A
        // different key restarts it at 1.
        int failures = sameKey ? Math.min(31, failureCount + 1) : 1;
        failureCount = failures;
        lastKey = key;
        // The delay starts at 5 s and doubles per failure: the 6th failure gives 160 s and the 7th
        // reaches the 300 s cap. The exponent is capped at 2^16.
        long exponent = 1L << Math.max(0, Math.min(16, failures - 1));
        long exponentialDelay = saturatingMultiply(baseBackoff, exponent);
        long maxBackoff = 300000L;
        long delay = Math.min(maxBackoff, exponentialDelay);
        // No jitter is added at the cap. Below it, jitter is up to a quarter of the delay, so a 40
        // s delay gets 0–10 s extra.
        long maxJitter = delay >= maxBackoff ? 0L : delay / 4L;
        // Deterministic jitter derived from the key and the failure count.
        String jitterSeed = key + ":" + failures;
        long jitter = 0L;
        if (maxJitter > 0L) {
            // Masking with 0x7fffffff makes hashCode non-negative before the modulo.
            jitter = jitterSeed.hashCode() & 0x7fffffffL;
            jitter %= maxJitter + 1L;
        }
        // Clamped again so jitter never pushes the delay past 300 s.
        delay = Math.min(300000L, saturatingAdd(delay, jitter));
        nextAttemptAt = saturatingAdd(now, delay);
        LegalAcceptanceStore store = remoteConfig.cache;
        if (store != null && key.length() != 0) {
            ReleaseInfo entry = store.qrShortLink();
            String cleanKey = key.trim();
            ReleaseInfo newEntry;
            // An entry for another key is replaced by a fresh state-2 entry with empty URL and
            // code and zero times. For the same key, only the error reason changes.
            if (!entry.title.equals(cleanKey)) {
                newEntry = new ReleaseInfo(
                    2,
                    cleanKey,
                    "",
                    "",
                    0L,
                    0,
                    0,
                    0L,
                    result
                );
            } else {
                newEntry = new ReleaseInfo(
                    entry.state,
                    cleanKey,
                    entry.subtitle,
                    entry.detail,
                    entry.durationMs,
                    entry.priority,
                    entry.versionCode,
                    entry.timeoutMillis,
                    result
                );
            }

            // The title is written as both the payload hash and the payload key.
            store.prefs.delegate
                .edit()
                .putInt("qr_short_link_schema_version", newEntry.state)
                .putString("qr_short_link_payload_hash", newEntry.title)
                .putString("qr_short_link_payload_key", newEntry.title)
                .putString("qr_short_link_url", newEntry.subtitle)
                .putString("qr_short_link_code", newEntry.detail)
                .putLong("qr_short_link_expires_at", newEntry.durationMs)
                .putInt("qr_short_link_ttl_seconds", newEntry.priority)
                .putInt(
                    "qr_short_link_refresh_after_seconds",
                    newEntry.versionCode
                )
                .putLong("qr_short_link_created_at", newEntry.timeoutMillis)
                .putString(
                    "qr_short_link_last_error_reason",
                    newEntry.token
                )
                .apply();
        }

        ReleaseInfo current = loadEntry(key);
        isFresh(key, current, now);
        current.subtitle.length();
        refreshCallback.onErrorCode(errorCode);
    }

    /**
     * Fresh means state 2, the same key, a subtitle that ShortLinks accepts as the short
     * URL for the detail, and an expiry strictly after now. key must be non-null.
     */
    public static boolean isFresh(String key, ReleaseInfo entry, long now) {
        return entry != null &&
            entry.state == 2 &&
            key.equals(entry.title) &&
            ShortLinks.isShortUrlFor(entry.subtitle, entry.detail) &&
            entry.durationMs > now;
    }

    public boolean isCurrentFresh(String key, ReleaseInfo entry, long now) {
        return key.equals(pendingKey) && isFresh(key, entry, now);
    }

    /**
     * Returns lower-case hex SHA-256 of the record code in UTF-8; a null record hashes "". Without
     * SHA-256 it returns a decimal hashCode instead, which never matches a hex value.
     */
    public static String hashPayload(ShortLinkRecord record) {
        String payload = record == null ? "" : record.code;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(payload.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(bytes.length * 2);

            for (byte b : bytes) {
                // Masking with 15 drops the sign-extended high bits, so negative bytes map to the
                // correct digit.
                hex.append(HEX_DIGITS[b >> 4 & 15]);
                hex.append(HEX_DIGITS[b & 15]);
            }

            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(payload.hashCode());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 is required", e);
        }
    }

    /**
     * Returns the absolute time of the next refresh, or 0 when no expiry is known.
     */
    public static long computeBackoff(ReleaseInfo info, long nowMs) {
        if (info == null || info.durationMs <= 0L) {
            return 0L;
        }

        long now = Math.max(0L, nowMs);
        // The creation time is used as the base when it lies in the past and before expiry;
        // otherwise now is used.
        long effectiveNow = info.timeoutMillis > 0L &&
            info.timeoutMillis <= now &&
            info.timeoutMillis < info.durationMs
            ? info.timeoutMillis
            : now;
        long expiresAt = info.durationMs;
        long expiresIn = Math.max(0L, expiresAt - effectiveNow);
        // The safety window is a tenth of the remaining lifetime, clamped to 5–60 s. The latest
        // attempt is that far before expiry, but never before the base.
        long refreshSafetyWindow = Math.max(5000L, Math.min(60000L, expiresIn / 10L));
        long latestAttemptAt = Math.max(effectiveNow, expiresAt - refreshSafetyWindow);
        // Three quarters of the remaining lifetime, kept within 5 s and 7 days. With base 0 and
        // expiry 600000 the target is 450000, jitter is up to 30000, and the result is
        // 420000–450000.
        long defaultDelay = Math.min(
            604800000L,
            Math.max(
                5000L,
                Math.min(
                    604800000L,
                    expiresIn <= 0L ? 5000L : expiresIn - expiresIn / 4L
                )
            )
        );
        // A positive versionCode is taken as seconds, within the same 5 s to 7 day bounds.
        long retryDelay = info.versionCode > 0
            ? Math.min(
                604800000L,
                Math.max(
                    5000L,
                    saturatingMultiply((long) info.versionCode, 1000L)
                )
            )
            : defaultDelay;
        long target = Math.min(
            saturatingAdd(effectiveNow, retryDelay),
            latestAttemptAt
        );
        long maxJitter = Math.min(
            30000L,
            Math.max(0L, (target - effectiveNow) / 10L)
        );
        // Deterministic jitter derived from the payload key.
        long jitter = 0L;
        if (maxJitter > 0L) {
            if (info.title != null) {
                jitter = info.title.hashCode() & 0x7fffffffL;
            }
            jitter %= maxJitter + 1L;
        }
        // Jitter only moves the attempt earlier. The final clamp keeps it at least 5 s after the
        // base, but latestAttemptAt wins if they conflict.
        long delay = target - jitter;
        return Math.min(
            latestAttemptAt,
            Math.max(saturatingAdd(effectiveNow, 5000L), delay)
        );
    }

    /**
     * Only positive overflow is clamped; a negative right is added unchecked.
     */
    public static long saturatingAdd(long left, long right) {
        return right > 0L && left > Long.MAX_VALUE - right
            ? Long.MAX_VALUE
            : left + right;
    }

    /**
     * Any overflow returns Long.MAX_VALUE, even when the true product is negative.
     */
    public static long saturatingMultiply(long left, long right) {
        try {
            return java.lang.Math.multiplyExact(left, right);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }
}
