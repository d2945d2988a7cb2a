/*
 * Handles clicks on player control buttons. Each kind first sets control mode 2, then kind 0
 * toggles menu 2, kind 1 toggles menu 3, and any other kind pauses playback and updates the
 * progress views.
 */
package app.player.ui;

import android.view.View;

/** Click listener for player control buttons. */
public final class ControlClickListener implements View.OnClickListener {
  public final PlayerControlBridge host;
  public final int kind;

  public ControlClickListener(PlayerControlBridge host, int kind) {
    this.host = host;
    this.kind = kind;
  }

  @Override
  public final void onClick(View v) {
    switch (kind) {
      case 0:
        {
          PlayerView pv = host.host;
          pv.setControlMode(2);
          PlayerView.toggleMenuView(pv, 2);
          break;
        }
      case 1:
        {
          PlayerView pv = host.host;
          pv.setControlMode(2);
          PlayerView.toggleMenuView(pv, 3);
          break;
        }
      default:
        {
          PlayerView pv = host.host;
          pv.setControlMode(2);
          pv.pausePlayback();
          pv.updateProgressViews();
          break;
        }
    }
  }
}
