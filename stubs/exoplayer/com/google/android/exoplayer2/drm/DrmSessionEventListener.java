// Stand-in for ExoPlayer's com.google.android.exoplayer2.drm.DrmSessionEventListener (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.source.MediaSource;

/** Told about DRM session events; every callback does nothing unless overridden. */
public interface DrmSessionEventListener {

    default void onDrmSessionAcquired(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, int state) {
    }

    default void onDrmSessionManagerError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, Exception error) {
    }
}
