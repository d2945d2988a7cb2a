/*
 * Holds the process-wide reporter under LOCK, starting with the disabled one. resetReporter closes
 * the current reporter and marks initialization done, so once a failure disables reporting,
 * ReporterLauncher never recreates it.
 */
package com.jalrobex.labi.cast.receiver.analytics;

public abstract class ReporterHolder {
    public static final Object LOCK = new Object();
    public static ReceiverReporter reporter = PriteTiaReceiverReporter.DISABLED_REPORTER;
    public static boolean initialized;

    public static ReceiverReporter getReporter() {
        synchronized (LOCK) {
            return reporter;
        }
    }

    public static void resetReporter() {
        synchronized (LOCK) {
            try {
                reporter.close();
            } catch (Throwable e) {}
            reporter = PriteTiaReceiverReporter.DISABLED_REPORTER;
            initialized = true;
        }
    }

    /**
     * Any error from the reporter disables reporting for the rest of the process.
     */
    public static void trackCommand(String commandName) {
        try {
            getReporter().trackCommand(commandName);
        } catch (Throwable e) {
            resetReporter();
        }
    }
}
