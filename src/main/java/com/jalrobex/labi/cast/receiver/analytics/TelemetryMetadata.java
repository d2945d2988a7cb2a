/*
 * Default app and device descriptors; AnalyticsSupport wraps one instance in AppInfo at class load
 * as its only metadata.
 */
package com.jalrobex.labi.cast.receiver.analytics;

public final class TelemetryMetadata {
    public String appName = "";
    public String channelId = "";
    public String deviceType = "android-tv";
    public String buildId = "";
    public String osVersion = "unknown";
    public int versionCode;
    public String buildTag = "";
    public String locale = "unknown";
    public String distribution = "official";
}
