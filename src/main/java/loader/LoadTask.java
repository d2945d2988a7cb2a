package loader;

import com.google.android.exoplayer2.C;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import app.cast.dispatch.BackoffState;

import java.io.IOException;

/**
 * One load of a {@link Loader}: {@link #run} loads on the loader's thread, and the outcome is
 * handed to the callback on the looper the load was started from. A failed load is retried as the
 * callback decides.
 */
public final class LoadTask extends Handler implements Runnable {

    private static final int MSG_START = 0;
    private static final int MSG_FINISH = 1;
    private static final int MSG_IO_EXCEPTION = 2;
    private static final int MSG_FATAL_ERROR = 3;

    public final Loader loader;
    public final Loadable loadable;
    public final int minRetryCount;
    public final long startTimeMs;
    public LoadCallback callback;
    public IOException error;
    public int errorCount;
    public Thread executorThread;
    public boolean canceled;
    public volatile boolean released;

    public LoadTask(Loader loader, Looper looper, Loadable loadable, LoadCallback callback, int minRetryCount, long startTimeMs) {
        super(looper);
        this.loader = loader;
        this.loadable = loadable;
        this.callback = callback;
        this.minRetryCount = minRetryCount;
        this.startTimeMs = startTimeMs;
    }

    /** Stops the load; when released the callback hears of it at once and the loader forgets it. */
    public void cancel(boolean released) {
        this.released = released;
        error = null;
        if (hasMessages(MSG_START)) {
            canceled = true;
            removeMessages(MSG_START);
            if (!released) {
                sendEmptyMessage(MSG_FINISH);
            }
        } else {
            synchronized (this) {
                canceled = true;
                loadable.cancelLoad();
                Thread thread = executorThread;
                if (thread != null) {
                    thread.interrupt();
                }
            }
        }
        if (released) {
            loader.currentTask = null;
            long nowMs = SystemClock.elapsedRealtime();
            LoadCallback target = callback;
            callback = null;
            if (target != null) {
                target.onLoadCanceled(loadable, nowMs, nowMs - startTimeMs, true);
            }
        }
    }

    @Override
    public void run() {
        try {
            boolean shouldLoad;
            synchronized (this) {
                shouldLoad = !canceled;
                executorThread = Thread.currentThread();
            }
            if (shouldLoad) {
                loadable.load();
            }
            synchronized (this) {
                executorThread = null;
                // Clears an interrupt that cancel may have raised.
                Thread.interrupted();
            }
            if (!released) {
                sendEmptyMessage(MSG_FINISH);
            }
        } catch (IOException e) {
            if (!released) {
                obtainMessage(MSG_IO_EXCEPTION, e).sendToTarget();
            }
        } catch (Exception | OutOfMemoryError e) {
            if (!released) {
                obtainMessage(MSG_IO_EXCEPTION, new IOException("Unexpected " + e.getClass().getSimpleName() + ": " + e.getMessage(), e)).sendToTarget();
            }
        } catch (Error e) {
            if (!released) {
                obtainMessage(MSG_FATAL_ERROR, e).sendToTarget();
            }
            throw e;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (released) {
            return;
        }
        if (msg.what == MSG_START) {
            error = null;
            loader.executor.execute(loader.currentTask);
            return;
        }
        if (msg.what == MSG_FATAL_ERROR) {
            throw (Error) msg.obj;
        }
        loader.currentTask = null;
        long nowMs = SystemClock.elapsedRealtime();
        long durationMs = nowMs - startTimeMs;
        LoadCallback target = callback;
        if (target == null) {
            return;
        }
        if (canceled) {
            target.onLoadCanceled(loadable, nowMs, durationMs, false);
            return;
        }
        if (msg.what == MSG_FINISH) {
            target.onLoadCompleted(loadable, nowMs, durationMs);
            return;
        }
        error = (IOException) msg.obj;
        errorCount++;
        BackoffState action = target.onLoadError(loadable, nowMs, durationMs, error, errorCount);
        // retryCount holds the action type: 0 retry, 1 retry with the count reset, 2 don't retry,
        // 3 fatal; nextRetryTimeUs holds the retry delay in ms, or the unset time for the default.
        if (action.retryCount == 3) {
            loader.fatalError = error;
        } else if (action.retryCount != 2) {
            if (action.retryCount == 1) {
                errorCount = 1;
            }
            long delayMs = action.nextRetryTimeUs != C.TIME_UNSET ? action.nextRetryTimeUs
                    : Math.min((errorCount - 1) * 1000L, 5000L);
            loader.currentTask = this;
            sendEmptyMessageDelayed(MSG_START, delayMs);
        }
    }
}
