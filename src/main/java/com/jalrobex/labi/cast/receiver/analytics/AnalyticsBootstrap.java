package com.jalrobex.labi.cast.receiver.analytics;

import android.content.ContextWrapper;

import app.update.UpdateAnalyticsSource;
import metrics.ConfigSource;
import updates.UpdateEventSink;

/**
 * Starts update analytics once: the sink hands its events to the analytics client, and the
 * update store is both where the update state is read and where events are noted.
 */
public final class AnalyticsBootstrap {
    private AnalyticsBootstrap() {}

    public static void start(ContextWrapper context, ConfigSource config, UpdateAnalyticsSource source, UpdateEventSink events) {
        synchronized (AnalyticsRuntime.LOCK) {
            if (AnalyticsRuntime.enabled) return;
            AnalyticsRuntime.sink = new ClientSink(config, source, events);
            AnalyticsRuntime.enabled = true;
        }
    }

    /** Sends through the analytics client of AnalyticsSupport. */
    public static final class ClientSink implements AnalyticsSink {
        public final ConfigSource config;
        public final UpdateAnalyticsSource source;
        public final UpdateEventSink events;

        public ClientSink(ConfigSource config, UpdateAnalyticsSource source, UpdateEventSink events) {
            this.config = config;
            this.source = source;
            this.events = events;
        }

        @Override
        public void flush() {
            AnalyticsSupport.getClient().flush();
        }

        @Override
        public void close() {
            flush();
        }
    }
}
