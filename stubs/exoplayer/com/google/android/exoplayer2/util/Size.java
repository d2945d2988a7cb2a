// Stand-in for ExoPlayer's com.google.android.exoplayer2.util.Size (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.util;

/** A width (a) and height (b) in pixels. */
public final class Size {

    public final int a;

    public final int b;

    public Size(int width, int height) {
        this.a = width;
        this.b = height;
    }
}
