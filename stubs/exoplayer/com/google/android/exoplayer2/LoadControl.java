// Stand-in for ExoPlayer's com.google.android.exoplayer2.LoadControl (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2;

/** Decides how much media a player buffers. */
public interface LoadControl {
}
