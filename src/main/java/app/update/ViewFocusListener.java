/*
 * Routes each focus change to one of two stylers chosen by kind. Kind 0 treats owner as
 * MainActivity and view as a TextView for setStrikeText. Every other kind treats owner as a
 * MediaItemCard and view as a LinearLayout row.
 */
package app.update;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrobex.labi.cast.receiver.MainActivity;

public final class ViewFocusListener implements android.view.View.OnFocusChangeListener {
    public final int kind;
    public final Object owner;
    public final View view;

    public ViewFocusListener(Object owner, View view, int kind) { this.kind = kind; this.owner = owner; this.view = view; }

    @Override
    public void onFocusChange(View focused, boolean hasFocus) {
        // Styles the view stored at construction, not the view passed to the callback.
        View target = view;
        Object receiver = owner;
        TextView endButton;
        switch (kind) {
        case 0:
            endButton = (TextView) target;
            EndAction[] actions = MainActivity.videoEndBehaviors; // touches MainActivity's static state first
            ((MainActivity) receiver).setStrikeText(endButton, hasFocus);
            break;
        default:
            ((MediaItemCard) receiver).applyRowStyle((LinearLayout) target, hasFocus);
            break;
        }
    }
}
