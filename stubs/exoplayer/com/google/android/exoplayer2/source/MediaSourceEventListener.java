// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.MediaSourceEventListener (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source;

import java.io.IOException;

/** Told about a media source's loads; every callback does nothing unless overridden. */
public interface MediaSourceEventListener {

    default void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
    }

    /** onDownstreamFormatChanged. */
    default void z(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
    }

    /** onUpstreamDiscarded: queued media of this period was discarded. */
    default void x(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
    }

    /** The window and media period that media-source events are reported for. */
    class EventDispatcher {

        /** Window index. */
        public final int a;

        /** Media period id, or null for events of the whole window. */
        public final MediaSource.MediaPeriodId b;

        public EventDispatcher(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            this.a = windowIndex;
            this.b = mediaPeriodId;
        }
    }
}
