/*
 * Records the time of the first visible update after a hidden one; pendingTime stays -1 while not
 * visible, and later visible calls keep it, e.g. 100 then 250 leaves 100.
 */
package app.player.ui;

import android.view.Surface;

public final class DeferredSurfaceState {
    public boolean pending;
    public long pendingTime = -1;
    public Surface surface;
    public boolean paused;

    public final void updatePendingState(long time, boolean visible) {
        if (!visible) {
            pending = false;
            pendingTime = -1;
            return;
        }

        if (!pending) {
            pending = true;
            pendingTime = time;
        }
    }
}
