// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.MediaSource (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;

/** Media to play: which media item it is. */
public interface MediaSource {

    MediaItem getMediaItem();

    /** Names a period of a media source. */
    class MediaPeriodId extends com.google.android.exoplayer2.source.MediaPeriodId {

        public MediaPeriodId(Object periodUid) {
            super(periodUid);
        }
    }
}
