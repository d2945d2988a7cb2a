/*
 * Rejection handler for the logger's executor: a task refused because the queue is full or the
 * pool is shut down is discarded and only counted in the logger's dropped counter.
 */
package com.pelvilia.receiver.player.exolegacy;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

public final class DroppedTaskHandler implements RejectedExecutionHandler {
    public final RateLimitedLogger logger;

    public DroppedTaskHandler(RateLimitedLogger logger) {
        this.logger = logger;
    }

    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
        ((AtomicLong) logger.droppedCount).incrementAndGet();
    }
}
