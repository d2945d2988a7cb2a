package cast.extension;

import java.util.concurrent.CountDownLatch;

/**
 * One countDown releases every waiter; ready is volatile so other threads see it without locking.
 */
public final class ReadyGate {
	public volatile boolean ready;
	public final CountDownLatch latch = new CountDownLatch(1);
}
