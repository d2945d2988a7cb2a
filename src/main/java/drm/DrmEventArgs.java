package drm;

import com.google.android.exoplayer2.source.MediaSource;

/** Where a DRM event happened: the window index and media period. */
public final class DrmEventArgs {

    public final int windowIndex;

    public final MediaSource.MediaPeriodId mediaPeriodId;

    public DrmEventArgs(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        this.windowIndex = windowIndex;
        this.mediaPeriodId = mediaPeriodId;
    }
}
