/*
 * Runnable that hands one receiver state to the runtime's publishSnapshot, labelled by which
 * constructor created it.
 */
package app.update;

import app.cache.net.ReceiverRuntime;
import app.cache.net.ReceiverState;

/** Publishes a projection state to the controller, either from the main activity or the background service. */
public final class ProjectionStatePublisher implements Runnable {
    /**
     * Chosen by constructor argument order: (controller, state) sets 0 and publishes as main, and
     * (state, controller) sets 1 and publishes as background-service.
     */
    public final int origin;
    public final ReceiverRuntime controller;
    public final ReceiverState state;

    public ProjectionStatePublisher(ReceiverRuntime controller, ReceiverState state) {
        origin = 0;
        this.controller = controller;
        this.state = state;
    }

    @Override
    public final void run() {
        ReceiverRuntime controller = this.controller;
        ReceiverState state = this.state;
        switch (origin) {
            case 0:
                {
                    // Origin 0 publishes only when both the controller and the state are present.
                    if (controller != null && state != null) {
                        controller.publishSnapshot("main", state);
                    }
                    return;
                }
            default:
                {
                    // Origin 1 checks only the state before publishing.
                    if (state != null) {
                        controller.publishSnapshot("background-service", state);
                    }
                    return;
                }
        }
    }

    public ProjectionStatePublisher(ReceiverState state, ReceiverRuntime controller) {
        origin = 1;
        this.state = state;
        this.controller = controller;
    }
}
