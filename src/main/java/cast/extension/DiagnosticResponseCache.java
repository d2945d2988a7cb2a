/*
 * Answers diagnostic requests with prebuilt HTTP response strings. Calls within the per-second
 * budget ask the AsyncValueCache for a background refresh, then return its snapshot only if it was
 * built for the requested status and is recent enough, otherwise a 503 pending reply.
 */
package cast.extension;

import http.AppInfo;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class DiagnosticResponseCache {
  public static final String serviceUnavailableJson;

  static {
    AppInfo pending =
        new AppInfo(
            503,
            "Service Unavailable",
            "application/json; charset=utf-8",
            "{\"error\":\"diagnostic snapshot pending\"}");
    pending.addHeader("Retry-After", "1");
    // Built once and returned for every disabled, stale or mismatched request.
    serviceUnavailableJson = pending.build();
  }

  public final Object lock = new Object();
  public final AtomicBoolean droppedFlag = new AtomicBoolean();
  public final AtomicLong droppedCount = new AtomicLong();
  public final AsyncValueCache snapshotCache;

  public int windowCount;

  public volatile int expectedStatus;

  public long windowStartNanos;

  public volatile boolean enabled = true;

  public DiagnosticResponseCache(int i, ReceiverReport report) {
    expectedStatus = i;
    snapshotCache =
        new AsyncValueCache(
            "cast-diagnostics-state-json",
            null,
            new SessionDiagnostics(this, report));
  }

  public final String responseFor(int status, boolean dropped) {
    if (!enabled) {
      return serviceUnavailableJson;
    }
    long now = System.nanoTime();
    // at most 4 responses per one-second window
    synchronized (lock) {
      // A new window opens on the first call, after one second, or when nanoTime reads earlier
      // than the window start.
      if (windowCount == 0
          || (now - windowStartNanos) < 0
          || (now - windowStartNanos) >= 1000000000) {
        windowStartNanos = now;
        windowCount = 0;
      }
      if (windowCount >= 4) {
        // Example: the fifth call in a window gets 429 with the running drop total in
        // X-Diagnostics-Dropped; this total is never reset here.
        long dc = droppedCount.incrementAndGet();
        AppInfo tooMany =
            new AppInfo(
                429,
                "Too Many Requests",
                "application/json; charset=utf-8",
                "{\"error\":\"diagnostic response budget exceeded\"}");
        tooMany.addHeader("Retry-After", "1");
        tooMany.addHeader("X-Diagnostics-Dropped", Long.toString(dc));
        return tooMany.build();
      }
      windowCount++;
    }
    // A status change makes the held snapshot outdated, so its version is raised before the
    // refresh request.
    if (expectedStatus != status) {
      expectedStatus = status;
      snapshotCache.invalidate();
    }
    if (dropped) {
      droppedFlag.set(true);
    }
    AsyncValueCache cache = snapshotCache;
    cache.requestRefresh();
    // Reads whatever is held now and does not wait for the refresh just requested.
    DiagnosticSnapshot snapshot =
        (DiagnosticSnapshot) ((VersionedValue) cache.state.get()).value;
    if (snapshot != null
        && snapshot.status == status
        && System.nanoTime() - snapshot.snapshotTimeMs <= 2000000000) {
      return snapshot.body;
    }
    return serviceUnavailableJson;
  }
}
