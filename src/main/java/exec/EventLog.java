/*
 * Keeps the latest qualifying event per category index (0 to 6), with a running count. An event
 * qualifies only when its gap q - p exceeds r, with a negative r treated as 0, by at least 50.
 */
package exec;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class EventLog {
  public static final String[] EVENT_NAMES =
      {"feedback", "pollOverrun", "video", "audio", "other", "diagnostic", "feedbackEvent"};
  public final AtomicReferenceArray<EventRecord> lastEvents =
      new AtomicReferenceArray<>(EVENT_NAMES.length);

  public void recordEvent(int category, long p, long q, long r) {
    long gap = q - p;
    long threshold = Math.max(0, r);
    if (gap - threshold < 50) {
      return;
    }
    EventRecord previous = lastEvents.get(category);
    lastEvents.set(category, new EventRecord(gap, -1, q, previous == null ? 1 : previous.count + 1));
  }
}
