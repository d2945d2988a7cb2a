/*
 * Clickable, centred 28 px prompt whose clicks go to a ClickDispatcher built with code 2 and this
 * view.
 */
package app.update;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import app.player.ui.ClickDispatcher;
import com.jalrobex.labi.cast.receiver.MainActivity;

public final class HelpLinkView extends TextView {
    public StateHolder callback;

    public HelpLinkView(MainActivity a) {
        super(a);
        setText("↓  按向下键了解更多玩法");
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
        setIncludeFontPadding(true);
        setGravity(Gravity.CENTER);
        setContentDescription("了解更多玩法");
        setClickable(true);
        setOnClickListener(new ClickDispatcher(2, this));
    }
}
