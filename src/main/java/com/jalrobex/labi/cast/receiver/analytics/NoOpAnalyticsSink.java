package com.jalrobex.labi.cast.receiver.analytics;

/** The sink while update analytics are off: it keeps nothing. */
public final class NoOpAnalyticsSink implements AnalyticsSink {
    public static final NoOpAnalyticsSink INSTANCE = new NoOpAnalyticsSink();

    private NoOpAnalyticsSink() {}

    @Override
    public void flush() {}

    @Override
    public void close() {}
}
