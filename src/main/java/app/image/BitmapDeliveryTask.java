/*
 * Runs on another thread to hand a decoded bitmap to its loader's applyBitmap for one index and
 * request. Any error thrown there is stored rather than propagated, and the latch is counted down
 * either way.
 */
package app.image;

import android.graphics.Bitmap;

import java.util.concurrent.CountDownLatch;

public final class BitmapDeliveryTask implements Runnable {
    public final BitmapLoader owner;
    public final int index;
    public final Bitmap bitmap;
    public final Coordinator request;
    public final Throwable[] errors;
    public final CountDownLatch doneLatch;

    public BitmapDeliveryTask(BitmapLoader owner, int index, Bitmap bitmap, Coordinator request,
                       Throwable[] errors, CountDownLatch doneLatch) {
        this.owner = owner;
        this.index = index;
        this.bitmap = bitmap;
        this.request = request;
        this.errors = errors;
        this.doneLatch = doneLatch;
    }

    public final void run() {
        CountDownLatch latch = this.doneLatch;

        try {
            this.owner.applyBitmap(this.index, this.bitmap, this.request);
        } catch (Throwable error) {
            // Only slot 0 is written, so when several tasks share one array a later error replaces
            // an earlier one.
            this.errors[0] = error;
        } finally {
            // The count-down sits in finally so a thread waiting on the latch is released even
            // when applyBitmap throws.
            latch.countDown();
        }

    }
}
