/*
 * Makes sure the compressed bytes of one queue item are in the disk cache without decoding them. A
 * fresh cached file ends the task at once. Otherwise the loader's disk source is opened and closed
 * only so that the cache gets filled, and the disk cache is read again to report what was written.
 * createQueue schedules these tasks only when diskCache is non-null and the item is cacheable.
 */
package app.image;

import android.net.Uri;

import app.capability.MediaSource2;
import app.playback.ImageDiskCache;
import cast.extension.CastHandler;

import java.io.File;

public final class DiskPrefetchTask implements Runnable {
    public final ImageQueueManager cache;
    public final int generation;
    public final int sequence;
    public final MediaSource2 item;
    public final int index;

    public DiskPrefetchTask(
            ImageQueueManager cache,
            int generation,
            int sequence,
            MediaSource2 item,
            int index) {
        this.cache = cache;
        this.generation = generation;
        this.sequence = sequence;
        this.item = item;
        this.index = index;
    }

    @Override
    public void run() {
        if (!ImageQueueManager.isCurrent(cache, generation, sequence)) {
            return;
        }
        long startedAt = System.currentTimeMillis();
        // The start time is read once so the freshness check and the later timing refer to the
        // same moment.
        File existing = cache.diskCache.findFresh(startedAt, item);
        if (existing != null) {
            cache.log("disk-hit", "index=" + index + " uri=" + item.uri);
            return;
        }
        try {
            cache.log("task-start", "index=" + index + " kind=compressed-cache uri=" + item.uri);
            BitmapLoader viewer = cache.viewer;
            CastHandler handler = new CastHandler(6, this);
            ImageDiskCache loaderCache = viewer.diskCache;
            if (loaderCache != null && loaderCache.isCacheable(item)) {
                // The returned source is closed straight away because only the side effect of
                // writing the cache is wanted.
                viewer.resolveDiskSource(Uri.parse(item.uri), "image-prefetch", System.nanoTime(), item, handler).close();
            }
            // A null here means nothing fresh reached the disk, which is logged as bytes=0 and
            // diskWrite=false.
            File cached = cache.diskCache.findFresh(System.currentTimeMillis(), item);
            cache.log(
                    "fetch-complete",
                    "index="
                            + index
                            + " bytes="
                            + (cached == null ? 0L : cached.length())
                            + " diskWrite="
                            + (cached != null));
        } catch (Throwable ex) {
            // Failures are only logged by exception class name, so one bad item does not disturb
            // the executor's other tasks.
            cache.log("task-failed", "index=" + index + " kind=compressed-cache error=" + ex.getClass().getSimpleName());
        }
    }
}
