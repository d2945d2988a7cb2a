// Stand-in for ExoPlayer's com.google.android.exoplayer2.drm.DrmSession (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.drm;

/** A DRM session. */
public interface DrmSession {

    /** A failure of a DRM session, with an error code. */
    class DrmSessionException extends java.io.IOException {

        public final int errorCode;

        public DrmSessionException(Throwable cause, int errorCode) {
            super(cause);
            this.errorCode = errorCode;
        }
    }
}
