/*
 * Handles a click by selecting option index in its container, with the behaviour chosen by mode.
 * Mode 0 treats the container as a ProjectionView, and other modes treat it as a
 * DanmakuSettingsPanel.
 */
package app.update;

import android.view.View;
import android.view.ViewGroup;

import app.overlay.DanmakuSettingsPanel;

public final class ViewClickListener2 implements View.OnClickListener {
    public final ViewGroup container;
    public final int mode;
    public final int index;

    public ViewClickListener2(ViewGroup group, int index, int mode) {
        this.mode = mode;
        this.container = group;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                ProjectionView projection = (ProjectionView)this.container;
                // Clicking the option that is already selected only refreshes the option states. A
                // new index rebuilds the panel and reapplies the current theme.
                if (projection.selectedIndex == this.index) {
                    projection.updateOptionStates();
                    return;
                }
                projection.selectedIndex = this.index;
                projection.rebuildPanel();
                projection.applyTheme(projection.theme);
                return;
            }
            default: {
                DanmakuSettingsPanel panel = (DanmakuSettingsPanel)this.container;
                int target = this.index;
                // The panel stores the index, refreshes its selection and is notified with 1 as
                // the second argument.
                panel.selectedIndex = target;
                panel.refreshSelection();
                panel.onItemChanged(target, 1);
            }
        }
    }
}
