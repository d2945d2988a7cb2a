package app.legal;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** The consent dialog keeps Back: it cannot be dismissed without an answer. */
public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    public final ConsentListener listener;

    public DialogKeyListener(ConsentListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
