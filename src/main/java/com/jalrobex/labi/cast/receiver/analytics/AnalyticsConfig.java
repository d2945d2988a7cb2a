package com.jalrobex.labi.cast.receiver.analytics;

/** The app's identity for update analytics, filled by ReceiverEnvironment.startAnalytics. */
public final class AnalyticsConfig {
    public String packageName = "";
    public String sdkName = "";
    public String platform = "";
    public String versionName = "";
    public String channelId = "";
    public String channelName = "";
    public String buildId = "";
    public int versionCode;
    public String distribution = "";
}
