/*
 * Pairs a delivery sample with the frame epoch SampleQueue tagged it with.
 */
package exec;


public final class TimedSample {
  public final long timeUs;
  public final DeliverySample sample;

  public TimedSample(long timeUs, DeliverySample sample) {
    this.timeUs = timeUs;
    this.sample = sample;
  }
}
