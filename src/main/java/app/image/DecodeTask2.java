/*
 * Decodes one queue item into a bitmap off the caller's thread and stores it in the owning
 * manager's decoded cache under keyOf. Each task carries the generation and sequence that were
 * current when it was scheduled. isCurrent is checked before decoding and again under the
 * manager's lock before storing. A reset, queue replacement or memory trim in between therefore
 * makes the result get recycled instead of cached.
 */
package app.image;

import android.net.Uri;

import app.capability.MediaSource2;
import app.playback.Resolution;
import cast.extension.CastHandler;

public final class DecodeTask2 implements Runnable {
    public final ImageQueueManager cache;
    public final int generation;
    public final int sequence;
    public final MediaSource2 item;
    public final int index;
    public final Resolution decodeParams;
    public final String source;

    public DecodeTask2(
            ImageQueueManager cache,
            int generation,
            int sequence,
            MediaSource2 item,
            int index,
            Resolution decodeParams,
            String source) {
        this.cache = cache;
        this.generation = generation;
        this.sequence = sequence;
        this.item = item;
        this.index = index;
        this.decodeParams = decodeParams;
        this.source = source;
    }

    @Override
    public void run() {
        // Skipping here avoids a decode whose result would be thrown away, and a second decode of
        // an item that another task already stored.
        if (!ImageQueueManager.isCurrent(cache, generation, sequence) || cache.isDecoded(item)) {
            return;
        }

        BitmapHolder bitmapHolder = null;
        try {
            cache.log("task-start", "index=" + index + " kind=decoded-cache uri=" + item.uri);
            if (item == null) {
                throw new IllegalArgumentException("IMAGE_DECODE_FAILED");
            }
            // The decode runs outside the manager's lock so that other threads can query and trim
            // the cache while it works.
            bitmapHolder = cache.viewer.decodeUri(
                    Uri.parse(item.uri),
                    item.mimeType,
                    decodeParams,
                    Coordinator.getInstance(),
                    source,
                    System.nanoTime(),
                    new CastHandler(5, this),
                    item);
            // The recheck and the put share one critical section, so trimToWindow or evictAll
            // cannot run between them and leave a stale bitmap cached.
            synchronized (cache) {
                if (!ImageQueueManager.isCurrent(cache, generation, sequence)) {
                    bitmapHolder.recycleIfUnused();
                    return;
                }
                // A key that is already present is replaced, and the displaced holder is recycled
                // so that only one holder per key stays reachable from the cache.
                BitmapHolder previous = cache.decodedCache.put(cache.keyOf(item), bitmapHolder);
                cache.cachedCount = cache.decodedCache.size();
                if (previous != null) {
                    previous.recycleIfUnused();
                }
            }
            cache.log(
                    "decode-complete",
                    "index=" + index + " bitmap=" + bitmapHolder.getWidth() + "x" + bitmapHolder.getHeight());
        } catch (Throwable ex) {
            // Any failure recycles a holder that was produced and logs only the exception's class
            // name; nothing is rethrown to the executor.
            if (bitmapHolder != null) {
                bitmapHolder.recycleIfUnused();
            }
            cache.log("task-failed", "index=" + index + " kind=decoded-cache error=" + ex.getClass().getSimpleName());
        }
    }
}
