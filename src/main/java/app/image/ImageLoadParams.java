package app.image;

import app.task2.PositionTracker;

public final class ImageLoadParams
{
   public final  Coordinator retryPolicy;
    /** How the shown bitmap is released before decoding: 1..5 (5 RELEASE_CURRENT). */
    public final int retention;
     public final long contentLength;
    public final long rangeStart;
     public final long rangeEnd;
     public final long prefetchBytes;
      public final long maxBytes;
 public final long remainingBytes;
    public final long downloadedBytes;
   public final int priority;
    /**
     * A null policy becomes Coordinator(1, false, false), a retention of 0 becomes 5, and null
     * stats give zero byte counts. Negative ranges and limits are clamped to 0.
     */
    public ImageLoadParams(Coordinator retryPolicy,int retention,PositionTracker stats, long rangeStart, long rangeEnd, long prefetchBytes, long maxBytes
    ,int priority)
    {
        this.priority=priority;
        this.retryPolicy = retryPolicy == null ? new Coordinator(1, false, false) : retryPolicy;
        this.retention = retention == 0 ? 5 : retention;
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
        // Retention 1 when nothing is shown; with a shown bitmap 2 (FULL) on fastPath and 5
        // (RELEASE_CURRENT) otherwise. retryPolicy must be non-null, because fastPath is read
        // before the constructor's null check.
        int retention = multithreadThreadCount ?(retryPolicy.fastPath ? 2 : 5) :1;
        return new ImageLoadParams(retryPolicy, retention, null,0, 0, 0, 0,2);
    }
}
