package app.concurrent;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/** Executor settings that need API 21. */
public final class ExecutorHelper {
    private ExecutorHelper() {
    }

    /** Cancelled delayed tasks leave the queue at once instead of waiting for their delay. */
    public static void enableRemoveOnCancel(ScheduledThreadPoolExecutor executor) {
        executor.setRemoveOnCancelPolicy(true);
    }
}
