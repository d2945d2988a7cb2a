/*
 * Captures every argument a session open needs when the task is built, so the work can run later
 * on another thread and replay createSession with exactly those values.
 */
package exec;

import app.capability.BufferPolicy;
import app.capability.LiveTransportPlan;
import app.capability.MediaSource2;
import com.pelvilia.receiver.player.rtspnative.NativeRtspPlayer;

/**
 * Runs {@link NativeRtspPlayer#createSession} between {@code beginDrain()} and
 * {@code releaseDrainGate()}; the gate is released even if session creation throws.
 */

public final class OpenSessionTask implements Runnable {

  public final NativeRtspPlayer player;
  public final MediaSource2 source;
  public final long positionUs;
  public final BufferPolicy options;
  public final int flags;
  public final boolean restart;
  public final LiveTransportPlan listener;

  public OpenSessionTask(
      NativeRtspPlayer player,
      MediaSource2 source,
      long positionUs,
      BufferPolicy options,
      int index,
      boolean playWhenReady,
      LiveTransportPlan listener) {
    this.player = player;
    this.source = source;
    this.positionUs = positionUs;
    this.options = options;
    // flags holds the constructor's index argument and restart its playWhenReady argument; both go
    // to createSession in those positions.
    this.flags = index;
    this.restart = playWhenReady;
    this.listener = listener;
  }

  @Override
  public final void run() {
    // The final fields are copied to locals first; createSession receives the values fixed at
    // construction.
    MediaSource2 source = this.source;
    long positionUs = this.positionUs;
    BufferPolicy options = this.options;
    int flags = this.flags;
    boolean restart = this.restart;
    LiveTransportPlan listener = this.listener;
    NativeRtspPlayer player = this.player;
    // beginDrain is outside the try, so if it throws, releaseDrainGate is not called.
    player.beginDrain();
    try {
      player.createSession(source, positionUs, options, flags, restart, listener);
    } finally {
      player.releaseDrainGate();
    }
  }
}
