// Stand-in for ExoPlayer's com.google.android.exoplayer2.C (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2;

/** Constants. */
public final class C {

    /** A time that is not set. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
