/*
 * Turns a CastSession's update decision and manifest into an immutable notice of kind 1 (none), 2
 * (new version) or 3 (forced), and builds the dialog title and message from it. fromSession
 * applies the filters, and the constructor normalizes the text. The is-methods and builders read
 * only the stored fields and ReceiverEnvironment.
 */
package app.update;

public final class UpdateNotice {
    private static final int SUMMARY_MAX_CHARS = 96;

    public final int kind;
    public final int newVersionCode;
    public final String versionName;
    public final String summary;
    public final String title;
    public final boolean requiresConsent;

    public UpdateNotice(int kind, int versionCode, String versionName, String summary, String downloadUrl, boolean requiresConsent) {
        this.kind = kind;
        this.newVersionCode = versionCode;
        this.versionName = versionName == null ? "" : versionName.trim();
        String value = summary == null ? "" : summary.replace("\r\n", "\n").replace('\r', '\n').trim();
        // Line endings are unified to \n and the summary is trimmed. Anything over 96 chars keeps
        // 95 and appends "...", so a 100-char summary becomes 98 chars.
        this.summary = value.length() > SUMMARY_MAX_CHARS ? value.substring(0, SUMMARY_MAX_CHARS - 1) + "..." : value;
        // title holds the trimmed downloadUrl argument.
        this.title = downloadUrl == null ? "" : downloadUrl.trim();
        this.requiresConsent = requiresConsent;
    }

    public static UpdateNotice fromSession(CastSession session, int currentVersionCode, long currentNow, long ttlMs) {
        // Each of these yields the none notice: a null or cancelled session, a missing manifest,
        // no update, decision status 1, or a download URL failing ReceiverEnvironment's check.
        if (session == null || session.cancelled) return createNone();
        UpdateDecision decision = (UpdateDecision) session.decision;
        AppUpdateManifest manifest = (AppUpdateManifest) session.manifest;
        if (manifest == null || !decision.hasUpdate || decision.status == 1) return createNone();
        String downloadUrl = manifest.downloadUrl;
        if (!ReceiverEnvironment.isLabiUrl(downloadUrl)) return createNone();
        boolean forced = decision.isForced();
        // Forced updates skip the repeat filter below.
        if (forced) return new UpdateNotice(3, manifest.versionCode, manifest.versionName, manifest.releaseNotes, downloadUrl, decision.reconsentRequired);
        // An optional update already reported for this version is not shown again within the cache TTL.
        if (decision.status == 2 && currentVersionCode == manifest.versionCode && currentNow > 0 && ttlMs >= currentNow && ttlMs - currentNow < Math.max(1L, manifest.cacheTtlSeconds) * 1000L) return createNone();
        return new UpdateNotice(2, manifest.versionCode, manifest.versionName, manifest.releaseNotes, downloadUrl, decision.reconsentRequired);
    }

    public static UpdateNotice createNone() {
        // Kind 1 with empty strings and no consent flag, so buildMessage on it is empty unless the
        // market text applies.
        return new UpdateNotice(1, 0, "", "", "", false);
    }

    public boolean isForced() {
        return kind == 3;
    }

    public boolean isNewVersion() {
        return kind == 2;
    }

    public boolean isNone() {
        return kind == 1;
    }

    public String buildMessage() {
        StringBuilder value = new StringBuilder();
        // Parts are joined with single spaces: the forced notice first, then the summary, the
        // consent note, and the store instruction when distribution() is "market".
        if (isForced()) value.append("当前版本已不再支持投屏服务，请升级至最新版本后继续使用。");
        if (summary.length() > 0) {
            if (value.length() > 0) value.append(' ');
            value.append(summary);
        }
        if (requiresConsent) {
            if (value.length() > 0) value.append(' ');
            value.append("升级流程会同步要求同意最新版用户协议和隐私政策。");
        }
        if ("market".equals(ReceiverEnvironment.distribution())) {
            if (value.length() > 0) value.append(' ');
            value.append("请通过").append(ReceiverEnvironment.firstNonBlank("当前应用市场", "蜡笔投屏官网")).append("完成更新；如果无法自动打开，请到应用市场搜索“蜡笔投屏”。");
        }
        return value.toString();
    }

    public String buildTitle() {
        // Falls back to the version code when the name is blank; code 42 gives the title prefix
        // followed by " 42".
        String versionText = versionName.length() > 0 ? versionName : String.valueOf(newVersionCode);
        return (isForced() ? "请升级至最新版本" : "发现新版本") + " " + versionText;
    }
}
