package app.update;

import android.view.View;
import android.widget.EditText;

import app.playback.ComponentHolder;

/** A click on the name field brings up the keyboard for it again. */
public final class ViewClickListener implements View.OnClickListener {
    public final ComponentHolder target;
    public final EditText input;

    public ViewClickListener(ComponentHolder target, EditText input) {
        this.target = target;
        this.input = input;
    }

    @Override
    public void onClick(View view) {
        new DispatchRunnable(this, input, 5).run();
    }
}
