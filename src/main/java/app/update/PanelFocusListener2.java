package app.update;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Focus listener for HomeMenuView controls. mode selects the behavior.
 */
public final class PanelFocusListener2 implements View.OnFocusChangeListener {
    public final int mode;
    public final HomeMenuView owner;

    public PanelFocusListener2(HomeMenuView wrapper, int mode) {
        this.mode = mode;
        this.owner = wrapper;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocusChange) {
        switch (this.mode) {
            case 0:
                HomeMenuView wrapper = this.owner;
                // Gaining focus clears selected and cancels a pending refresh before the
                // settings button is restyled.
                if (hasFocusChange) {
                    wrapper.selected = false;
                    wrapper.uiHandler.removeCallbacks(wrapper.refreshTask);
                    wrapper.updateSettingsButton();
                }
                LinearLayout tutorialButton = wrapper.tutorialButton;
                // A hidden tutorial button gets a transparent background instead of focus styling. The
                // restyle runs on both focus gain and focus loss.
                if (tutorialButton.getVisibility() != View.VISIBLE) {
                    tutorialButton.setBackgroundColor(0);
                    return;
                } else {
                    TextView tutorialLabel = wrapper.tutorialLabel;
                    boolean tutorialFocused = tutorialButton.hasFocus();
                    wrapper.styleButton(tutorialButton, wrapper.tutorialIcon, tutorialLabel, tutorialFocused);
                    return;
                }
            default:
                this.owner.updateSettingsButton();
                return;
        }
    }
}
