/*
 * Tracks whether frame scheduling is on for a throttle session. acquire starts frames once the
 * session has entries, finishAndRelease prunes, runs the finish callback and stops frames when the
 * session is empty, and reset stops them in any case. All three methods are synchronized on the
 * guard, so active and the schedule or cancel call always change together.
 */
package app.update;

import app.throttle.ThrottleController;
import cast.extension.CastHandler;

public final class ConnectionGuard {
    public boolean active;
    public final Object session;
    public final Object controller;
    public final Object onFinished;

    public ConnectionGuard(ThrottleController session, CastHandler controller, Runnable onFinished) {
        this.session = session;
        this.controller = controller;
        this.onFinished = onFinished;
    }

    /**
     * Calls made while already active do nothing, so scheduleFrame runs at most once per active
     * period; with no entries nothing is scheduled.
     */
    public synchronized void acquire() {
        if (!active && ((ThrottleController) session).hasEntries()) {
            active = true;
            ((CastHandler) controller).scheduleFrame();
        }
    }

    /**
     * The callback runs after prune but before the emptiness check, so entries it adds keep the
     * guard active.
     */
    public synchronized void finishAndRelease() {
        ((ThrottleController) session).prune();
        ((Runnable) onFinished).run();
        if (!((ThrottleController) session).hasEntries()) {
            active = false;
            ((CastHandler) controller).cancelFrame();
        }
    }

    /**
     * Unlike finishAndRelease, this ignores the session's entries and cancels even when not
     * active.
     */
    public synchronized void reset() {
        active = false;
        ((CastHandler) controller).cancelFrame();
    }

    public ConnectionGuard(String first, String second, String third, boolean active) {
        this.active = active;
        this.session = first;
        this.controller = second;
        this.onFinished = third;
    }
}
