/*
 * Keeps one value in an AtomicReference of VersionedValue and refreshes it through a background
 * pool. publish swaps in a new value with a millisecond timestamp, invalidate only raises the
 * version, and both reset the throttle so the next requestRefresh may start at once.
 * requestRefresh claims that throttle and the refreshing flag with compare-and-set before handing
 * this cache and the state it saw to a pooled task.
 */
package cast.extension;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class AsyncValueCache {
   /**
    * Shared by all instances: 4 threads and a queue of 8, so once 12 tasks are running or waiting,
    * AbortPolicy rejects the next one.
    */
   public static final java.util.concurrent.ThreadPoolExecutor executor;
   public final AtomicBoolean refreshing = new AtomicBoolean();
   /**
    * Holds milliseconds despite its name; Long.MIN_VALUE turns off throttling for the next
    * request.
    */
   public final AtomicLong lastRefreshNanos = new AtomicLong(Long.MIN_VALUE);
   public final AtomicLong versionCounter = new AtomicLong();
   public final AtomicLong skippedRefreshes = new AtomicLong();
   public final String cacheKey;
   public final java.util.concurrent.atomic.AtomicReference state;
   public final ValueSupplier supplier;
   public volatile boolean enabled = true;

   static {
      executor = new ThreadPoolExecutor(4, 4, 1L, TimeUnit.SECONDS, new ArrayBlockingQueue(8), new CastThreadFactory(3), new ThreadPoolExecutor.AbortPolicy());
      executor.allowCoreThreadTimeOut(true);
   }

   public AsyncValueCache(String cacheKey, Object initialValue, ValueSupplier supplier) {
      this.cacheKey = cacheKey;
      this.state = new java.util.concurrent.atomic.AtomicReference(new VersionedValue(0L, 0L, initialValue));
      this.supplier = supplier;
   }

   public final void invalidate() {
      while(true) {
         VersionedValue current = (VersionedValue)this.state.get();
         VersionedValue next = new VersionedValue(current.version + 1L, current.timestampNanos, current.value);
         do {
            if (this.state.compareAndSet(current, next)) {
               this.lastRefreshNanos.set(Long.MIN_VALUE);
               return;
            }
         } while (this.state.get() == current);
      }
   }

   public final void publish(Object value) {
      while(true) {
         VersionedValue current = (VersionedValue)this.state.get();
         long now = System.nanoTime() / 1000000L;
         VersionedValue next = new VersionedValue(current.version + 1L, now, value);
         do {
            if (this.state.compareAndSet(current, next)) {
               this.lastRefreshNanos.set(Long.MIN_VALUE);
               return;
            }
         } while (this.state.get() == current);
      }
   }

   // Starts at most one background refresh per second; skipped requests are counted.
   public final void requestRefresh() {
      if (!this.enabled) {
         this.skippedRefreshes.incrementAndGet();
      } else {
         long now = System.nanoTime();
         now = now / 1000000L;
         long last = this.lastRefreshNanos.get();
         // Example: last 5000 and now 5400 give 400 ms, so the call is skipped; at 6000 it
         // proceeds, as does any reading below last.
         if (last != Long.MIN_VALUE && now >= last && now - last < TimeUnit.SECONDS.toMillis(1L)) {
            this.skippedRefreshes.incrementAndGet();
         } else if (!this.lastRefreshNanos.compareAndSet(last, now) || !this.refreshing.compareAndSet(false, true)) {
            this.skippedRefreshes.incrementAndGet();
         } else {
            VersionedValue current = (VersionedValue)this.state.get();

            try {
               executor.execute(new DlnaTask(this, current, 7));
            } catch (RejectedExecutionException e) {
               // Frees the flag for a later request; the timestamp stays, so that request still
               // waits out the second.
               this.refreshing.set(false);
               this.skippedRefreshes.incrementAndGet();
            }
         }
      }
   }
}
