package info;

import com.jalrobex.labi.cast.receiver.analytics.TelemetryMetadata;

/**
 * The app's identity as analytics events carry it: channel, build, version and distribution,
 * taken from the telemetry metadata. TelemetryMetadata has no channel name, so that dimension
 * stays blank and is left out of events.
 */
public final class AppInfo {
    public final Object channelId;
    public final Object channelName;
    public final Object buildId;
    public final int versionCode;
    public final Object distribution;

    public AppInfo(TelemetryMetadata metadata) {
        this.channelId = metadata.channelId;
        this.channelName = "";
        this.buildId = metadata.buildId;
        this.versionCode = metadata.versionCode;
        this.distribution = metadata.distribution;
    }
}
