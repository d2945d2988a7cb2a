/*
 * Logging contract for image code with an info level and an error level, plus one shared default
 * analytics listener instance.
 */
package app.image;

import analytics.AnalyticsListener2;

public interface ImageLogger {
    AnalyticsListener2 DEFAULT_SINK = new AnalyticsListener2(27);

    void logInfo(String tag, String message);

    void logError(String tag, String message, Throwable error);
}
