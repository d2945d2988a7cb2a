/*
 * Runs a fixed list of release tasks at most once and records whether all of them succeeded, so
 * releaseStrict can demand confirmed release before going on. shutdownAndAwait applies the same
 * demand to an executor.
 */
package app.update;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ResourceReleaser implements Runnable {
    public Runnable[] tasks;
    public volatile boolean finished;
    /**
     * Starts true so isReleased stays false until a run completes without failure.
     */
    public volatile boolean hadFailure = true;
    public final AtomicBoolean started = new AtomicBoolean();

    public ResourceReleaser(Runnable... tasks) {
        this.tasks = tasks.clone();
    }

    @Override
    public void run() {
        // Only the first caller runs the tasks; later or concurrent callers return at once, even
        // while the first run is still going.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        try {
            boolean failed = false;
            for (Runnable task : tasks) {
                try {
                    task.run();
                } catch (RuntimeException | LinkageError item) {
                    failed = true;
                    ErrorReporter.logError("resource-release", item);
                }
            }
            hadFailure = failed;
        } finally {
            // tasks is dropped in every case, so they cannot run again.
            tasks = null;
            finished = true;
        }
    }

    public final boolean isReleased() {
        return finished && !hadFailure;
    }

    public static void releaseStrict(ResourceReleaser owner) {
        if (owner == null) {
            return;
        }
        owner.run();
        // Throws if an earlier run failed, or if another thread's run has not finished yet.
        if (!owner.isReleased()) {
            throw new IllegalStateException("old owner release not confirmed");
        }
    }

    public static void shutdownAndAwait(ExecutorService executor) {
        if (executor == null) return;
        executor.shutdownNow();
        try {
            // Waits at most two seconds after interrupting the workers; on interruption the flag
            // is restored before throwing.
            if (!executor.awaitTermination(2L, TimeUnit.SECONDS)) {
                throw new IllegalStateException("startup worker did not release ownership");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("startup worker release interrupted", exception);
        }
    }
}
