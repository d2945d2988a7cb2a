/*
 * Normalized description of a downloadable update package, built from an AppUpdateManifest and
 * checked by isValid. The constructor turns null strings into empty ones and trims the rest. It
 * lowercases the digest and strips an optional sha256: prefix. fromManifest takes the source from
 * ReceiverEnvironment.downloadSource and always sets confirmed to false.
 */
package app.update;

import java.util.Locale;

public final class UpdatePackageInfo {
    public final String url;
    public final String sha256;
    public final long sizeBytes;
    public final int versionCode;
    public final String versionName;
    public final String source;
    public final String identifier;
    public final boolean confirmed;

    public UpdatePackageInfo(String url, String sha256, long sizeBytes, int versionCode, String versionName, String source, String identifier, boolean confirmed) {
        this.url = url == null ? "" : url.trim();
        // Lowercasing comes before the prefix check, so an upper-case prefix is also stripped. For
        // example, " SHA256:AB…" becomes "sha256:ab…" and then "ab…".
        String digest = (sha256 == null ? "" : sha256.trim()).toLowerCase(Locale.ROOT);
        this.sha256 = digest.startsWith("sha256:") ? digest.substring(7) : digest;
        this.sizeBytes = sizeBytes;
        this.versionCode = versionCode;
        this.versionName = versionName == null ? "" : versionName.trim();
        this.source = source == null ? "" : source.trim();
        this.identifier = identifier == null ? "" : identifier.trim();
        this.confirmed = confirmed;
    }

    public static UpdatePackageInfo fromManifest(AppUpdateManifest appUpdateManifest) {
        String downloadSource;
        UpdatePackageInfo info;
        if (appUpdateManifest == null) {
            // A null manifest gives an all-empty record. Its empty url and digest make isValid
            // return false.
            info = new UpdatePackageInfo("", "", 0, 0, "", "", "", false);
        } else {
            downloadSource = ReceiverEnvironment.downloadSource();
            info = new UpdatePackageInfo(
                    appUpdateManifest.downloadUrl,
                    appUpdateManifest.sha256,
                    appUpdateManifest.sizeBytes,
                    appUpdateManifest.versionCode,
                    appUpdateManifest.versionName,
                    downloadSource,
                    appUpdateManifest.appId,
                    false
            );
        }
        return info;
    }

    public final boolean isValid() {
        long size;
        // Every check must pass. The URL must be allowed by ReceiverEnvironment and the digest
        // must be exactly 64 lowercase hex characters. The size must be above zero, the version
        // code positive, and the name and identifier non-empty. The source must equal
        // "officialWebsite". The size limit 512*1024*1024 is 536,870,912, which still fits in an
        // int before it is compared with the long size.
        if (ReceiverEnvironment.isAllowedUrl(this.url) && this.sha256.matches("[0-9a-f]{64}")) {
            size = this.sizeBytes;
            // Packages larger than 512 MiB are rejected.
            if (size > 0 && size <= 512 * 1024 * 1024 && this.versionCode > 0 && this.versionName.length() > 0 && this.identifier.length() > 0 && "officialWebsite".equals(this.source)) {
                return true;
            }
        }
        return false;
    }
}
