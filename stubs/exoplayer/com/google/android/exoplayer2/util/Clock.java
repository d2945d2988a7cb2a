// Stand-in for ExoPlayer's com.google.android.exoplayer2.util.Clock (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.util;

import android.os.Handler;
import android.os.Looper;

import app.castplayer.HandlerWrapper;

/** A source of time and handlers, so that tests can replace them. */
public interface Clock {

    long uptimeMillis();

    long elapsedRealtime();

    HandlerWrapper createHandler(Looper looper, Handler.Callback callback);
}
