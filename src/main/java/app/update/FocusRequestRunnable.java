/*
 * Runs a Runnable that requests focus on the ProjectionView it holds. The code field selects a
 * switch branch, but both branches make the same requestFocus call, so every code behaves the
 * same.
 */
package app.update;

public final class FocusRequestRunnable implements Runnable {
    public final int code;
    public final ProjectionView view;

    public FocusRequestRunnable(ProjectionView view, int code) {
        this.code = code;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0: {
                view.requestFocus();
                break;
            }
            default: {
                view.requestFocus();
                break;
            }
        }
    }
}
