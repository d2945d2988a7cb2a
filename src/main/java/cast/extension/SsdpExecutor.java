/*
 * Runs SSDP work on a single-thread pool whose daemon worker starts at construction, with a
 * bounded queue of 8 tasks. When the queue is full, AbortPolicy makes execute throw
 * RejectedExecutionException back to the caller. The volatile counters and timestamps can be read
 * from other threads without locking.
 */
package cast.extension;

import app.cast.DaemonThreadFactory;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class SsdpExecutor {

	public final Object lock = new Object();

	public final AtomicReference currentTask = new AtomicReference();

	public final int maxQueueSize = 8;

	public volatile int queuedTasks = 0;

	/** Submits the pool refused. */
	public volatile long rejectedCount;

	/** Queued tasks dropped, oldest first, to make room. */
	public volatile long droppedCount;

	public volatile long lastStartMs = 0L;

	public volatile long lastEndMs = 0L;

	public final ThreadPoolExecutor executor;

	public SsdpExecutor() {
		DaemonThreadFactory threadFactory = new DaemonThreadFactory(5, this);
		BlockingQueue workQueue = new ArrayBlockingQueue(maxQueueSize);
		RejectedExecutionHandler rejectedExecutionHandler =
			new ThreadPoolExecutor.AbortPolicy();
		// A core and maximum size of 1 gives exactly one worker, so one task can run with 8 more
		// queued; a tenth submit while those are pending is rejected.
		executor = new ThreadPoolExecutor(
			1,
			1,
			0L,
			TimeUnit.MILLISECONDS,
			workQueue,
			threadFactory,
			rejectedExecutionHandler
		);
		// Starts the worker now, so the first task does not wait for a thread to be created.
		executor.prestartCoreThread();
	}
}
