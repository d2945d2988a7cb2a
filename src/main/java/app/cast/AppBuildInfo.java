/*
 * Normalizes raw build metadata from an AppBuildInfoInput into an immutable value whose strings
 * are never null: each is trimmed, null becomes empty, and a few fields get fallbacks. The static
 * helpers trim, pick fallbacks, escape JSON string content and read Bundle values as text. toJson
 * builds a JSON object by hand from the normalized fields and nests the protocol numbers under
 * protocolVersion. equals and hashCode both cover all sixteen fields, so equal instances hash
 * alike.
 */
package app.cast;

import android.os.Bundle;

import java.util.Objects;

public final class AppBuildInfo {
    public final String packageName;
    public final String appName;
    public final String versionName;
    public final int versionCode;
    public final String buildType;
    public final String buildId;
    public final String buildTime;
    public final String gitCommit;
    public final String channel;
    public final String channelId;
    public final String channelName;
    public final String legacyAlias;
    public final String distribution;
    public final String sdkVersion;
    public final int protocolMajor;
    public final int protocolMinor;

    /**
     * Each text field goes through trimOrEmpty before any fallback test, so a whitespace-only
     * input counts as empty, and a negative versionCode is raised to 0.
     */
    public AppBuildInfo(AppBuildInfoInput input) {
        this.packageName = trimOrEmpty(input.packageName);
        this.appName = trimOrEmpty(input.appName);
        this.versionName = trimOrEmpty(input.versionName);
        this.versionCode = Math.max(0, input.versionCode);
        this.buildType = trimOrEmpty(input.buildType);
        this.buildId = trimOrEmpty(input.buildId);
        this.buildTime = trimOrEmpty(input.buildTime);
        this.gitCommit = trimOrEmpty(input.gitCommit);
        this.channel = trimOrEmpty(input.channel);
        // channelId falls back to the already trimmed channel, so an input channelId of "  " with
        // channel " beta " yields "beta".
        this.channelId = trimOrEmpty(input.channelId).length() == 0 ? this.channel : trimOrEmpty(input.channelId);
        this.channelName = trimOrEmpty(input.channelName);
        this.legacyAlias = trimOrEmpty(input.legacyAlias);
        this.distribution = trimOrEmpty(input.distribution);
        // A blank sdkVersion becomes the fixed default string written here.
        this.sdkVersion = trimOrEmpty(input.sdkVersion).length() == 0 ? "1.8.2" : trimOrEmpty(input.sdkVersion);
        // The two protocol fallbacks differ. A major of 0 or below becomes 1, while a minor of 0
        // is kept and only a negative minor becomes 1, so inputs (0, 0) give 1.0 and (2, -3) give
        // 2.1.
        this.protocolMajor = input.protocolMajor <= 0 ? 1 : input.protocolMajor;
        this.protocolMinor = input.protocolMinor >= 0 ? input.protocolMinor : 1;
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public static AppBuildInfo empty() {
        return new AppBuildInfo(new AppBuildInfoInput());
    }

    /**
     * A non-empty value is returned untouched, even if it is only whitespace. The fallback is
     * trimmed and a null fallback gives empty, so (null, " x ") returns "x".
     */
    public static String firstNonEmpty(String value, String fallback) {
        return value == null || value.length() == 0 ? trimOrEmpty(fallback) : value;
    }

    public static String escapeJson(String value) {
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // added for each quote would itself be doubled. Input a"b\ becomes a\"b\\, and null is
        // treated as empty.
        return (value == null ? "" : value)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
    }

    /**
     * The bundle must not be null. A missing key gives empty, and any other value becomes text
     * through String.valueOf, so an Integer 5 gives "5".
     */
    public static String bundleString(Bundle bundle, String key) {
        Object value = bundle.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public String toJson() {
        // versionCode and the protocol numbers are written as bare JSON numbers and every other
        // field as an escaped string; the constructor has already replaced any nulls.
        return ("{\"packageName\":\"" + escapeJson(packageName)
                + "\",\"appName\":\"" + escapeJson(appName)
                + "\",\"versionName\":\"" + escapeJson(versionName)
                + "\",\"versionCode\":" + versionCode
                + ",\"buildType\":\"" + escapeJson(buildType)
                + "\",\"buildId\":\"" + escapeJson(buildId)
                + "\",\"buildTime\":\"" + escapeJson(buildTime)
                + "\",\"gitCommit\":\"" + escapeJson(gitCommit)
                + "\",\"channel\":\"" + escapeJson(channel)
                + "\",\"channelId\":\"" + escapeJson(channelId)
                + "\",\"channelName\":\"" + escapeJson(channelName)
                + "\",\"legacyAlias\":\"" + escapeJson(legacyAlias)
                + "\",\"distribution\":\"" + escapeJson(distribution)
                + "\",\"sdkVersion\":\"" + escapeJson(sdkVersion)
                + "\",\"protocolVersion\":{\"major\":" + protocolMajor
                + ",\"minor\":" + protocolMinor + "}}");
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AppBuildInfo)) return false;
        AppBuildInfo that = (AppBuildInfo) other;
        return versionCode == that.versionCode
                && protocolMajor == that.protocolMajor
                && protocolMinor == that.protocolMinor
                && packageName.equals(that.packageName)
                && appName.equals(that.appName)
                && versionName.equals(that.versionName)
                && buildType.equals(that.buildType)
                && buildId.equals(that.buildId)
                && buildTime.equals(that.buildTime)
                && gitCommit.equals(that.gitCommit)
                && channel.equals(that.channel)
                && channelId.equals(that.channelId)
                && channelName.equals(that.channelName)
                && legacyAlias.equals(that.legacyAlias)
                && distribution.equals(that.distribution)
                && sdkVersion.equals(that.sdkVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, appName, versionName, versionCode, buildType, buildId, buildTime,
                gitCommit, channel, channelId, channelName, legacyAlias, distribution, sdkVersion,
                protocolMajor, protocolMinor);
    }
}
