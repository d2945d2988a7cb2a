package app.legal;

import android.view.View;
import android.widget.TextView;

/** Restyles a consent dialog control on focus: kind 1 a button, kind 0 a document link. */
public final class FocusStyleListener implements View.OnFocusChangeListener {
    public final LegalCache cache;
    public final TextView view;
    public final int kind;

    public FocusStyleListener(LegalCache cache, TextView view, int kind) {
        this.cache = cache;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void onFocusChange(View focused, boolean hasFocus) {
        if (kind == 1) {
            cache.styleButton(view, hasFocus);
        } else {
            cache.styleLink(view, hasFocus);
        }
    }
}
