package app.update;

/**
 * The cached QR short link: its schema state, the payload key it was made for (title), the short
 * URL (subtitle), its code (detail), when it expires (durationMs), its lifetime and refresh
 * interval in seconds (priority, versionCode), when it was made (timeoutMillis) and the reason
 * of the last failed attempt (token).
 */
public final class ReleaseInfo {
    public static final ReleaseInfo EMPTY = new ReleaseInfo(0, "", "", "", 0L, 0, 0, 0L, "");

    public final int state;
    public final String title;
    public final String subtitle;
    public final String detail;
    public final long durationMs;
    public final int priority;
    public final int versionCode;
    public final long timeoutMillis;
    public final String token;

    public ReleaseInfo(int state, String title, String subtitle, String detail, long durationMs,
            int priority, int versionCode, long timeoutMillis, String token) {
        this.state = state;
        this.title = title == null ? "" : title;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.detail = detail == null ? "" : detail;
        this.durationMs = durationMs;
        this.priority = priority;
        this.versionCode = versionCode;
        this.timeoutMillis = timeoutMillis;
        this.token = token == null ? "" : token;
    }
}
