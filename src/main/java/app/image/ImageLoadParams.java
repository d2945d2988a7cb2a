package app.image;

import app.task2.PositionTracker;

public final class ImageLoadParams
{
   public final  Coordinator retryPolicy;
     public final int concurrency;
     public final long contentLength;
    public final long rangeStart;
     public final long rangeEnd;
     public final long prefetchBytes;
      public final long maxBytes;
 public final long remainingBytes;
    public final long downloadedBytes;
   public final int priority;
    /**
     * A null policy becomes Coordinator(1, false, false), a concurrency of 0 becomes 5, and null
     * stats give zero byte counts. Negative ranges and limits are clamped to 0.
     */
    public ImageLoadParams(Coordinator retryPolicy,int concurrency,PositionTracker stats, long rangeStart, long rangeEnd, long prefetchBytes, long maxBytes
    ,int priority)
    {
        this.priority=priority;
        this.retryPolicy = retryPolicy == null ? new Coordinator(1, false, false) : retryPolicy;
        this.concurrency = concurrency == 0 ? 5 : concurrency;
        this.contentLength = stats == null ? 0L : stats.minimum;
        // Floored at zero. For example, minimum 1000 and maximum 400 give 600, while a maximum
        // above the minimum gives 0.
        this.remainingBytes = stats == null ? 0L : Math.max(0L, stats.minimum - stats.maximum);
        this.downloadedBytes = stats == null ? 0L : stats.maximum;
        this.rangeStart = Math.max(0L, rangeStart);
        this.rangeEnd = Math.max(0L, rangeEnd);
        this.prefetchBytes = Math.max(0L, prefetchBytes);
        this.maxBytes = Math.max(0L, maxBytes);
    }

    public static ImageLoadParams create(Coordinator retryPolicy,boolean multithreadThreadCount)
    {
        // One thread unless multithreaded, then 2 on fastPath and 5 otherwise. retryPolicy must be
        // non-null, because fastPath is read before the constructor's null check.
        int threads = multithreadThreadCount ?(retryPolicy.fastPath ? 2 : 5) :1;
        return new ImageLoadParams(retryPolicy, threads, null,0, 0, 0, 0,2);
    }
}
