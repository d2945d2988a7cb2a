package app.update;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.playback.ComponentHolder;
import app.task.MultiTaskRunnable;

/** The keyboard's Done (or Enter) on the name field submits the name like the save button. */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final ComponentHolder host;
    public final EditText input;
    public final TextView errorView;
    public final TextView saveButton;

    public EditorActionListener(ComponentHolder host, EditText input, TextView errorView, TextView saveButton) {
        this.host = host;
        this.input = input;
        this.errorView = errorView;
        this.saveButton = saveButton;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
        if (actionId != EditorInfo.IME_ACTION_DONE && !enter) return false;
        new MultiTaskRunnable(this, input, errorView, saveButton, 5).run();
        return true;
    }
}
