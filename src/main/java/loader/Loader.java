/*
 * Runs one loadable at a time on a single named background thread and tracks the current task and
 * any fatal error. startLoading must be called on a thread with a looper, and only while no task
 * is current. It records the task and hands it to the executor. maybeThrowError rethrows the fatal
 * error, or the task's error once the task has failed more times than its minimum retry count.
 * release cancels the task and shuts down the executor.
 */
package loader;

import com.google.android.exoplayer2.C;

import app.castplayer.Assertions;
import castplayer.FrameSource;
import app.castplayer.Util;
import app.cast.dispatch.BackoffState;
import app.cast.timer.DispatchTask;

import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;

import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Loader implements ErrorThrower {
    /**
     * The three shared retry decisions differ only in their integer code: 0, 2 and 3.
     */
    public static final BackoffState RETRY = new BackoffState(C.TIME_UNSET, 0, false);
    public static final BackoffState DONT_RETRY = new BackoffState(C.TIME_UNSET, 2, false);
    public static final BackoffState DONT_RETRY_FATAL = new BackoffState(C.TIME_UNSET, 3, false);
    public LoadTask currentTask;
    public IOException fatalError;
    public final ExecutorService executor;

    public Loader(String threadName) {
        String name = ReceiverConstants.concatTwo("ExoPlayer:Loader:", threadName);
        int i = Util.SDK_INT;
        this.executor = Executors.newSingleThreadExecutor(new FrameSource(name));
    }

    public final void cancelLoading() {
        LoadTask loadTask = this.currentTask;
        Assertions.checkNotNull(loadTask);
        loadTask.cancel(false);
    }

    public final boolean hasFatalError() {
        return this.fatalError != null;
    }

    @Override
    public final void maybeThrowError() {
        try {
            IOException exc = this.fatalError;
            if (exc != null) {
                throw exc;
            }
            LoadTask loadTask = this.currentTask;
            if (loadTask != null) {
                IOException exc2 = loadTask.error;
                // An error is thrown only after more failures than allowed. With minRetryCount 3,
                // the fourth error is thrown but the third is not.
                if (exc2 != null && loadTask.errorCount > loadTask.minRetryCount) {
                    throw exc2;
                }
            }
        } catch (Throwable e) {
            // Checked IOExceptions leave through sneakyThrow, so callers see them even though no
            // throws clause is declared.
            throw sneakyThrow(e);
        }
    }

    public final boolean isLoading() {
        return this.currentTask != null;
    }

    public final void release(ResourceLoader releaseCallback) {
        LoadTask loadTask = this.currentTask;
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        ExecutorService executor = this.executor;
        if (releaseCallback != null) {
            // The callback is queued before shutdown, so it runs on the loader thread after any
            // task work already queued there.
            executor.execute(new DispatchTask(13, releaseCallback));
        }
        executor.shutdown();
    }

    public final long startLoading(Loadable fileData, LoadCallback listener, int minRetryCount) {
        Looper myLooper = Looper.myLooper();
        Assertions.checkNotNull(myLooper);
        // A new load clears any earlier fatal error.
        this.fatalError = null;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        LoadTask loadTask = new LoadTask(this, myLooper, fileData, listener, minRetryCount, elapsedRealtime);
        // The check runs after the task is built but before it is stored. A second call while
        // loading therefore fails without replacing the current task.
        Assertions.checkState(this.currentTask == null);
        this.currentTask = loadTask;
        loadTask.error = null;
        this.executor.execute(loadTask);
        // The returned start time is the same elapsedRealtime value given to the task.
        return elapsedRealtime;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked because of erasure, so the throwable propagates as it is and
        // the return type is never reached.
        throw (T) thrown;
    }
}
