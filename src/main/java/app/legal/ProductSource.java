package app.legal;

import receiver.support.ReceiverSupport;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Identifies one product, locale and version floor. The constructor rejects padded fields, a
 * non-canonical origin, a bad slug and any locale other than the three listed.
 */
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
            throw new IllegalArgumentException("invalid product origin", invalidOrigin);
        }
        // the slug is used as a URL path segment
        if (!slug.matches("[a-z][a-z0-9-]*") || !"zh-CN".equals(locale)
                && !"zh-TW".equals(locale) && !"en-US".equals(locale)) {
            throw new IllegalArgumentException("invalid product slug or locale");
        }
    }

    /**
     * With a YYYY-MM-DD date and user-agreement or privacy-policy, this gives a path that
     * fetchLegalBody's release pattern accepts.
     */
    public static String legalUrl(ProductSource source, String date, String document) {
        return source.origin + "/" + source.slug + "/legal/releases/" + date + "/"
                + source.locale + "/" + document + ".html";
    }

    /**
     * For slug "app" and locale en-US this gives origin + "/app/legal/manifest.en-US.json".
     */
    public final String manifestUrl() {
        return origin + "/" + slug + "/legal/manifest." + locale + ".json";
    }
}
