/*
 * Decides whether a touch is the second tap of a double tap by comparing its time and position
 * with the last down event passed to recordDown.
 */
package app.player.ui;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

public final class DoubleTapDetector {
    public float downY;
    public long downTime;
    public float downX;

    public DoubleTapDetector(int kind) {
        switch (kind) {
            case 1:
                downX = 1f;
                break;
            default:
                // A value of -1 makes isDoubleTap return false until recordDown runs; kind 1
                // leaves downTime at 0 instead.
                downTime = -1;
        }
    }

    public boolean isDoubleTap(MotionEvent event, float touchSlop) {
        if (downTime < 0L) {
            return false;
        }
        long dt = event.getEventTime() - downTime;
        // A negative gap or one over the system double-tap timeout is rejected.
        if (dt < 0L || dt > ViewConfiguration.getDoubleTapTimeout()) {
            return false;
        }
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        // Compares squared distances, so no square root is needed; e.g. dx 3 and dy 4 give 25,
        // which passes for slop 5 but not for slop 4.
        return (dy * dy + dx * dx) <= (touchSlop * touchSlop);
    }

    public void recordDown(MotionEvent event) {
        downTime = event.getEventTime();
        downX = event.getX();
        downY = event.getY();
    }
}
