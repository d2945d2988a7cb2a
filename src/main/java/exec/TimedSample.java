package exec;

import app.capability.ResourceConfig;

/**
 * Immutable pair of a time and a sample; SampleQueue stores the frame epoch as the time.
 */
public final class TimedSample {
  public final long timeUs;
  public final ResourceConfig sample;

  public TimedSample(long timeUs, ResourceConfig sample) {
    this.timeUs = timeUs;
    this.sample = sample;
  }
}
