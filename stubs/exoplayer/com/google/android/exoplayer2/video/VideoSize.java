// Stand-in for ExoPlayer's com.google.android.exoplayer2.video.VideoSize (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.video;

import android.os.Bundle;

import com.google.android.exoplayer2.Bundleable;

/** The size of decoded video frames. */
public final class VideoSize implements Bundleable {

    /** Bundle keys of width, height, unapplied rotation and pixel aspect ratio. */
    public static final String B = Integer.toString(0, 36);
    public static final String C = Integer.toString(1, 36);
    public static final String D = Integer.toString(2, 36);
    public static final String E = Integer.toString(3, 36);

    public final int width;

    public final int height;

    public final int unappliedRotationDegrees;

    public final float pixelWidthHeightRatio;

    public VideoSize(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        this.width = width;
        this.height = height;
        this.unappliedRotationDegrees = unappliedRotationDegrees;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(B, width);
        bundle.putInt(C, height);
        bundle.putInt(D, unappliedRotationDegrees);
        bundle.putFloat(E, pixelWidthHeightRatio);
        return bundle;
    }
}
