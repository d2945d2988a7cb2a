/*
 * Replays a stored releasePipelines call on the player with its command and flag when the task
 * runs, then frees the player's drain gate in a finally block so it is released even when that
 * call throws.
 */
package exec;

import app.runtime.control.RuntimeCommand;
import com.pelvilia.receiver.player.rtspnative.NativeRtspPlayer;

public final class DeferredCallTask implements Runnable {

  public final NativeRtspPlayer player;
  public final RuntimeCommand chunk;
  public final boolean reset;

  public DeferredCallTask(NativeRtspPlayer player, RuntimeCommand command, boolean includeOwned) {
    this.player = player;
    this.chunk = command;
    this.reset = includeOwned;
  }

  @Override
  public final void run() {
    NativeRtspPlayer player = this.player;
    try {
      RuntimeCommand queue = this.chunk;
      boolean reset = this.reset;
      player.releasePipelines(queue, reset);
    } finally {
      player.releaseDrainGate();
    }
  }
}
