/*
 * Static error-logging hub. logError stamps an error with wall-clock and elapsed-realtime time and
 * runs a StartupEvidenceLogger for it on a single background thread. The executor keeps no idle
 * core thread and queues at most 32 jobs. Rejected jobs, like any other failure to submit, only
 * increment errorCount. Errors are dropped until appContext has been set.
 */
package app.update;

import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ErrorReporter {
    public static final AtomicLong errorCount =
            new AtomicLong();
    public static final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(0, 1, 5L, TimeUnit.SECONDS,
            new ArrayBlockingQueue(32), new StartupThreadFactory(),
            new CountingRejectHandler());
    public static volatile Context appContext;
    public static boolean initialized;

    public static void logError(String stage, Throwable error) {
        Context localContext = appContext;
        if (localContext != null) {
            try {
                long currentTimeMillis =
                        System.currentTimeMillis();
                long elapsedRealtime =
                        SystemClock.elapsedRealtime();
                executor.execute(new StartupEvidenceLogger(
                        currentTimeMillis, elapsedRealtime, stage, error, localContext
                ));
            } catch (Throwable th) {
                errorCount.incrementAndGet();
            }
        }
    }
}
