/*
 * Shows the centre prompt when playback is paused or has ended, and turns the OK key or a tap on
 * it into resume or replay. The state field drives it: 6 means paused, and 9 together with visible
 * means ended. Replay is offered only for media that is not an image, not audio-only and not from
 * a remote source. refresh() syncs the icon, hint text and container visibility with these fields,
 * so call it after changing state or visible.
 */
package app.player.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Center replay and pause feedback controller. */
public final class CenterActionController {
  public final FrameLayout container;
  public final PlayerControlBridge host;
  public final PlayPauseIcon icon;
  public final TextView hint;
  public int state = 1;
  public boolean visible;
  public boolean replayShown;

  public CenterActionController(FrameLayout container, PlayerControlBridge host) {
    this.container = container;
    this.host = host;
    // The three tagged children must exist in the container, or the casts and the listener setup
    // fail. The content view's click goes to ClickDispatcher kind 0, which acts only when replay
    // is possible.
    View content = (LinearLayout) container.findViewWithTag("center_action_content");
    icon = (PlayPauseIcon) container.findViewWithTag("center_action_icon");
    hint = (TextView) container.findViewWithTag("center_action_hint");
    content.setOnClickListener(new ClickDispatcher(0, this));
  }

  public final boolean canReplay() {
    int s = this.state;
    boolean v = this.visible;
    PlayerView pv = host.host;
    boolean noReplayImage = pv.isImage();
    boolean noAudio = pv.isAudioOnly();
    boolean noLive = pv.playbackDecision().useRemoteSource;
    // All four conditions must hold. Paused state 6 never counts here, even when visible.
    return v && s == 9 && !noReplayImage && !noAudio && !noLive;
  }

  public final boolean isIdle() {
    boolean flag = replayShown;
    if (!flag) {
      int s = this.state;
      PlayerView pv = host.host;
      boolean noReplayImage = pv.isImage();
      boolean noAudio = pv.isAudioOnly();
      boolean noLive = pv.playbackDecision().useRemoteSource;
      // Unlike canReplay, this ignores visible, so an ended, replayable item counts as idle even
      // while the prompt is hidden.
      flag = s == 9 && !noReplayImage && !noAudio && !noLive;
    }
    return flag;
  }

  /** The prompt is on screen (paused or replay), so it takes the remote's keys. */
  public final boolean isOpen() {
    return container.getVisibility() == View.VISIBLE;
  }

  /** OK on the open prompt resumes (paused, state 6) or replays (ended). */
  public final boolean canDismiss() {
    return canReplay() || (state == 6 && !host.host.isImage());
  }

  /** A tap on the open prompt acts as its OK key: the prompt closes and playback resumes or replays. */
  public final boolean consumeTap() {
    if (!isOpen() || !canDismiss()) {
      return false;
    }
    PlayerView view = host.host;
    // The views are reset before the container is hidden. The same togglePlayPause call then
    // resumes a pause or restarts ended media.
    view.resetViews();
    container.setVisibility(View.GONE);
    ControlListener listener = view.controlListener;
    if (listener != null) {
      listener.togglePlayPause();
    }
    return true;
  }

  public final void refresh() {
    boolean replay = canReplay();

    View containerView = container;
    PlayerControlBridge bridge = host;
    TextView hintView = hint;
    PlayPauseIcon icon = this.icon;
    PlayerView playerView = bridge.host;

    if (replay) {
      // Before the replay prompt appears, any pending startup seek is cleared and the loading
      // overlay is hidden with a tagged reason, so the overlay does not cover the prompt.
      playerView.resetViews();
      LoadingOverlay dt = playerView.loadingController;
      dt.resetStartupSeek();
      dt.hideLoading("completed-replay", true);
      // The icon is flipped and redrawn only when its mode changes.
      if (!icon.replayMode) {
        icon.replayMode = true;
        icon.setContentDescription("重播");
        icon.invalidate();
      }
      hintView.setText("按 OK 键进行重播");
      containerView.setVisibility(View.VISIBLE);
    } else {
      if (icon.replayMode) {
        icon.replayMode = false;
        icon.setContentDescription("播放/暂停");
        icon.invalidate();
      }
      // Shape 6 is not 5, so PlayPauseIcon draws its play triangle here.
      icon.setShape(6);
      hintView.setText("按 OK 键继续播放");
      boolean isPausedState = (state == 6);
      boolean isImage = playerView.isImage();
      // Outside replay the prompt shows only when paused and the media is not an image; otherwise
      // it is hidden.
      containerView.setVisibility((isPausedState && !isImage) ? View.VISIBLE : View.GONE);
    }
  }
}
