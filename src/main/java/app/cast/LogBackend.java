/*
 * Contract that CastLog drives: configure on install, filter each event through shouldLog, then
 * deliver it.
 */
package app.cast;

import app.options.CastOptions;

public interface LogBackend {
    void applyConfig(boolean isDebug, CastOptions castOptions, boolean diag_m, int timeoutMs);

    boolean flush();

    boolean shouldLog(int value, String value2, String value3);

    void deliver(SafeLogEvent event);
}
