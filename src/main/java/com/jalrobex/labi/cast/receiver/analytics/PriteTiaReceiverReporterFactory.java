package com.jalrobex.labi.cast.receiver.analytics;

/** Creates the active reporter; instantiated reflectively by {@link ReporterLauncher}. */
final class PriteTiaReceiverReporterFactory implements ReporterFactory {
    public PriteTiaReceiverReporterFactory() {}

    @Override
    public ReceiverReporter create() {
        // Any nonzero mode forwards events, so this reporter is active.
        return new PriteTiaReceiverReporter(1);
    }
}
