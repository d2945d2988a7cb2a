/*
 * Supplies fixed legal document URLs per locale plus small checks on URL and date strings. Locales
 * collapse to two values: normalizeLocale keeps exactly en-US and maps everything else, null
 * included, to zh-CN. defaultLocale picks en-US only when the JVM default language is English. The
 * URL getters pass a fixed string through urlOrDefault.
 */
package app.update;

import java.util.Locale;

/** Compile-time runtime legal documents for the current legal release. */
public abstract class LegalUrls {
    /**
     * A blank configured value switches to the fallback before the scheme check; the fallback is
     * returned as given, without trimming or a scheme check.
     */
    public static String urlOrDefault(final String configured, final String fallback) {
        final String value = configured == null ? "" : configured.trim();
        final String candidate = value.length() > 0 ? value : fallback;
        return isHttpUrl(candidate) ? candidate.trim() : fallback;
    }

    public static boolean isHttpUrl(final String url) {
        if (url == null) return false;
        final String value = url.trim();
        // The scheme match is case-sensitive and happens after trimming.
        return value.startsWith("https://") || value.startsWith("http://");
    }

    /**
     * Accepts exactly ten characters with '-' at indexes 4 and 7 and digits elsewhere; only the
     * shape is checked, so a month of 13 passes.
     */
    public static boolean isIsoDate(final String value) {
        if (value == null || value.length() != 10) return false;
        for (int i = 0; i < value.length(); i++) {
            final char ch = value.charAt(i);
            if (i == 4 || i == 7) {
                if (ch != '-') return false;
            } else if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    public static String defaultLocale() {
        return "en".equalsIgnoreCase(Locale.getDefault().getLanguage()) ? "en-US" : "zh-CN";
    }

    public static String normalizeLocale(final String locale) {
        return "en-US".equals(locale) ? "en-US" : "zh-CN";
    }

    /**
     * Set in the static block from the configured string when it is non-blank after trimming,
     * otherwise from the fallback.
     */
    public static final String releaseDate;

    static {
        final String fallback = "2026-11-04";
        final String configured = (new String[]{"2026-11-04"})[0];
        final String value = configured == null ? "" : configured.trim();
        releaseDate = value.length() > 0 ? value : fallback;
    }

    public static String userAgreementUrl(final String locale) {
        final String normalized = normalizeLocale(locale);
        if ("en-US".equals(normalized)) {
            final String generated = "https://docs.example/app/legal/releases/2026-11-04/en-US/user-agreement.html";
            return urlOrDefault(generated, generated);
        }
        final String generated = "https://docs.example/app/legal/releases/2026-11-04/zh-CN/user-agreement.html";
        return urlOrDefault(generated, generated);
    }

    public static String privacyPolicyUrl(final String locale) {
        final String normalized = normalizeLocale(locale);
        if ("en-US".equals(normalized)) {
            final String generated = "https://docs.example/app/legal/releases/2026-11-04/en-US/privacy-policy.html";
            return urlOrDefault(generated, generated);
        }
        final String generated = "https://docs.example/app/legal/releases/2026-11-04/zh-CN/privacy-policy.html";
        return urlOrDefault(generated, generated);
    }
}
