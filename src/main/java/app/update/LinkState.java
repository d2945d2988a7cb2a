package app.update;

import java.util.Locale;
import java.util.UUID;

/**
 * Immutable snapshot of a link. Every change builds a new instance. After construction the string
 * fields are never null: null becomes "" and any other value is trimmed.
 */
public final class LinkState {
    public final int status;
    public final String code;
    public final int ttlSeconds;
    public final String url;
    public final String payloadHash;
    public final long expiresAt;
    public final String installId;
    public final String provider;
    public final String deviceFingerprint;
    public final boolean verified;
    public final boolean pending;
    public final boolean offline;
    public final boolean autoRenew;
    public final boolean keepAlive;
    public final long retryAt;
    public final String payloadKey;
    public final boolean linked;

    public LinkState(
            int status,
            String code,
            int ttlSeconds,
            String url,
            String payloadHash,
            long expiresAt,
            String installId,
            String provider,
            String deviceFingerprint,
            boolean verified,
            boolean pending,
            boolean offline,
            boolean autoRenew,
            boolean keepAlive,
            long retryAt,
            String payloadKey,
            boolean linked) {
        // A status of 0 is stored as 1, the status empty() uses. isLinked() therefore treats a
        // zeroed status as not linked.
        this.status = status == 0 ? 1 : status;
        this.code = trim(code);
        // Negative TTL, expiry and retry times are clamped to 0.
        this.ttlSeconds = Math.max(0, ttlSeconds);
        this.url = trim(url);
        // The hash is lower-cased before the prefix check, so the "sha256:" prefix is matched
        // case-insensitively. For example, " SHA256:AB12 " is stored as "ab12".
        String normalized = (payloadHash == null ? "" : payloadHash.trim()).toLowerCase(Locale.ROOT);
        this.payloadHash = normalized.startsWith("sha256:") ? normalized.substring("sha256:".length()) : normalized;
        this.expiresAt = Math.max(0L, expiresAt);
        this.installId = trim(installId);
        this.provider = trim(provider);
        this.deviceFingerprint = trim(deviceFingerprint);
        this.verified = verified;
        this.pending = pending;
        this.offline = offline;
        this.autoRenew = autoRenew;
        this.keepAlive = keepAlive;
        this.retryAt = Math.max(0L, retryAt);
        this.payloadKey = trim(payloadKey);
        this.linked = linked;
    }

    public static LinkState empty() {
        return new LinkState(
                1,
                "",
                0,
                "",
                "",
                0L,
                "",
                "",
                "",
                false,
                false,
                false,
                false,
                false,
                0L,
                "",
                false);
    }

    /**
     * Response fields go into differently named slots: minVersion into ttlSeconds, downloadUrl
     * into installId, name into deviceFingerprint. matchesResponse uses the same mapping, so
     * change them together. A null or invalid response yields empty().
     */
    public static LinkState fromResponse(
            UpdatePackageInfo info,
            String requestDeviceFingerprint) {
        if (info != null && info.isValid()) {
            return new LinkState(
                    2,
                    requestDeviceFingerprint,
                    info.versionCode,
                    info.url,
                    info.sha256,
                    info.sizeBytes,
                    info.versionName,
                    info.source,
                    info.identifier,
                    info.confirmed,
                    false,
                    false,
                    false,
                    false,
                    0L,
                    "",
                    false);
        }
        return empty();
    }

    /**
     * Replaces status and the transient fields but copies the identity fields unchanged. linked
     * survives only if it was already set and the payload key is unchanged.
     */
    public LinkState keepTransientState(
            int requestedStatus,
            boolean requestedPending,
            boolean requestedOffline,
            boolean requestedAutoRenew,
            boolean requestedKeepAlive,
            long requestedRetryAt,
            String requestedPayloadKey) {
        // requestedPayloadKey must not be null, or equals() throws NullPointerException.
        boolean keepLinked = requestedPayloadKey.equals(payloadKey) && linked;
        return new LinkState(
                requestedStatus,
                code,
                ttlSeconds,
                url,
                payloadHash,
                expiresAt,
                installId,
                provider,
                deviceFingerprint,
                verified,
                requestedPending,
                requestedOffline,
                requestedAutoRenew,
                requestedKeepAlive,
                requestedRetryAt,
                requestedPayloadKey,
                keepLinked);
    }

    public static String quoteJson(String value) {
        String text = value == null ? "" : value;
        StringBuilder builder = new StringBuilder(text.length() + 2);
        builder.append('"');
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            switch (ch) {
                case '\\':
                    builder.append("\\\\");
                    break;
                case '"':
                    builder.append("\\\"");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    if (ch < 0x20) {
                        builder.append(String.format("\\u%04x", (int) ch));
                    } else {
                        builder.append(ch);
                    }
                    break;
            }
        }
        builder.append('"');
        return builder.toString();
    }

    public static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    public UpdatePackageInfo toResponse() {
        return new UpdatePackageInfo(
                url,
                payloadHash,
                expiresAt,
                ttlSeconds,
                installId,
                provider,
                deviceFingerprint,
                verified);
    }

    public boolean matchesResponse(UpdatePackageInfo info) {
        return info != null
                && ttlSeconds == info.versionCode
                && expiresAt == info.sizeBytes
                && verified == info.confirmed
                && url.equals(info.url)
                && payloadHash.equals(info.sha256)
                && installId.equals(info.versionName)
                && provider.equals(info.source)
                && deviceFingerprint.equals(info.identifier);
    }

    /**
     * Status 1 is the unlinked status. The response view built from this state must also be valid.
     */
    public boolean isLinked() {
        return status != 1 && toResponse().isValid();
    }

    /**
     * On top of isLinked(), requires a device match, the "officialWebsite" provider, an active
     * status (4, 5 or 6) and a non-empty payload key.
     */
    public boolean isOfficialLink() {
        return isLinked()
                && matchesCurrentDevice()
                && "officialWebsite".equals(provider)
                && isActiveState()
                && !payloadKey.isEmpty();
    }

    public boolean isActiveState() {
        return status == 4
                || status == 5
                || status == 6;
    }

    public boolean isPendingOrActive() {
        return status == 3 || isActiveState();
    }

    /**
     * Compares against the AppBootstrap values and additionally requires verified to be false.
     */
    public boolean matchesCurrentDevice() {
        return installId.equals(ReceiverEnvironment.analyticsChannelId())
                && provider.equals(ReceiverEnvironment.distribution())
                && deviceFingerprint.equals(ReceiverEnvironment.getAppId())
                && !verified;
    }

    public boolean matchesPayloadKey(String requestedPayloadKey) {
        return isLinked() && isActiveState()
                && !payloadKey.isEmpty()
                && payloadKey.equals(requestedPayloadKey);
    }

    /**
     * Requires status 7, which is not an active status, so isOfficialLink() is false for a state
     * that passes this check.
     */
    public boolean matchesOfficialCode(int requestedTtlSeconds) {
        return status == 7
                && isLinked()
                && matchesCurrentDevice()
                && "officialWebsite".equals(provider)
                && !payloadKey.isEmpty()
                && ttlSeconds == requestedTtlSeconds;
    }

    // True inside the 15-minute window that ends at retryAt.
    public boolean isExpiringSoon(long now) {
        // Requiring retryAt >= 900000 keeps retryAt - 900000 from going negative. A retryAt of 0,
        // meaning none, never counts.
        return isOfficialLink()
                && retryAt >= 900000L
                && now >= retryAt - 900000L
                && now <= retryAt;
    }

    // Starts a new active state with a fresh payload key that runs 15 minutes from now.
    public LinkState activate(long now, boolean requestedPending) {
        // The new random key differs from the current one, so keepTransientState clears linked.
        String newPayloadKey = UUID.randomUUID().toString();
        long newRetryAt = Math.max(0L, now) + 900000L;
        // With autoRenew, offline is cleared and keepAlive is kept. Without it, autoRenew and
        // keepAlive are cleared, and offline is set whenever requestedPending is false.
        if (autoRenew) {
            return keepTransientState(4, requestedPending, false, true, keepAlive, newRetryAt, newPayloadKey);
        }
        return keepTransientState(4, requestedPending, !requestedPending, false, false, newRetryAt, newPayloadKey);
    }

    public LinkState withoutOffline() {
        return keepTransientState(status, pending, false, autoRenew, keepAlive, retryAt, payloadKey);
    }

    /**
     * Built directly rather than through keepTransientState, so linked, offline and keepAlive are
     * cleared even though the key is unchanged. Status 5 is still an active status.
     */
    public LinkState pause() {
        return new LinkState(
                5,
                code,
                ttlSeconds,
                url,
                payloadHash,
                expiresAt,
                installId,
                provider,
                deviceFingerprint,
                verified,
                pending,
                false,
                autoRenew,
                false,
                retryAt,
                payloadKey,
                false);
    }

    /**
     * Keeps linked, because the payload key passed on is the current one.
     */
    public LinkState withStatus(int newStatus) {
        return keepTransientState(newStatus, pending, offline, autoRenew, keepAlive, retryAt, payloadKey);
    }

    /** The install attempt is dropped: no payload key and no retry time, the targets stay. */
    public LinkState clearedAttempt() {
        return keepTransientState(status, pending, offline, autoRenew, keepAlive, 0L, "");
    }

}
