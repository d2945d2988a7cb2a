/*
 * Validated identity of one product's legal material, with builders for its manifest and document
 * URLs and a parser for the manifest JSON. The constructor accepts only a canonical https origin,
 * a lowercase slug and one of three locales. The URLs it builds therefore have the shape that
 * fetchLegalBody approves when this source is the configured one.
 */
package app.legal;

import receiver.support.ReceiverSupport;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class ProductSource {
    public final String origin, slug, locale, release, revision, minVersion;

    public ProductSource(String origin, String slug, String locale, String release,
                  String revision, String minVersion) {
        ReceiverSupport.requireUnpadded(origin);
        this.origin = origin;
        ReceiverSupport.requireUnpadded(slug);
        this.slug = slug;
        ReceiverSupport.requireUnpadded(locale);
        this.locale = locale;
        ReceiverSupport.requireUnpadded(release);
        this.release = release;
        ReceiverSupport.requireUnpadded(revision);
        this.revision = revision;
        ReceiverSupport.validateRevisionDate(minVersion);
        this.minVersion = minVersion;
        try {
            URI source = new URI(origin);
            if (!"https".equals(source.getScheme()) || source.getHost() == null
                    || !origin.equals("https://" + source.getHost().toLowerCase(Locale.US))) {
                throw new IllegalArgumentException("canonical HTTPS origin required");
            }
        } catch (URISyntaxException invalidOrigin) {
            // A syntax error is rethrown as IllegalArgumentException, so callers handle one
            // exception type for every invalid origin.
            throw new IllegalArgumentException("invalid product origin", invalidOrigin);
        }
        // the slug is used as a URL path segment
        if (!slug.matches("[a-z][a-z0-9-]*") || !"zh-CN".equals(locale)
                && !"zh-TW".equals(locale) && !"en-US".equals(locale)) {
            throw new IllegalArgumentException("invalid product slug or locale");
        }
    }

    public static String legalUrl(ProductSource source, String date, String document) {
        // With a date in yyyy-MM-dd form and document "privacy-policy", this gives
        // origin/slug/legal/releases/<date>/<locale>/privacy-policy.html, which fetchLegalBody
        // accepts only for its two document names.
        return source.origin + "/" + source.slug + "/legal/releases/" + date + "/"
                + source.locale + "/" + document + ".html";
    }

    /** A fresh consent session for this product's locale: no documents loaded, nothing waiting or accepted. */
    public final app.update.ConsentSession newSession() {
        return new app.update.ConsentSession(new java.util.ArrayList(), locale, null, 0L, false, false, false);
    }

    public final String manifestUrl() {
        // Builds origin/slug/legal/manifest.<locale>.json. Whether fetchLegalBody treats it as a
        // manifest, with the 32768-byte cap and JSON type, is decided by
        // sourceConfig.isLegalManifestUrl.
        return origin + "/" + slug + "/legal/manifest." + locale + ".json";
    }

    /**
     * Parses a legal manifest: schemaVersion 1, the product's slug and locale, the required
     * revision (yyyy-MM-dd) and the SHA-256 of both documents. The result holds the policy and the
     * two document descriptors that the document bodies are checked against. A manifest that does
     * not hold is refused with IllegalArgumentException, as buildDocument's callers expect.
     */
    public static app.access.CommandRouter parseManifest(byte[] json, String manifestUrl, ProductSource source,
            playback.events.PlayerBundleFactory factory, app.access.CommandRouter previous) {
        try {
            // The bytes are decoded as UTF-8. A missing key or wrong type makes getInt, getString
            // or getJSONObject throw JSONException, which the catch rethrows with the manifest
            // URL.
            org.json.JSONObject root = new org.json.JSONObject(new String(json, java.nio.charset.StandardCharsets.UTF_8));
            if (root.getInt("schemaVersion") != 1) throw new IllegalArgumentException("legal manifest schema unsupported");
            if (!source.slug.equals(root.getString("product"))) throw new IllegalArgumentException("legal manifest product mismatch");
            if (!source.locale.equals(root.getString("locale"))) throw new IllegalArgumentException("legal manifest locale mismatch");
            String revision = root.getString("requiredRevision");
            ReceiverSupport.validateRevisionDate(revision);
            org.json.JSONObject documents = root.getJSONObject("documents");
            String agreement = documentHash(documents, "userAgreement");
            String policy = documentHash(documents, "privacyPolicy");
            return new app.access.CommandRouter(source, revision, "", agreement, policy);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException("legal manifest invalid: " + manifestUrl, e);
        }
    }

    public static String documentHash(org.json.JSONObject documents, String name) throws org.json.JSONException {
        String hash = documents.getJSONObject(name).getString("sha256");
        // Exactly 64 lowercase hex digits are required, so an upper-case digest is refused.
        if (!hash.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("legal document hash invalid: " + name);
        return hash;
    }
}
