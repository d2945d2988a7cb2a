package app.update;

import com.jalrobex.labi.cast.receiver.MainActivity;

import java.util.concurrent.ExecutorService;

/**
 * Shuts down an executor. Mode 2 calls shutdownNow; modes 0, 1 and any other value go through
 * Job.shutdownAndAwait.
 */
public final class ExecutorTask implements Runnable {
    public final int mode;
    public final ExecutorService service;

    public ExecutorTask(ExecutorService executor, int id) {
        this.mode = id;
        this.service = executor;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Touches MainActivity so that its static state is initialised.
                Object behaviors = MainActivity.videoEndBehaviors;
                Job.shutdownAndAwait(service);
                break;
            }
            case 1: {
                // Reads the field for the same reason as mode 0.
                Object behaviors = MainActivity.videoEndBehaviors;
                Job.shutdownAndAwait(service);
                break;
            }
            case 2:
                service.shutdownNow();
                break;
            default:
                Job.shutdownAndAwait(service);
                break;
        }
    }
}
