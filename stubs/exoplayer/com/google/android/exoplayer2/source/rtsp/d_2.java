// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.rtsp.d_2 (ExoPlayer is not served by any registry here):
// only the members this project calls, written from its callers. These are the RTSP media period's
// callbacks of its track loaders: it counts how loads ended and keeps the last error.
package com.google.android.exoplayer2.source.rtsp;

import app.cast.dispatch.BackoffState;

import java.io.IOException;

import loader.LoadCallback;
import loader.Loadable;
import loader.Loader;

public class d_2 implements LoadCallback {

    public int completedLoads;
    public int canceledLoads;
    public IOException lastError;

    @Override
    public void onLoadCompleted(Loadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
        completedLoads++;
    }

    @Override
    public void onLoadCanceled(Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
        canceledLoads++;
    }

    /** The first error is retried; a repeated one ends the load and is kept. */
    @Override
    public BackoffState onLoadError(Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
        lastError = error;
        return errorCount <= 1 ? Loader.RETRY : Loader.DONT_RETRY;
    }
}
