// Stand-in for ExoPlayer's com.google.android.exoplayer2.util.GlUtil (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.util;

/** OpenGL helpers. */
public final class GlUtil {

    private GlUtil() {
    }

    /** An OpenGL or EGL call failed. */
    public static final class GlException extends Exception {

        public GlException(String message) {
            super(message);
        }
    }
}
