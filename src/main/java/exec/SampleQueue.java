/*
 * Buffers delivery samples for the current epoch in a window of at most four entries. It also
 * tracks one attached pending sample and a generation counter, and computes a delivery budget that
 * shrinks after each attach. resetEpoch starts an epoch, and enqueue and attach ignore samples
 * tagged with any other epoch. attach also requires the generation current since the last enqueue.
 * flush drops the buffered samples and returns the epoch to its initial sentinel.
 */
package exec;


import java.util.ArrayDeque;

public final class SampleQueue {
  private static final int KEEP_ONLY_SYNC_SAMPLES = 4;
  private static final int PIPELINE_DEPTH = 50;
  private static final long DECAY_MULTIPLIER_US = 100L;
  private static final long MIN_DELIVER_UI = 1L;

  public long epoch = Long.MIN_VALUE;
  public long rawCount;
  public long maxDeliverUs;
  public long generation;
  public long deadlineUs;
  public TimedSample pending;
  public boolean awaitingFlush;
  public final ArrayDeque<TimedSample> window = new ArrayDeque<>();

  public synchronized void resetEpoch(long epoch) {
    this.epoch = epoch;
    rawCount = 0;
    maxDeliverUs = 0;
    deadlineUs = 0;
    generation = 0;
    pending = null;
    window.clear();
  }

  public synchronized boolean consumePending() {
    awaitingFlush = false;
    return pending != null || !window.isEmpty();
  }

  public synchronized void flush() {
    epoch = Long.MIN_VALUE;
    pending = null;
    window.clear();
  }

  public synchronized int computeBudget(long frameEpochUs, long nowUs) {
    // With these constants this is max(1, 50) = 50.
    int fullBudget = Math.max((int) MIN_DELIVER_UI, PIPELINE_DEPTH);
    // Full budget when the epoch differs, when rawCount equals maxDeliverUs (both 0 after
    // resetEpoch), or before any attach has set a deadline.
    if (frameEpochUs != epoch || rawCount == maxDeliverUs || deadlineUs <= 0) {
      return fullBudget;
    }
    // Example: attached at 1000 and now 1030 gives remaining 70, returned as 50. At 1100 or later
    // the budget falls to 1.
    long remaining = DECAY_MULTIPLIER_US - (nowUs - deadlineUs);
    if (remaining <= 0) {
      return (int) MIN_DELIVER_UI;
    }
    long clamped = Math.min(fullBudget, remaining);
    return (int) Math.max(MIN_DELIVER_UI, clamped);
  }

  public synchronized void clearAwaiting() {
    awaitingFlush = false;
  }

  public synchronized void enqueue(long frameEpochUs, DeliverySample sample) {
    if (frameEpochUs != epoch) {
      return;
    }
    generation++;
    pending = null;
    if (window.size() == KEEP_ONLY_SYNC_SAMPLES) {
      // When full, keep a leading preferred sample, the latest other sample and a new preferred one.
      TimedSample newSample = new TimedSample(frameEpochUs, sample);
      TimedSample firstKey = null;
      TimedSample lastSample = null;
      // firstKey is set only when a preferred sample leads the window before any non-preferred
      // one. lastSample ends as the newest non-preferred sample.
      for (TimedSample queued : window) {
        boolean preferred = queued.sample.keyFrame || queued.sample.configFrame;
        if (preferred) {
          if (firstKey == null && lastSample == null) {
            firstKey = queued;
          }
        } else {
          lastSample = queued;
        }
      }
      TimedSample newKey = null;
      // A preferred new sample goes last with the newest non-preferred sample kept before it, and
      // otherwise the new sample itself is kept. Example: window K,P,P,P plus a new key K' becomes
      // K, the third P, K'.
      if (newSample.sample.keyFrame || newSample.sample.configFrame) {
        if (firstKey == null && lastSample == null) {
          firstKey = newSample;
        }
        newKey = newSample;
        newSample = lastSample;
      }
      window.clear();
      if (firstKey != null) {
        window.addLast(firstKey);
      }
      if (newSample != null && newSample != firstKey) {
        window.addLast(newSample);
      }
      if (newKey != null && newKey != firstKey && newKey != newSample) {
        window.addLast(newKey);
      }
    } else {
      window.addLast(new TimedSample(frameEpochUs, sample));
    }
  }

  public synchronized void attach(
      long frameEpochUs,
      long deliverUs,
      long assignedGeneration,
      DeliverySample sample,
      long nowUs) {
    // Rejects other epochs, negative delivery times and any generation read before a later
    // enqueue.
    if (frameEpochUs != epoch || deliverUs < 0 || assignedGeneration != generation) {
      return;
    }
    // Replaces any earlier pending sample, raises maxDeliverUs and restarts the budget decay from
    // nowUs.
    pending = new TimedSample(frameEpochUs, sample);
    maxDeliverUs = Math.max(maxDeliverUs, deliverUs);
    deadlineUs = nowUs;
  }

  public synchronized long getGeneration() {
    return generation;
  }
}
