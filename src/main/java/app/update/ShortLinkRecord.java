package app.update;

public final class ShortLinkRecord {
    public final String token;
    public final String url;
    public final String code;
    public final String kind;
    public final boolean enabled;
    public final long expiresAt;

    public ShortLinkRecord(
        String token,
        String url,
        String code,
        String kind,
        boolean enabled,
        String detail,
        long expiresAt
    ) {
        this.token = token;
        this.url = url;
        this.code = code;
        this.kind = kind;
        this.enabled = enabled;
        // A negative expiry is stored as 0.
        this.expiresAt = Math.max(0L, expiresAt);
    }

    /**
     * A disabled record is never expired, and an enabled record whose kind is not "directed"
     * always is.
     */
    public boolean isExpired(long now) {
        if (!enabled) {
            return false;
        } else if (!"directed".equals(kind)) {
            return true;
        } else {
            long effectiveNow = Math.max(0L, now);
            return expiresAt - effectiveNow > 60000L;
        }
    }

    /**
     * Non-directed records get the configured count, at least 1. Directed ones are capped at the
     * whole seconds left before a 60 s margin, and get 0 inside it: 90 s left with 5 configured
     * gives 5, 61.5 s left gives 1.
     */
    public int allowedAttempts(int configuredAttempts, long now) {
        int attempts = Math.max(1, configuredAttempts);
        if (!"directed".equals(kind)) {
            return attempts;
        } else {
            long effectiveNow = Math.max(0L, now);
            long safeWindowMs = expiresAt - effectiveNow - 60000L;
            if (safeWindowMs <= 0L) {
                return 0;
            } else {
                long safeSeconds = Math.max(1L, safeWindowMs / 1000L);
                return (int) Math.max(
                    1L,
                    Math.min((long) attempts, safeSeconds)
                );
            }
        }
    }

    /**
     * Returns -1 when no refresh is scheduled. Otherwise the refresh falls one minute before
     * expiry, and never sooner than 500 ms.
     */
    public long refreshDelay(long now) {
        if ("directed".equals(kind) && enabled && expiresAt > 0L) {
            long effectiveNow = Math.max(0L, now);
            return Math.max(500L, expiresAt - effectiveNow - 60000L);
        } else {
            return -1L;
        }
    }

    public String cacheKey() {
        return ShortLinkConfig.BASE_URL + "#" + code;
    }
}
