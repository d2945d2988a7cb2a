/*
 * Runs a stored Runnable on each click; both kind branches behave alike, and a null action turns
 * the click into a no-op.
 */
package app.update;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable action;

    public RunnableClickListener(Runnable action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                Runnable action = this.action;
                // The action runs on the thread delivering the click, before onClick returns.
                if (action != null) {
                    action.run();
                }
                return;
            }
            default: {
                Runnable action = this.action;
                if (action != null) {
                    action.run();
                }
                return;
            }
        }
    }
}
