package app.legal;

import android.view.View;

/** The consent dialog's buttons: 0 agreement link, 1 privacy link, 2 confirm, 3 decline. */
public final class ActionClickListener implements View.OnClickListener {
    public final ConsentListener listener;
    public final int action;

    public ActionClickListener(ConsentListener listener, int action) {
        this.listener = listener;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                listener.stepBackward();
                return;
            case 1:
                listener.stepForward();
                return;
            case 2:
                listener.prepare();
                return;
            default:
                listener.stop();
        }
    }
}
