package app.update;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import app.playback.ComponentHolder;
import app.task.MultiTaskRunnable;

/** Re-checks the typed name after every change and updates the hint and the save button. */
public final class TextChangeWatcher implements TextWatcher {
    public final ComponentHolder host;
    public final EditText input;
    public final TextView errorView;
    public final TextView saveButton;

    public TextChangeWatcher(ComponentHolder host, EditText input, TextView errorView, TextView saveButton) {
        this.host = host;
        this.input = input;
        this.errorView = errorView;
        this.saveButton = saveButton;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable text) {
        new MultiTaskRunnable(this, input, errorView, saveButton, 6).run();
    }
}
