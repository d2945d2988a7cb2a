package com.jalrobex.labi.cast.receiver.analytics;

/** The process-wide update analytics: the current sink and whether it is on. Guarded by LOCK. */
public final class AnalyticsRuntime {
    public static final Object LOCK = new Object();
    public static volatile AnalyticsSink sink = NoOpAnalyticsSink.INSTANCE;
    public static volatile boolean enabled;

    private AnalyticsRuntime() {}

    public static AnalyticsSink current() {
        synchronized (LOCK) {
            return sink;
        }
    }

    /** After a failure the runtime falls back to the no-op sink and stays off. */
    public static void recover() {
        synchronized (LOCK) {
            sink = NoOpAnalyticsSink.INSTANCE;
            enabled = false;
        }
    }
}
