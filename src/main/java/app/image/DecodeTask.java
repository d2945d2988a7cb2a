/*
 * Runs on another thread to call the loader's releaseCurrent with the load parameters, key and
 * timeout, and stores the boolean result in slot 0 of the shared array. The latch is counted down
 * in finally, so the waiter is released even if the call throws; in that case slot 0 keeps its
 * earlier value.
 */
package app.image;

import java.util.concurrent.CountDownLatch;

public final class DecodeTask implements Runnable {
    public final BitmapLoader owner;
    public final boolean[] results;
    public final ImageLoadParams info;
    public final String key;
    public final long timeoutMs;
    public final CountDownLatch doneLatch;

    public DecodeTask(BitmapLoader owner, boolean[] results, ImageLoadParams info, String key,
               long timeoutMs, CountDownLatch doneLatch) {
        this.owner = owner;
        this.results = results;
        this.info = info;
        this.key = key;
        this.timeoutMs = timeoutMs;
        this.doneLatch = doneLatch;
    }

    public final void run() {
        CountDownLatch latch = this.doneLatch;

        try {
            this.results[0] = this.owner.releaseCurrent(this.info, this.key, this.timeoutMs);
        } finally {
            latch.countDown();
        }

    }
}
