/*
 * Pairs two image groups and a timestamp with a one-shot outcome: whichever of setResult or
 * setError runs first stores its value and releases the latch, later calls are ignored, and
 * waiters read the volatile fields after await returns.
 */
package cast.extension;

import app.castplayer.StandaloneClock;
import java.util.concurrent.CountDownLatch;

/** An in-flight request and its rendezvous point. */
public final class PendingResult {
  public final long timestamp;
  public final ImageGroup primary;
  public final ImageGroup secondary;
  public final CountDownLatch latch = new CountDownLatch(1);
  public volatile StandaloneClock result;
  /**
   * Empty means no error has been recorded yet.
   */
  public volatile String error = "";

  public PendingResult(long timestamp, ImageGroup primary, ImageGroup secondary) {
    this.timestamp = timestamp;
    this.primary = primary;
    this.secondary = secondary;
  }

  public synchronized void setResult(StandaloneClock result) {
    if (this.result != null || !error.isEmpty()) return;
    this.result = result;
    latch.countDown();
  }

  public synchronized void setError(String error) {
    if (this.result != null || !this.error.isEmpty()) return;
    this.error = error;
    latch.countDown();
  }
}
