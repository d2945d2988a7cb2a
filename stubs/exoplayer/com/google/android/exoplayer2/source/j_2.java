// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.j_2, this build's name of
// MediaSourceEventListener.EventDispatcher (ExoPlayer is not served by any registry here): only the
// members this project calls, written from its callers (app.task LoadErrorNotifier, MultiTaskRunnable,
// PlayerTaskRunnable).
package com.google.android.exoplayer2.source;

/** The window and media period that media-source events are reported for. */
public class j_2 {

    /** Window index. */
    public final int a;

    /** Media period id, or null for events of the whole window. */
    public final MediaSource.MediaPeriodId b;

    public j_2(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        this.a = windowIndex;
        this.b = mediaPeriodId;
    }
}
