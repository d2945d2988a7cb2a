// Stand-in for ExoPlayer's com.google.android.exoplayer2.ExoPlaybackException (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2;

/** A failure inside the player. */
public class ExoPlaybackException extends PlaybackException {

    public ExoPlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }
}
