/*
 * Rejection handler for the error executor: it drops the rejected task and only increments the
 * shared error counter.
 */
package app.update;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public final class CountingRejectHandler
        implements RejectedExecutionHandler {
    @Override
    public final void rejectedExecution(Runnable r,
            ThreadPoolExecutor executor) {
        ErrorReporter.errorCount.incrementAndGet();
    }
}
