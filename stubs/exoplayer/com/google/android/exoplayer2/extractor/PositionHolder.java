// Stand-in for ExoPlayer's com.google.android.exoplayer2.extractor.PositionHolder (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.extractor;

/** Holds the position that an extractor asks the next read to start from. */
public final class PositionHolder {

    public long position;
}
