/*
 * Handles clicks on HomeMenuView buttons by reaching the CastSettingsController through the menu's
 * listener state. Mode 0 shows a toast through the controller's activity, and any other mode opens
 * the settings overlay. A missing listener or controller makes the click do nothing.
 */
package app.update;

import android.view.View;

import com.jalrobex.labi.cast.receiver.MainActivity;

public final class NavClickListener implements View.OnClickListener {
    public final int mode;
    public final HomeMenuView owner;

    public NavClickListener(HomeMenuView owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        HomeMenuView menu = this.owner;
        switch (this.mode) {
            case 0: {
                StateHolder holder = menu.menuListener;
                // Both branches stop silently when the menu has no listener yet, and again when
                // its state has no controller.
                if (holder == null) return;
                Controller controller = holder.state.controller;
                if (controller == null) return;
                // The controller is cast here, so this path expects the menu's controller to be a
                // CastSettingsController.
                CastSettingsController settings = (CastSettingsController)controller;
                EndAction[] endActions = MainActivity.videoEndBehaviors;
                settings.activity.showToast("\u6559\u7a0b\u9875\u9762\u7a0d\u540e\u5f00\u653e", true);
                return;
            }
            default: {
                StateHolder holder = menu.menuListener;
                if (holder == null) return;
                Controller controller = holder.state.controller;
                if (controller == null) return;
                CastSettingsController settings = (CastSettingsController)controller;
                EndAction[] endActions = MainActivity.videoEndBehaviors;
                settings.activity.showSettingsOverlay();
            }
        }
    }
}
