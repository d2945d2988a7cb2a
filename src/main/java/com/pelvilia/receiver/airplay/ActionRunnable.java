/*
 * Runs one of three fixed behaviours picked by the integer tag given at construction. Tag 0
 * returns at once, tag 1 reads `MainActivity.videoEndBehaviors` and then throws
 * `IllegalStateException`, and any other tag reads `ProjectionDiscoveryService.DEFAULT_FLAGS` and
 * returns.
 */
package com.pelvilia.receiver.airplay;

import app.update.EndAction;
import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.ProjectionDiscoveryService;

// Runnable whose behaviour is chosen by an integer tag.
public final class ActionRunnable implements Runnable {
    public final int action;

    public ActionRunnable(int action) {
        this.action = action;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                return;
            }
            case 1: {
                EndAction[] endActions = MainActivity.videoEndBehaviors;
                throw new IllegalStateException("update release unavailable");
            }
            default: {
                int state = ProjectionDiscoveryService.DEFAULT_FLAGS;
                return;
            }
        }
    }
}
