package app.cast;

/**
 * The mutable set of build values an AppBuildInfo is made from (detected from the package, or
 * merged with the configured ones); AppBuildInfo trims them and applies the defaults.
 */
public final class AppBuildInfoInput {
    public String packageName;
    public String appName;
    public String versionName;
    public int versionCode;
    public String buildType;
    public String buildId;
    public String buildTime;
    public String gitCommit;
    public String channel;
    public String channelId;
    public String channelName;
    public String legacyAlias;
    public String distribution;
    public String sdkVersion;
    public int protocolMajor;
    public int protocolMinor;
}
