/*
 * Restyles one TextView when its focus changes, asking the UpdateStateProvider for the Theme at
 * every change, so a theme replaced after attachment is still used.
 */
package app.update;

public final class FocusStyleListener implements android.view.View.OnFocusChangeListener {
    public final android.widget.TextView textView;
    public final UpdateStateProvider stateProvider;

    public FocusStyleListener(final android.widget.TextView tv, final UpdateStateProvider p) {
        this.textView = tv;
        this.stateProvider = p;
    }

    @Override
    public void onFocusChange(final android.view.View view, final boolean hasFocus) {
        final Theme s = stateProvider.getState();
        ReceiverUiUtils.applyButtonStyle(this.textView, hasFocus, s);
    }
}
