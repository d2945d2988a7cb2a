// Stand-in for ExoPlayer's com.google.android.exoplayer2.effect.a_2 (ExoPlayer is not served by any registry here):
// only the members this project calls, written from its callers: the frame processor's listener (i),
// told of errors and output size changes (app/task/DispatchRunnable kinds 24 and 25).
package com.google.android.exoplayer2.effect;

import app.cache.net.RtspEventHandler;

public class a_2 {

    public final RtspEventHandler i;

    public a_2(RtspEventHandler listener) {
        this.i = listener;
    }
}
