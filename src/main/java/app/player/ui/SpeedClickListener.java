/*
 * A click handler bound to one playback speed. It applies that speed through the host's control
 * listener when one is set, then runs the same cleanup as the player-switch branch of
 * ActionClickListener.
 */
package app.player.ui;

import android.view.View;


public final class SpeedClickListener implements View.OnClickListener {
    public final PlayerView host;
    public final float speed;

    public SpeedClickListener(PlayerView host, float speed) {
        this.host = host;
        this.speed = speed;
    }

    @Override
    public final void onClick(View v) {
        PlayerView h = host;
        h.setControlMode(2);
        if (h.controlListener != null) {
            // With no controlListener the speed is not applied, but the overlay is still cleared
            // and the progress views are still refreshed.
            h.controlListener.setPlaybackSpeed(speed);
        }
        h.clearOverlayItems();
        h.cancelAutoHideIfIdle();
        h.updateProgressViews();
    }
}
