package com.jalrobex.labi.cast.receiver.analytics;

/** Where the update analytics of AnalyticsRuntime go. */
public interface AnalyticsSink {
    void flush();

    void close();
}
