// Stand-in for ExoPlayer's com.google.android.exoplayer2.PlaybackException (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2;

/** A failure of playback, with an error code. */
public class PlaybackException extends Exception {

    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
