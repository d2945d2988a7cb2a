package app.meta;

import app.legal.AppConfig;

/**
 * One legal document of a policy: kind 1 the user agreement, 2 the privacy policy; where it is
 * published, the SHA-256 its body must have, and the key that pairs it with the other document.
 */
public final class AppInfo {
    public final Object policy;
    public final int kind;
    public final Object pairKey;
    public final String url;
    public final Object sha256;
    public final Object name;
    public final String key;
    public final String revision;

    public AppInfo(AppConfig policy, int kind, String pairKey, String url, String sha256) {
        this.policy = policy;
        this.kind = kind;
        this.pairKey = pairKey == null ? "" : pairKey;
        this.url = url == null ? "" : url;
        this.sha256 = sha256 == null ? "" : sha256.toLowerCase(java.util.Locale.ROOT);
        this.name = kind == 1 ? "user-agreement" : "privacy-policy";
        this.key = (String) this.name;
        this.revision = policy == null ? "" : policy.requiredRevision;
    }
}
