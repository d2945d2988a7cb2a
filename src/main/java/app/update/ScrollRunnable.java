/*
 * Action posted to a scroll view. Mode 0 scrolls to the bottom with View.FOCUS_DOWN (130), and
 * mode 1 scrolls to the top with View.FOCUS_UP (33). Any other mode only requests focus.
 */
package app.update;

import android.widget.ScrollView;

public final class ScrollRunnable implements Runnable {
    public final int mode;
    public final ScrollView scrollView;

    public ScrollRunnable(ScrollView scrollView, int mode) {
        this.mode = mode;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.scrollView.fullScroll(130);
                return;
            case 1:
                this.scrollView.fullScroll(33);
                return;
            default:
                this.scrollView.requestFocus();
                return;
        }
    }
}
