package exec;

import app.cache.net.SessionHandle;
import app.capability.TrackRenderer;
import app.playback.SequenceCounter;
import app.playback.SampleData;
import com.pelvilia.receiver.player.rtspnative.NativeRtspPlayer;

/**
 * Reports the track index and sample duration to the sample's renderer, but only if a renderer
 * exists and the gate still matches the captured timestamp.
 */

public final class FrameDeliveryTask implements Runnable {

  public final NativeRtspPlayer player;
  public final SampleData track;
  public final SequenceCounter gate;
  public final long timestamp;
  public final int trackIndex;

  public FrameDeliveryTask(
      NativeRtspPlayer trackRenderer,
      SampleData sample,
      SequenceCounter gate,
      long renderTimeNs,
      int trackType) {
    this.player = trackRenderer;
    this.track = sample;
    this.gate = gate;
    this.timestamp = renderTimeNs;
    this.trackIndex = trackType;
  }

  @Override
  public final void run() {
    SampleData sample = this.track;
    // The renderer is looked up when the task runs, not when it is built, so a renderer gone since
    // posting receives nothing.
    TrackRenderer renderer = this.player.rendererForToken(sample);
    // The gate check discards deliveries whose captured timestamp no longer matches. The cast
    // means a renderer that is not a SessionHandle throws ClassCastException.
    if (renderer != null && this.gate.matches(this.timestamp)) {
      ((SessionHandle) renderer).reportCode(this.trackIndex, sample.durationUs);
    }
  }
}
