/*
 * Parses an app update manifest from JSON text into an immutable value, throwing unless the
 * manifest passes every check. parse reads the text with JsonParser and requires schema
 * app_update_manifest_v2. It recomputes a SHA-256 over canonicalJson of the root, with the hash
 * fields nulled, and compares it with integrity.manifest_hash. It then checks platform, channel,
 * app id and the URLs it reads before picking each field value. Most values may appear under
 * several spellings and in several nested objects, and firstString, firstNonBlank, firstInt and
 * readIntAlias walk those candidates in a fixed priority order.
 */
package app.update;

import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Immutable parsed runtime manifest. */
public final class AppUpdateManifest {
    public final String appId;
    public final String productDomain;
    public final String platform;
    public final String channelId;
    /**
     * Positive whenever produced by parse, which rejects zero or negative values.
     */
    public final int versionCode;
    public final String versionName;
    public final String releaseNotes;
    /**
     * May be empty: parse does not require a download URL, only that a non-empty one passes
     * isTrustedUrl.
     */
    public final String downloadUrl;
    /**
     * Taken as found, with no format check; empty when no candidate key holds a value.
     */
    public final String sha256;
    public final long sizeBytes;
    /**
     * 0 when neither the long nor the short key spelling is present.
     */
    public final int minimumSupportedVersionCode;
    /**
     * 0 when absent, since firstInt defaults to 0.
     */
    public final int forceBelowVersionCode;
    /**
     * Stored trimmed and lower-cased by parse; isForceUpdate interprets it.
     */
    public final String upgradeMode;
    public final String criticality;
    public final String legalRevision;
    public final String legalContentHash;
    public final boolean requireReconsent;
    public final String userAgreementUrl;
    public final String privacyPolicyUrl;
    /**
     * parse replaces a missing or non-positive TTL with 43200 seconds (12 × 3600) and a missing or
     * non-positive emergency TTL with 300 seconds.
     */
    public final int cacheTtlSeconds;
    public final int emergencyTtlSeconds;

    /**
     * Stores values as given with no checks; all validation and defaults happen in parse.
     */
    public AppUpdateManifest(final String appId, final String productDomain, final String platform, final String channelId, final int versionCode, final String versionName, final String releaseNotes, final String downloadUrl, final String sha256, final long sizeBytes, final int minimumSupportedVersionCode, final int forceBelowVersionCode, final String upgradeMode, final String criticality, final String legalRevision, final String legalContentHash, final boolean requireReconsent, final String userAgreementUrl, final String privacyPolicyUrl, final int cacheTtlSeconds, final int emergencyTtlSeconds) {
        this.appId = appId;
        this.productDomain = productDomain;
        this.platform = platform;
        this.channelId = channelId;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.releaseNotes = releaseNotes;
        this.downloadUrl = downloadUrl;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
        this.minimumSupportedVersionCode = minimumSupportedVersionCode;
        this.forceBelowVersionCode = forceBelowVersionCode;
        this.upgradeMode = upgradeMode;
        this.criticality = criticality;
        this.legalRevision = legalRevision;
        this.legalContentHash = legalContentHash;
        this.requireReconsent = requireReconsent;
        this.userAgreementUrl = userAgreementUrl;
        this.privacyPolicyUrl = privacyPolicyUrl;
        this.cacheTtlSeconds = cacheTtlSeconds;
        this.emergencyTtlSeconds = emergencyTtlSeconds;
    }

    /**
     * Throws on any failed check, so a returned manifest has passed them all; expectedPlatform and
     * expectedChannel are the values the manifest must agree with.
     */
    public static AppUpdateManifest parse(final String rawJson, final String expectedPlatform, final String expectedChannel) {
        if (rawJson == null || rawJson.trim().length() == 0) throw new IllegalArgumentException("Manifest JSON is empty.");
        final JsonParser parser = new JsonParser(rawJson, false);
        parser.skipWhitespace();
        final Serializable parsed = parser.readValue();
        parser.skipWhitespace();
        // After the value and any trailing whitespace, the parser must be at the end of the text,
        // so input such as two concatenated objects fails.
        if (parser.pos != ((String) parser.source).length()) throw parser.syntaxError("Unexpected trailing content.");
        if (!(parsed instanceof Map)) throw new IllegalArgumentException("JSON root must be an object.");
        final Map root = (Map) parsed;
        // Sections are fetched once here and reused by the lookups below; firstString treats a
        // null map as having no keys.
        final Map app = ReceiverUiUtils.getMapValue("app", root);
        final Map target = ReceiverUiUtils.getMapValue("target", root);
        final Map latest = ReceiverUiUtils.getMapValue("latest", root);
        final Map latestVersion = ReceiverUiUtils.getMapValue("latest_version", root);
        final Map policy = ReceiverUiUtils.getMapValue("policy", root);
        final Map distribution = ReceiverUiUtils.getMapValue("distribution", root);
        final Map legal = ReceiverUiUtils.getMapValue("legal", root);
        final Map legalLinks = ReceiverUiUtils.getMapValue("links", legal);
        final Map links = ReceiverUiUtils.getMapValue("links", root);
        final Map cache = ReceiverUiUtils.getMapValue("cache", root);
        final Map latestDownload = ReceiverUiUtils.getMapValue("download", latest);
        final Map download = ReceiverUiUtils.getMapValue("download", root);

        // Either spelling of the schema key is accepted, but the value must match exactly, case
        // included.
        if (!"app_update_manifest_v2".equals(AppUpdateManifest.firstString(root, "schema_version", "schemaVersion"))) {
            throw new IllegalArgumentException("Manifest schema_version mismatch.");
        }
        final Map integrity = ReceiverUiUtils.getMapValue("integrity", root);
        final String expectedHash = AppUpdateManifest.firstString(integrity, "manifest_hash", "manifestHash");
        if (expectedHash.length() == 0) throw new IllegalArgumentException("Manifest integrity hash is missing.");
        // The hash is computed over the manifest with its own hash fields set to null.
        final Object originalHash = integrity.get("manifest_hash");
        final Object originalHashAlias = integrity.get("manifestHash");
        if (integrity.containsKey("manifest_hash")) integrity.put("manifest_hash", null);
        if (integrity.containsKey("manifestHash")) integrity.put("manifestHash", null);
        final StringBuilder canonicalHash = new StringBuilder("sha256:");
        final String canonical = AppUpdateManifest.canonicalJson(root);
        String digestHex;
        try {
            final byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(canonical.getBytes("UTF-8"));
            final StringBuilder out = new StringBuilder(bytes.length * 2);
            for (final byte item : bytes) {
                // Masking with 0xff maps a negative byte into 0..255, and one-digit results get a
                // leading zero, so byte 0x0a becomes "0a" and the 32-byte digest always yields 64
                // lower-case hex characters.
                final String hex = Integer.toHexString(item & 0xff);
                if (hex.length() == 1) out.append('0');
                out.append(hex);
            }
            digestHex = out.toString();
        } catch (Throwable error) {
            throw new IllegalStateException("Unable to hash manifest.", error);
        }
        final String canonicalSha256 = canonicalHash.append(digestHex).toString();
        // Puts the saved values back, leaving the parsed map as it was read.
        if (integrity.containsKey("manifest_hash")) integrity.put("manifest_hash", originalHash);
        if (integrity.containsKey("manifestHash")) integrity.put("manifestHash", originalHashAlias);
        String expectedDigest = expectedHash.trim();
        // The "sha256:" prefix is optional in the manifest and the comparison ignores case, so
        // upper-case hex without the prefix still matches.
        if (expectedDigest.startsWith("sha256:")) expectedDigest = expectedDigest.substring(7);
        final String actualDigest = canonicalSha256 == null ? "" : canonicalSha256.trim();
        if (!expectedDigest.equalsIgnoreCase(actualDigest.startsWith("sha256:") ? actualDigest.substring(7) : actualDigest)) {
            throw new IllegalArgumentException("Manifest integrity hash mismatch.");
        }

        // Platform and channel come from target (falling back to root) and from latest;
        // checkConsistentField compares whichever is present with the caller's expected value.
        final String targetPlatform = AppUpdateManifest.firstNonBlank(AppUpdateManifest.firstString(target, "platform"), AppUpdateManifest.firstString(root, "platform"));
        final String latestPlatform = AppUpdateManifest.firstString(latest, "platform");
        // At least one source must name a platform, so the empty-input branch of
        // checkConsistentField is not reached from here.
        if (AppUpdateManifest.firstNonBlank(targetPlatform, latestPlatform).length() == 0) throw new IllegalArgumentException("Manifest platform is missing.");
        final String platform = AppUpdateManifest.checkConsistentField(expectedPlatform, targetPlatform, latestPlatform, "android_tv", "platform");
        final String targetChannel = AppUpdateManifest.firstNonBlank(AppUpdateManifest.firstString(target, "channel_id", "channelId", "channel"), AppUpdateManifest.firstString(root, "channel_id", "channelId", "channel"));
        final String latestChannel = AppUpdateManifest.firstString(latest, "channel_id", "channelId", "channel");
        if (AppUpdateManifest.firstNonBlank(targetChannel, latestChannel).length() == 0) throw new IllegalArgumentException("Manifest channel_id is missing.");
        // The channel is first compared as a slug, then must also yield a non-empty result from
        // sanitizeNumericId, whose empty fallback means rejection here.
        final String channelConfigIdentity = AppUpdateManifest.checkConsistentField(expectedChannel, targetChannel, latestChannel, "100201", "channel");
        final String channelId = ReceiverEnvironment.sanitizeNumericId(channelConfigIdentity, "");
        if (channelId.length() == 0) throw new IllegalArgumentException("Manifest channel_id is invalid.");
        final String appId = AppUpdateManifest.firstNonBlank(AppUpdateManifest.firstString(app, "app_id", "appId"), AppUpdateManifest.firstString(root, "app_id", "appId"));
        // app_id is read from app first, then root, and must equal ReceiverEnvironment.getAppId()
        // exactly.
        if (!ReceiverEnvironment.getAppId().equals(appId)) throw new IllegalArgumentException("Manifest app_id mismatch.");
        String productDomain = AppUpdateManifest.firstNonBlank(AppUpdateManifest.firstString(app, "product_domain", "productDomain"), AppUpdateManifest.firstString(root, "product_domain", "productDomain"));
        // Without a declared domain, ReceiverEnvironment.baseUrl() is used and then checked the
        // same way.
        if (productDomain.length() == 0) productDomain = ReceiverEnvironment.baseUrl();
        if (!ReceiverEnvironment.isTrustedUrl(productDomain)) throw new IllegalArgumentException("Manifest product domain is not Acme domain.");
        // Trimmed only after the check, then every trailing slash is stripped, so a value ending
        // in two slashes loses both.
        productDomain = productDomain.trim();
        while (productDomain.endsWith("/")) productDomain = productDomain.substring(0, productDomain.length() - 1);
        // Each of these URLs is checked only when non-blank; one value that isTrustedUrl refuses
        // rejects the whole manifest, even when it is not the one later chosen as downloadUrl.
        for (final String publicUrl : new String[]{
                AppUpdateManifest.firstString(root, "static_json_url", "staticJsonUrl"),
                AppUpdateManifest.firstString(latest, "release_notes_url", "releaseNotesUrl"),
                AppUpdateManifest.firstString(distribution, "action_url", "actionUrl"),
                AppUpdateManifest.firstString(distribution, "package_url", "packageUrl"),
                AppUpdateManifest.firstString(links, "release_notes_url", "releaseNotesUrl"),
                AppUpdateManifest.firstString(latestDownload, "url", "download_url", "downloadUrl"),
                AppUpdateManifest.firstString(download, "url", "download_url", "downloadUrl"),
                AppUpdateManifest.firstString(root, "download_url", "downloadUrl", "url")
        }) {
            if (publicUrl != null && publicUrl.trim().length() > 0 && !ReceiverEnvironment.isTrustedUrl(publicUrl)) {
                throw new IllegalArgumentException("Manifest public URL is not Acme domain.");
            }
        }

        // Maps are searched in the order latest, latestVersion, root, trying all four keys in each
        // before moving on, so any key in latest wins; firstInt's 0 for nothing found is rejected
        // next.
        final int versionCode = AppUpdateManifest.firstInt(new Map[]{latest, latestVersion, root}, "version_code", "versionCode", "latest_version_code", "latestVersionCode");
        if (versionCode <= 0) throw new IllegalArgumentException("Manifest latest version_code is missing.");
        final String versionName = AppUpdateManifest.firstNonBlank(AppUpdateManifest.firstString(latest, "version_name", "versionName"), AppUpdateManifest.firstString(latestVersion, "version_name", "versionName", "version_number", "versionNumber"), AppUpdateManifest.firstString(root, "version_name", "versionName", "latest_version_name", "latestVersionName"));
        final String releaseNotes = AppUpdateManifest.firstNonBlank(AppUpdateManifest.firstString(latest, "release_notes", "releaseNotes"), AppUpdateManifest.firstString(latestVersion, "release_notes", "releaseNotes"), AppUpdateManifest.firstString(root, "release_notes", "releaseNotes", "notes"));
        // Priority runs from latest.download through latest, distribution and download to root;
        // within distribution, package_url beats action_url.
        final String downloadUrl = AppUpdateManifest.firstNonBlank(AppUpdateManifest.firstString(latestDownload, "url", "download_url", "downloadUrl"), AppUpdateManifest.firstString(latest, "download_url", "downloadUrl", "url"), AppUpdateManifest.firstString(distribution, "package_url", "packageUrl", "action_url", "actionUrl"), AppUpdateManifest.firstString(download, "url", "download_url", "downloadUrl"), AppUpdateManifest.firstString(root, "download_url", "downloadUrl", "url"));
        if (downloadUrl.length() > 0 && !ReceiverEnvironment.isTrustedUrl(downloadUrl)) throw new IllegalArgumentException("Manifest download URL is not Acme domain.");
        // Checksum priority differs from the URL's: latest.download, distribution, download, then
        // latest, and root is not consulted; only latest also accepts apk_sha256 and apkSha256.
        final String sha256 = AppUpdateManifest.firstNonBlank(AppUpdateManifest.firstString(latestDownload, "sha256", "sha_256", "checksum_sha256"), AppUpdateManifest.firstString(distribution, "sha256", "sha_256", "checksum_sha256"), AppUpdateManifest.firstString(download, "sha256", "sha_256", "checksum_sha256"), AppUpdateManifest.firstString(latest, "sha256", "sha_256", "checksum_sha256", "apk_sha256", "apkSha256"));
        long sizeBytes = 0L;
        // The labeled break leaves both loops at the first key found, with sources in the order
        // latestDownload, distribution, download, latest; Long.MIN_VALUE marks a missing key, and
        // the size stays 0 when none is found.
        search:
        for (final Map source : new Map[]{latestDownload, distribution, download, latest}) {
            for (final String key : new String[]{"size_bytes", "sizeBytes", "file_size_bytes", "fileSizeBytes", "apk_size_bytes", "apkSizeBytes"}) {
                final long candidate = ReceiverUiUtils.getLongValue(source, key, Long.MIN_VALUE);
                if (candidate != Long.MIN_VALUE) {
                    sizeBytes = candidate;
                    break search;
                }
            }
        }
        if (sizeBytes < 0L) throw new IllegalArgumentException("Manifest download size is invalid.");

        // readIntAlias rejects disagreement between the maps and keys of one spelling; the check
        // below then rejects disagreement between the long and short spellings, for example 5
        // under one and 6 under the other.
        final int minimumSupportedVersionCode = AppUpdateManifest.readIntAlias(new Map[]{policy, root}, "minimum_supported_version_code", "minimumSupportedVersionCode");
        final int shortMinimumSupportedVersionCode = AppUpdateManifest.readIntAlias(new Map[]{policy, root}, "min_supported_version_code", "minSupportedVersionCode");
        if (minimumSupportedVersionCode != Integer.MIN_VALUE && shortMinimumSupportedVersionCode != Integer.MIN_VALUE && minimumSupportedVersionCode != shortMinimumSupportedVersionCode) {
            throw new IllegalArgumentException("Manifest minimum supported version aliases mismatch.");
        }
        final int forceBelowVersionCode = AppUpdateManifest.firstInt(new Map[]{policy, root}, "force_below_version_code", "forceBelowVersionCode");
        String upgradeMode = AppUpdateManifest.firstString(policy, "upgrade_mode", "upgradeMode");
        // A policy upgrade_mode wins; failing that, a true force_update or forceUpdate on root
        // means required, ahead of any root-level mode string.
        if (upgradeMode.length() == 0 && (ReceiverUiUtils.getBooleanValue(root, "force_update", false) || ReceiverUiUtils.getBooleanValue(root, "forceUpdate", false))) upgradeMode = "required";
        if (upgradeMode.length() == 0) upgradeMode = AppUpdateManifest.firstString(root, "upgrade_mode", "upgradeMode", "update_mode", "updateMode");
        String criticality = AppUpdateManifest.firstString(policy, "criticality");
        if (criticality.length() == 0) criticality = AppUpdateManifest.firstString(root, "criticality");
        final String rawLegalRevision = AppUpdateManifest.firstNonBlank(AppUpdateManifest.firstString(legal, "required_revision", "requiredRevision"), AppUpdateManifest.firstString(root, "legal_revision", "legalRevision", "required_legal_revision", "requiredLegalRevision", "legal_consent_version", "legalConsentVersion"));
        final String rawLegalContentHash = AppUpdateManifest.firstNonBlank(AppUpdateManifest.firstString(legal, "content_hash", "contentHash", "legal_content_hash", "legalContentHash"), AppUpdateManifest.firstString(root, "legal_content_hash", "legalContentHash"));
        // Each lookup's default is the next lookup, so the first of the four keys that yields a
        // value decides, and reconsent is required when none does.
        final boolean requireReconsent = ReceiverUiUtils.getBooleanValue(legal, "require_reconsent", ReceiverUiUtils.getBooleanValue(legal, "requireReconsent", ReceiverUiUtils.getBooleanValue(root, "legal_require_reconsent", ReceiverUiUtils.getBooleanValue(root, "legalRequireReconsent", true))));
        String userAgreementUrl = AppUpdateManifest.firstNonBlank(AppUpdateManifest.firstString(legalLinks, "user_agreement_url", "userAgreementUrl", "user_agreement", "userAgreement"), AppUpdateManifest.firstString(legal, "user_agreement_url", "userAgreementUrl"), AppUpdateManifest.firstString(links, "user_agreement_url", "userAgreementUrl"), AppUpdateManifest.firstString(root, "user_agreement_url", "userAgreementUrl"));
        // Missing legal links fall back to the fixed LegalUrls addresses for the device's default
        // locale; both results must then pass isTrustedUrl.
        if (userAgreementUrl.length() == 0) userAgreementUrl = LegalUrls.userAgreementUrl(LegalUrls.defaultLocale());
        String privacyPolicyUrl = AppUpdateManifest.firstNonBlank(AppUpdateManifest.firstString(legalLinks, "privacy_policy_url", "privacyPolicyUrl", "privacy_policy", "privacyPolicy"), AppUpdateManifest.firstString(legal, "privacy_policy_url", "privacyPolicyUrl"), AppUpdateManifest.firstString(links, "privacy_policy_url", "privacyPolicyUrl"), AppUpdateManifest.firstString(root, "privacy_policy_url", "privacyPolicyUrl"));
        if (privacyPolicyUrl.length() == 0) privacyPolicyUrl = LegalUrls.privacyPolicyUrl(LegalUrls.defaultLocale());
        if (!ReceiverEnvironment.isTrustedUrl(userAgreementUrl) || !ReceiverEnvironment.isTrustedUrl(privacyPolicyUrl)) {
            throw new IllegalArgumentException("Manifest legal URL is not Acme domain.");
        }
        final int cacheTtl = AppUpdateManifest.firstInt(new Map[]{cache, root}, "ttl_seconds", "ttlSeconds", "cache_ttl_seconds", "cacheTtlSeconds");
        final int emergency = AppUpdateManifest.firstInt(new Map[]{cache, root}, "emergency_ttl_seconds", "emergencyTtlSeconds");
        // The minimum supported version prefers the long spelling, then the short one, then 0;
        // upgradeMode and criticality are trimmed and lower-cased with Locale.ROOT so later
        // comparisons do not depend on the device locale.
        return new AppUpdateManifest(appId, productDomain, platform, channelId, versionCode, versionName, releaseNotes, downloadUrl, sha256, sizeBytes, minimumSupportedVersionCode == Integer.MIN_VALUE ? (shortMinimumSupportedVersionCode == Integer.MIN_VALUE ? 0 : shortMinimumSupportedVersionCode) : minimumSupportedVersionCode, forceBelowVersionCode, upgradeMode.trim().toLowerCase(Locale.ROOT), criticality.trim().toLowerCase(Locale.ROOT), rawLegalRevision, rawLegalContentHash, requireReconsent, userAgreementUrl, privacyPolicyUrl, cacheTtl > 0 ? cacheTtl : 43200, emergency > 0 ? emergency : 300);
    }

    /**
     * Returns the first value found, scanning maps in order and keys within each map; returns 0
     * when nothing is found, and a stored Integer.MIN_VALUE counts as absent.
     */
    public static int firstInt(final Map[] maps, final String... keys) {
        for (final Map map : maps) {
            for (final String key : keys) {
                final int value = ReceiverUiUtils.getIntValue(map, key, Integer.MIN_VALUE);
                if (value != Integer.MIN_VALUE) return value;
            }
        }
        return 0;
    }

    /**
     * Unlike firstInt, reads every map and key and throws when two found values differ, naming the
     * key where the clash appeared; returns Integer.MIN_VALUE when nothing is found, so callers
     * can tell absence from 0.
     */
    public static int readIntAlias(final Map[] maps, final String... keys) {
        int value = Integer.MIN_VALUE;
        for (final Map map : maps) {
            for (final String k : keys) {
                final int candidate = ReceiverUiUtils.getIntValue(map, k, Integer.MIN_VALUE);
                if (candidate == Integer.MIN_VALUE) continue;
                if (value != Integer.MIN_VALUE && value != candidate) throw new IllegalArgumentException(ReceiverConstants.concatTwo("Manifest integer aliases mismatch: ", k));
                value = candidate;
            }
        }
        return value;
    }

    /**
     * A value counts as present when non-empty, so a whitespace-only value is returned as is and
     * ends the search.
     */
    public static String firstString(final Map map, final String... keys) {
        if (map == null) return "";
        for (final String key : keys) {
            final String value = ReceiverUiUtils.getStringValue(key, map);
            if (value.length() > 0) return value;
        }
        return "";
    }

    /**
     * Returns the first argument with visible text, trimmed; nulls and blanks are skipped, and the
     * result is empty when none qualifies.
     */
    public static String firstNonBlank(final String... values) {
        for (final String value : values) if (value != null && value.trim().length() > 0) return value.trim();
        return "";
    }

    /**
     * Slug-normalizes the expected value with defaultValue as fallback, takes target or else
     * latest, and requires its normalized form to match; with neither present, the normalized
     * expectation is returned. latest is consulted only when target is empty.
     */
    public static String checkConsistentField(final String channel, String target, final String latest, final String defaultValue, final String name) {
        final String canonicalChannel = ReceiverEnvironment.sanitizeSlug(channel, defaultValue);
        if (target.length() == 0) target = latest;
        if (target.length() == 0) return canonicalChannel;
        final String sanitizedTarget = ReceiverEnvironment.sanitizeSlug(target, defaultValue);
        if (!canonicalChannel.equals(sanitizedTarget)) {
            throw new IllegalArgumentException(ReceiverConstants.concatThree("Manifest ", name, " mismatch."));
        }
        return sanitizedTarget;
    }

    /**
     * Produces compact JSON with map keys sorted, so the same data hashes the same whatever its
     * key order; for example {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}. List order
     * is kept, numbers and booleans use String.valueOf, and any other object is stringified and
     * quoted.
     */
    public static String canonicalJson(final Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof Map) {
            final Map map = (Map) value;
            final ArrayList keys = new ArrayList(map.keySet());
            // Keys sort in natural String order, which compares UTF-16 code units.
            Collections.sort(keys);
            final StringBuilder out = new StringBuilder("{");
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) out.append(',');
                final String key = (String) keys.get(i);
                out.append(quoteJsonString(key));
                out.append(':');
                out.append(canonicalJson(map.get(key)));
            }
            return out.append('}').toString();
        } else if (value instanceof List) {
            final List list = (List) value;
            final StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) out.append(',');
                out.append(canonicalJson(list.get(i)));
            }
            return out.append(']').toString();
        } else if (value instanceof String) {
            return quoteJsonString((String) value);
        } else if (!(value instanceof Number) && !(value instanceof Boolean)) {
            return quoteJsonString(String.valueOf(value));
        }
        return String.valueOf(value);
    }

    public static String quoteJsonString(final String value) {
        final StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            final char ch = value.charAt(i);
            switch (ch) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (ch < 0x20) {
                        final String hex = Integer.toHexString(ch);
                        out.append("\\u");
                        for (int pad = hex.length(); pad < 4; pad++) out.append('0');
                        out.append(hex);
                    } else {
                        out.append(ch);
                    }
            }
        }
        return out.append('"').toString();
    }

    /**
     * Null or blank modes are not forced; matching is trimmed and case-insensitive, so " Forced "
     * counts.
     */
    public static boolean isForceUpdate(final String mode) {
        final String normalized = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
        return "required".equals(normalized) || "force".equals(normalized)
                || "forced".equals(normalized) || "mandatory".equals(normalized);
    }
}
