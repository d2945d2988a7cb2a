/*
 * Holds the shared state for rate-limited load logging: the PlayerHolder that receives lines, a
 * one-thread executor, a dropped counter and the current one-second window used by LoadLogTask.
 * describeLoad builds one key=value line from load info, mapping and error objects by reading
 * their public fields reflectively, so those objects can be of any class.
 */
package com.pelvilia.receiver.player.exolegacy;

import java.io.Serializable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import player.legacy.LegacyPlayerUtils;
import app.system.NamedThreadFactory;

public final class RateLimitedLogger {
    private static final int MAX_PENDING = 16;
    /**
     * Lines allowed per one-second window; LoadLogTask counts the rest as dropped.
     */
    static final int MAX_PER_SECOND = 12;

    public final boolean enabled;

    public final Object logger;
    public final Object executor;
    /**
     * Holds an AtomicLong when built by the PlayerHolder constructor; the rejection handler and
     * LoadLogTask both cast it to that type.
     */
    public final Serializable droppedCount;
    public long windowStartNanos;
    public int windowCount;

    public RateLimitedLogger(PlayerHolder logger) {
        this.enabled = true;
        this.droppedCount = new AtomicLong();
        this.logger = logger;
        // Core size 0 and maximum 1 with a 16-slot queue: there is at most one worker, which ends
        // after 10 idle seconds, and once 16 tasks wait, further submissions are rejected and
        // counted by DroppedTaskHandler.
        this.executor = new ThreadPoolExecutor(0,
                1,
                10L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(MAX_PENDING),
                new NamedThreadFactory(2),
                new DroppedTaskHandler(this));
    }

    public static String describeLoad(String kind,
                                      Object loadInfo,
                                      Object mapping,
                                      Throwable error,
                                      boolean cancelled) {
        Object uri = null;
        if (loadInfo != null) {
            try {
                // A class without a public uri field leaves uri null, which prints as unknown.
                uri = loadInfo.getClass().getField("uri").get(loadInfo);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        // Only the hex hashCode of the uri's text is logged, not the uri itself.
        String uriHash = uri == null ? "unknown" : Integer.toHexString(uri.toString().hashCode());
        int status = 0;
        // first non-zero response code along the error and up to four of its causes
        int depth = 0;
        // status stays 0 when none of those five throwables yields a non-zero code; a deeper cause
        // is never examined.
        for (Throwable t = error; t != null && status == 0 && depth < 5; t = t.getCause(), depth++) {
            status = LegacyPlayerUtils.readIntField(0, t, "responseCode");
        }
        return "exo.hls-load kind=" + kind +
                " task=" + LegacyPlayerUtils.readLongField(-1L, loadInfo, "loadTaskId") +
                " type=" + LegacyPlayerUtils.readIntField(-1, mapping, "dataType") +
                " track=" + LegacyPlayerUtils.readIntField(-1, mapping, "trackType") +
                " uriHash=" + uriHash +
                " atMs=" + LegacyPlayerUtils.readLongField(-1L, loadInfo, "elapsedRealtimeMs") +
                " durationMs=" + LegacyPlayerUtils.readLongField(-1L, loadInfo, "loadDurationMs") +
                " bytes=" + LegacyPlayerUtils.readLongField(-1L, loadInfo, "bytesLoaded") +
                " status=" + status +
                " canceled=" + cancelled +
                " error=" + (error == null ? "none" : error.getClass().getSimpleName());
    }

    public RateLimitedLogger(String logger, boolean enabled, String droppedCount, long windowStartNanos, String executor) {
        this.logger = logger;
        this.enabled = enabled;
        this.droppedCount = droppedCount;
        this.windowStartNanos = Math.max(0L, windowStartNanos);
        this.windowCount = Math.max(0, 600);
        this.executor = executor == null ? "" : executor.trim();
    }
}
