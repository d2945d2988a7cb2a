/*
 * Holds restart settings for an HTTP server and SSDP publisher and normalizes them once: a delay
 * below 0 becomes 0, attempts of 0 becomes 4, and empty names fall back to defaults.
 */
package cast.extension;

import app.task2.PositionTracker;

public final class PublisherRestartPolicy {
  public final long id;
  public final DlnaHttpServer httpServer;
  public final SsdpPublisher ssdpPublisher;
  public final PositionTracker positionTracker;
  public final long delay;
  public final int attempts;
  public final String reason;
  public final String restartedEvent;
  public final String failedEvent;
  public final String readyEvent;
  public final String readyFailedEvent;

  public PublisherRestartPolicy(long id, DlnaHttpServer httpServer, SsdpPublisher ssdpPublisher, PositionTracker positionTracker, long delay, int attempts, String reason, String restartedEvent, String failedEvent, String readyEvent, String readyFailedEvent) {
    this.id = id;
    this.httpServer = httpServer;
    this.ssdpPublisher = ssdpPublisher;
    this.positionTracker = positionTracker;
    this.delay = Math.max(0L, delay);
    // Only 0 is replaced; a negative count is kept as given.
    this.attempts = attempts == 0 ? 4 : attempts;
    // reason may be null, but the four event names must be non-null since length() is called on
    // them.
    this.reason = (reason == null || reason.length() == 0) ? "publisher-restart" : reason;
    this.restartedEvent = restartedEvent.length() == 0 ? "publisher-restarted" : restartedEvent;
    this.failedEvent = failedEvent.length() == 0 ? "publisher-restart-failed" : failedEvent;
    this.readyEvent = readyEvent.length() == 0 ? "publisher-restart-ready" : readyEvent;
    // Same default as failedEvent, so both failure kinds share one event name when left blank.
    this.readyFailedEvent = readyFailedEvent.length() == 0 ? "publisher-restart-failed" : readyFailedEvent;
  }
}
