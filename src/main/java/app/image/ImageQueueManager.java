/*
 * Keeps a small window of decoded bitmaps around the current queue position and schedules
 * background work to fill it. PrepareQueueTask installs the queue and its generation. createQueue
 * then picks a preload tier from a memory snapshot and estimated decoded sizes, trims the cache to
 * that tier's window, and hands DecodeTask2 or DiskPrefetchTask jobs to the executor. generation
 * and sequence are shared staleness stamps: reset and queue replacement change generation,
 * trimMemory bumps sequence, and tasks compare both through isCurrent. The cache, the queue and
 * both stamps are guarded by this object's monitor.
 */
package app.image;

import android.widget.ImageView;

import app.capability.MediaSource2;
import analytics.AnalyticsListener2;
import app.playback.ImageDiskCache;
import app.playback.Resolution;
import app.queue.QueueBatch;
import app.task2.PositionTracker;
import cast.extension.CastHelpers;
import receiver.support.ReceiverSupport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ImageQueueManager {
    public final BitmapLoader viewer;
    public final ImageDiskCache diskCache;
    public final ImageLogger listener;
    public final TaskExecutor2 executor = new TaskExecutor2();
    /**
     * Access-ordered (third argument true), so iteration runs from the least to the most recently
     * read or written entry.
     */
    public final LinkedHashMap<String, BitmapHolder> decodedCache = new LinkedHashMap<>(4, 0.75f, true);
    public ArrayList queue = new ArrayList();
    public int generation;
    public int sequence;
    /**
     * Rewritten under the monitor after each change to decodedCache, and volatile so that it can
     * be read without the lock.
     */
    public volatile int cachedCount;
    /**
     * Holds the preload tier chosen by the last createQueue, from 1 to 4; trimMemory sets it back
     * to 3.
     */
    public volatile int tier = 3;

    public ImageQueueManager(ImageView view, ImageDiskCache diskCache, ImageLogger listener) {
        new AnalyticsListener2(25);
        viewer = new BitmapLoader(view, listener);
        this.diskCache = diskCache;
        this.listener = listener;
        // The loader gets the same disk cache, which DiskPrefetchTask reaches through
        // viewer.diskCache.
        viewer.diskCache = diskCache;
    }

    public synchronized void reset() {
        // Bumping generation first makes every scheduled or running task stale before pending
        // tasks are dropped and the cache is emptied.
        generation += 1;
        executor.clear2();
        evictAll();
        queue.clear();
    }

    public void createQueue(int currentIndex, Resolution decodeParams, int generation, String source) {
        QueueBatch batch;
        int localGeneration;
        synchronized (this) {
            // A request that carries a generation other than the installed one is ignored, and so
            // is an empty queue.
            if (generation != this.generation || queue.isEmpty()) {
                return;
            }
            List items = queue;
            if (items != null && !items.isEmpty()) {
                // Clamped so that an out-of-range index still names a real item: with 5 items,
                // index 9 becomes 4 and index -2 becomes 0. Neighbours at either end are null.
                int safeIndex = Math.max(0, Math.min(items.size() - 1, currentIndex));
                int nextIndex = safeIndex + 1;
                batch = new QueueBatch(
                        safeIndex,
                        safeIndex > 0 ? (MediaSource2) items.get(safeIndex - 1) : null,
                        (MediaSource2) items.get(safeIndex),
                        nextIndex < items.size() ? (MediaSource2) items.get(nextIndex) : null);
            } else {
                batch = null;
            }
            // The sequence is captured in the same critical section as the generation check, so
            // every task gets a consistent pair.
            localGeneration = sequence;
        }
        if (batch == null) {
            return;
        }
        MediaSource2 previous = (MediaSource2) batch.previous;
        MediaSource2 current = (MediaSource2) batch.current;
        MediaSource2 next = (MediaSource2) batch.next;
        // Sizing and tier choice run outside the lock because they read only locals and the memory
        // snapshot.
        PositionTracker budget = PositionTracker.memorySnapshot();
        long currentBytes = AnalyticsListener2.estimateBytes(current, decodeParams);
        long previousBytes = AnalyticsListener2.estimateBytes(previous, decodeParams);
        long nextBytes = AnalyticsListener2.estimateBytes(next, decodeParams);
        long available = budget.maximum;
        long capacity = budget.minimum;
        // One fifth of capacity, held between 8 MiB and 32 MiB: a capacity of 100 MiB gives 20
        // MiB, 256 MiB gives 32 MiB, and 20 MiB gives 8 MiB.
        long reserve = Math.max(8388608L, Math.min(33554432L, Math.max(0L, capacity) / 5L));
        boolean currentOrNextPending = AnalyticsListener2.isPending(previous)
                || AnalyticsListener2.isPending(current)
                || AnalyticsListener2.isPending(next);
        // Choose the preload tier from the memory budget and the estimated decoded sizes.
        int tierValue;
        // Below 96 MiB of capacity the neighbour estimates are not consulted, and only tier 3 or
        // tier 4 can result.
        if (capacity > 0L && capacity < 100663296L) {
            tierValue = available >= ReceiverSupport.clampLargeBufferSize(capacity) ? 3 : 4;
        } else {
            long minimumAdjacentPair = ReceiverSupport.sumNonNegative(
                    previousBytes,
                    nextBytes,
                    ReceiverSupport.clampSmallBufferSize(
                            Math.max(previousBytes, nextBytes)));
            long recommendedWindow = ReceiverSupport.sumNonNegative(
                    previousBytes,
                    currentBytes,
                    nextBytes);
            // Tier 1 needs no pending item among the three, plus both helper checks passing: one
            // for the previous-and-next pair with the reserve, one for the three-item window.
            if (!currentOrNextPending
                    && ReceiverSupport.isBufferSufficient(available, minimumAdjacentPair, reserve)
                    && ReceiverSupport.isWithinSeekThreshold(
                            recommendedWindow,
                            capacity)) {
                tierValue = 1;
            } else {
                // Tier 2 repeats the two checks for the next item alone and for the
                // current-plus-next pair.
                long minimumSingle = ReceiverSupport.sumNonNegative(
                        nextBytes,
                        ReceiverSupport.clampSmallBufferSize(nextBytes));
                long currentAndNext = ReceiverSupport.sumNonNegative(currentBytes, nextBytes);
                if (ReceiverSupport.isBufferSufficient(available, minimumSingle, reserve)
                        && ReceiverSupport.isWithinSeekThreshold(
                                currentAndNext,
                                capacity)) {
                    tierValue = 2;
                } else if (available >= ReceiverSupport.clampLargeBufferSize(capacity)) {
                    tierValue = 3;
                } else {
                    tierValue = 4;
                }
            }
        }
        synchronized (this) {
            tier = tierValue;
            // Bitmaps outside the tier's mapped radius around the current index are evicted before
            // new work is queued.
            trimToWindow(batch.currentIndex, CastHelpers.mapPriority(tierValue));
        }
        log("queue-created", "index=" + batch.currentIndex + " count=" + size3() + " tier=" + CastHelpers.preloadModeName(tierValue));
        // Decoding the next item takes precedence. The disk-only prefetch of the next item runs
        // only when that decode path is not taken and the tier is 1 to 3.
        boolean nextFirst = CastHelpers.mapPriority(tierValue) >= 1 && next != null;
        boolean storeEncodedNeighbor = tierValue == 1
                || tierValue == 2
                || tierValue == 3;
        if (nextFirst) {
            int nextIndex = batch.currentIndex + 1;
            if (!isDecoded(next)) {
                // generation here is the parameter, which matched the field at the check above.
                executor.execute(new DecodeTask2(
                        this, generation, localGeneration, next, nextIndex, decodeParams, source));
            }
        } else if (storeEncodedNeighbor && next != null) {
            int nextIndex = batch.currentIndex + 1;
            if (diskCache != null && diskCache.isCacheable(next)) {
                executor.execute(new DiskPrefetchTask(
                        this, generation, localGeneration, next, nextIndex));
            }
        }
        // The previous item is decoded only when the tier maps to a radius of at least 2.
        if (CastHelpers.mapPriority(tierValue) >= 2 && previous != null) {
            int previousIndex = batch.currentIndex - 1;
            if (!isDecoded(previous)) {
                executor.execute(new DecodeTask2(
                        this, generation, localGeneration, previous,
                        previousIndex, decodeParams, source));
            }
        }
    }

    public synchronized int size3() {
        return queue.size();
    }

    public synchronized boolean isDecoded(MediaSource2 item) {
        return decodedCache.containsKey(keyOf(item));
    }

    public synchronized boolean trimMemory() {
        // The counts are read before anything is cleared, so the log reports what was released.
        int hadDecoded = decodedCache.size();
        int queued = executor.executor.getQueue().size();
        int active = executor.executor.getActiveCount();
        // Returns false without touching any state when there is nothing to release.
        if (hadDecoded == 0 && queued == 0 && active == 0) {
            return false;
        }
        // Running tasks cannot be removed from the executor, only queued ones. Bumping sequence
        // makes the running tasks drop their results instead.
        sequence += 1;
        executor.clear2();
        evictAll();
        tier = 3;
        log("memory-trim", "decoded=" + hadDecoded + " queued=" + queued + " activeInvalidated=" + active);
        return true;
    }

    /**
     * Not synchronized itself; each caller in this code holds this object's monitor.
     */
    public void evictAll() {
        for (Map.Entry<String, BitmapHolder> entry : decodedCache.entrySet()) {
            if (entry.getValue() != null) {
                entry.getValue().recycleIfUnused();
            }
        }
        decodedCache.clear();
        cachedCount = 0;
    }

    public static boolean isCurrent(ImageQueueManager manager, int g, int s) {
        // Locking the manager reads generation and sequence as a single pair.
        synchronized (manager) {
            return g == manager.generation && s == manager.sequence;
        }
    }

    public String keyOf(MediaSource2 item) {
        // With a disk cache, keys follow that cache's scheme; otherwise they are the raw URI.
        // isDecoded, the decode tasks and trimToWindow must all use this method so their keys
        // match.
        return diskCache != null ? ImageDiskCache.buildKey(item) : item == null ? "" : item.uri;
    }

    public synchronized void trimToWindow(int currentIndex, int radius) {
        // A negative index empties the cache entirely.
        if (currentIndex < 0) {
            evictAll();
            return;
        }
        // The window is clamped to the queue. Index 5 with radius 1 in a six-item queue keeps
        // items 4 and 5. An empty queue gives last = -1, so every entry becomes stale.
        int first = Math.max(0, currentIndex - radius);
        int last = Math.min(queue.size() - 1, currentIndex + radius);
        ArrayList allowed = new ArrayList();
        for (int i = first; i <= last; i++) {
            allowed.add(keyOf((MediaSource2) queue.get(i)));
        }
        // Stale keys are collected first because removing entries while iterating keySet would
        // throw ConcurrentModificationException.
        ArrayList<String> stale = new ArrayList<>();
        for (Object keyObject : decodedCache.keySet()) {
            String key = (String) keyObject;
            if (!allowed.contains(key)) {
                stale.add(key);
            }
        }
        for (String key : stale) {
            BitmapHolder removed = decodedCache.remove(key);
            cachedCount = decodedCache.size();
            if (removed != null) {
                removed.recycleIfUnused();
            }
            log("evict", "key=" + key + " reason=outside-window");
        }
    }

    public void log(String status, String detail) {
        // Every event name gets the image-prefetch- prefix.
        listener.logInfo("image-prefetch-".concat(status), detail);
    }
}
