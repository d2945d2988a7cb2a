package app.update;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import app.playback.ComponentHolder;
import app.task.PlayerTaskRunnable;

/**
 * The device-name dialogs' buttons: kind 0 takes a preset name, kind 1 (the custom entry) closes
 * the preset dialog and opens the name input, kind 2 saves the typed name.
 */
public final class DialogButtonListener implements View.OnClickListener {
    public final ComponentHolder host;
    public final int kind;
    public final Object value;
    public final AlertDialog dialog;

    /** A preset name (kind 0) or the name input to save (kind 2). */
    public DialogButtonListener(ComponentHolder host, Object value, AlertDialog dialog, int kind) {
        this.host = host;
        this.value = value;
        this.dialog = dialog;
        this.kind = kind;
    }

    /** The custom entry: the input opens prefilled with the current name. */
    public DialogButtonListener(ComponentHolder host, AlertDialog dialog, String currentName) {
        this(host, currentName, dialog, 1);
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                new PlayerTaskRunnable(17, this, value, dialog).run();
                return;
            case 1:
                new PlayerTaskRunnable(18, this, dialog, value).run();
                return;
            default:
                new PlayerTaskRunnable(19, this, (EditText) value, dialog).run();
        }
    }
}
