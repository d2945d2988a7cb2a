/*
 * A layout-change listener whose kind picks the action. Kinds 0 and 1 only log a named layout
 * event on the host. Any other kind reapplies the video layer using the session's current
 * quality-enhancement state.
 */
package app.player.ui;

import android.view.View;

import app.capability.PlaybackSession;
import app.capability.QualityEnhancementState;

public final class LayoutChangeHandler implements View.OnLayoutChangeListener {
    public final int kind;
    public final PlayerView host;

    public LayoutChangeHandler(PlayerView host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
        switch (kind) {
            case 0:
                host.logLayoutEvent("videoLayerVisible");
                break;
            case 1:
                host.logLayoutEvent("videoSurfaceLayoutChanged");
                break;
            default:
                PlayerView h = host;
                PlaybackSession s = h.player;
                QualityEnhancementState state;
                // With no session the layer is applied as DISABLED. Otherwise capabilities is read
                // while holding the session's lock, the same lock FirstFrameGate holds while it
                // compares generations.
                if (s == null) {
                    state = QualityEnhancementState.DISABLED;
                } else {
                    synchronized (s) {
                        state = s.capabilities;
                    }
                }
                h.applyVideoLayer(state, "videoLayerVisible");
                break;
        }
    }
}
