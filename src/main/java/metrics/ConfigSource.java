package metrics;

import com.jalrobex.labi.cast.receiver.analytics.AnalyticsConfig;

/** Hands the analytics configuration to the runtime. */
public final class ConfigSource {
    public final AnalyticsConfig config;

    public ConfigSource(AnalyticsConfig config) {
        this.config = config;
    }
}
