package loader;

import app.cast.dispatch.BackoffState;

import java.io.IOException;

/** Told on the loading thread's looper how a load of a {@link Loader} ended. */
public interface LoadCallback {

    void onLoadCompleted(Loadable loadable, long elapsedRealtimeMs, long loadDurationMs);

    void onLoadCanceled(Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released);

    /** Whether and when to retry: one of Loader's RETRY, DONT_RETRY, DONT_RETRY_FATAL, or a delayed retry. */
    BackoffState onLoadError(Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount);
}
