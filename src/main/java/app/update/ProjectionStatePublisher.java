package app.update;

import control.ReceiverController;
import projection.ProjectionState;

/** Publishes a projection state to the controller, either from the main activity or the background service. */
public final class ProjectionStatePublisher implements Runnable {
    /**
     * 0 from the (controller, state) constructor, published as "main". 1 from the (state,
     * controller) constructor, published as "background-service". Argument order alone picks the
     * origin.
     */
    public final int origin;
    public final ReceiverController controller;
    public final ProjectionState state;

    public ProjectionStatePublisher(ReceiverController controller, ProjectionState state) {
        origin = 0;
        this.controller = controller;
        this.state = state;
    }

    @Override
    public final void run() {
        ReceiverController controller = this.controller;
        ProjectionState state = this.state;
        switch (origin) {
            case 0:
                {
                    // If the controller or the state is null, the update is dropped without
                    // notice.
                    if (controller != null && state != null) {
                        controller.publishState("main", state);
                    }
                    return;
                }
            default:
                {
                    if (state != null) {
                        controller.publishState("background-service", state);
                    }
                    return;
                }
        }
    }

    public ProjectionStatePublisher(ProjectionState state, ReceiverController controller) {
        origin = 1;
        this.state = state;
        this.controller = controller;
    }
}
