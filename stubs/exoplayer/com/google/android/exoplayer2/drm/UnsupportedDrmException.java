// Stand-in for ExoPlayer's com.google.android.exoplayer2.drm.UnsupportedDrmException (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.drm;

/** The DRM scheme is not supported here. */
public class UnsupportedDrmException extends Exception {

    public UnsupportedDrmException() {
        super("Unsupported DRM scheme");
    }
}
