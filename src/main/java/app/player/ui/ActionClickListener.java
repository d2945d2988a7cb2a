/*
 * Handles a click on one overlay control, and kind picks the action. Kind 0 moves the host's menu
 * selection to the item at index and sends it to the view as a command. Any other kind asks the
 * control listener to switch to the player at that index. Both paths first put the host into
 * control mode 2, and both end by refreshing auto-hide and overlay state.
 */
package app.player.ui;

import android.view.View;

import app.cast.PlaybackCallbacks;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final PlayerView host;
    public final int index;

    public ActionClickListener(PlayerView host, int index, int kind) {
        this.kind = kind;
        this.host = host;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                PlayerView h = host;
                h.setControlMode(2);
                h.mainHandler.removeCallbacks(h.hideOverlayTask);
                DoubleTapDetector tracker = h.doubleTapDetector;
                // Resetting the double-tap tracker (downTime -1, position 0,0) means an earlier
                // tap cannot pair with a later one to form a double tap.
                tracker.downTime = -1L;
                tracker.downX = 0f;
                tracker.downY = 0f;
                h.rescheduleAutoHide();
                
                int targetIndex = this.index;
                // The range check against itemCount guards the stepping loop below, which stops
                // only once nav.index equals targetIndex; a click outside the range shows a
                // message instead.
                if (targetIndex >= 0 && targetIndex < h.touchController.itemCount()) {
                    SelectionState nav = h.touchController;
                    // Step the selection forward until it reaches the clicked item.
                    while (nav.index != targetIndex) {
                        nav.moveSelection(1);
                    }
                    // The chosen index goes in as the fourth constructor argument, and the four
                    // float arguments stay at zero.
                    h.handleCommand(new TransformEvent(7, 0, 2, targetIndex, 0.0f, 0.0f, 0.0f, 0.0f));
                } else {
                    h.showMessage("菜单项不可用");
                }
                break;
            default:
                PlayerView h2 = host;
                h2.setControlMode(2);
                if (h2.controlListener != null) {
                    h2.controlListener.switchPlayer(index);
                }
                h2.clearOverlayItems();
                h2.cancelAutoHideIfIdle();
                h2.updateProgressViews();
                break;
        }
    }
}
