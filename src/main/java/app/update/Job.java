package app.update;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** A recovery job of the home screen: tasks posted for it act only while it is the current one. */
public final class Job {
    /** Stops the executor, waits up to 2 s for running tasks, then interrupts what is left. */
    public static void shutdownAndAwait(ExecutorService service) {
        service.shutdown();
        try {
            if (!service.awaitTermination(2, TimeUnit.SECONDS)) service.shutdownNow();
        } catch (InterruptedException e) {
            service.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
