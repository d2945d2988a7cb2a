/*
 * Builds a ReceiverReporter; ReporterLauncher treats a null result as disabled.
 */
package com.jalrobex.labi.cast.receiver.analytics;

public interface ReporterFactory {
    ReceiverReporter create();
}
