package exec;

import app.cache.net.SessionHandle;
import app.capability.TrackRenderer;
import com.pelvilia.receiver.player.rtspnative.NativeRtspPlayer;

/**
 * Multiplexed player action.
 *
 * <ul>
 *   <li>{@code 0} — takes the next entry from the player's delivery queue, hands its sample to
 *       the matching renderer's session, then flushes the delivery queue if required
 *   <li>any other value — calls {@link NativeRtspPlayer#releaseDrainGate()}
 * </ul>
 */

public final class ActionTask implements Runnable {

  public final NativeRtspPlayer player;
  public final int action;

  public ActionTask(NativeRtspPlayer player, int action) {
    this.action = action;
    this.player = player;
  }

  @Override
  public final void run() {
    switch (action) {
      case 0: {
        NativeRtspPlayer player = this.player;
        SampleQueue queue = player.deliveryQueue;
        TimedSample entry;
        TrackRenderer delivery = null;
        // Polls under the queue's monitor: the window first, then the single pending slot. The
        // slot is cleared so that entry is delivered only once.
        synchronized (queue) {
          entry = queue.window.pollFirst();
          if (entry == null && queue.pending != null) {
            entry = queue.pending;
            queue.pending = null;
          }
        }
        // The finally block runs on every path, including the early break and a throwing delivery,
        // so a requested flush is never skipped.
        try {
          if (entry != null) {
            // The renderer is chosen by the entry's timestamp. If none matches, the entry is
            // dropped.
            delivery = NativeRtspPlayer.rendererFor(player, entry.timeUs);
          }
          if (entry == null || delivery == null) {
            break;
          }
          DeliverySample sample = entry.sample;
          long dts = sample.timeUs;
          ((SessionHandle) delivery).session.hasActiveSession(((SessionHandle) delivery).sessionId, dts, sample);
        } finally {
          if (player.deliveryQueue.consumePending()) {
            player.flushDeliveryQueue();
          }
        }
        break;
      }
      // Action 1 behaves the same as any other nonzero value.
      case 1: {
        this.player.releaseDrainGate();
        break;
      }
      default: {
        this.player.releaseDrainGate();
        break;
      }
    }
  }
}
