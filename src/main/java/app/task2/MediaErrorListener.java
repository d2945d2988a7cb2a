/*
 * Maps MediaPlayer error callbacks, for the player a PrepareTask created, into a PlaybackError
 * reported through its SystemPlayer after moving it to state 9.
 */
package app.task2;

import android.media.MediaPlayer;

import app.capability.ErrorCategory;
import errors.PlaybackError;

/**
 * Turns a platform MediaPlayer error into an PlaybackError. By its position in onError, seekDelta
 * carries the what code and bufferingDelta the extra code.
 */
public final class MediaErrorListener implements MediaPlayer.OnErrorListener {

    public final PrepareTask owner;

    public MediaErrorListener(PrepareTask outer) {
        this.owner = outer;
    }

    /**
     * Callbacks are swallowed when the gate is closed, the player is not the controller's current
     * one, or the state is 10. A what of 100 wins over any extra; then -1004, -1007, -1010 and
     * -110 select network, decode, unsupported-format and timeout errors. For example, what=1 with
     * extra=-1004 becomes SYSTEM_PLAYER_ERROR_IO. Returning true keeps MediaPlayer from also
     * calling the completion listener.
     */
    @Override
    public final boolean onError(MediaPlayer player, int seekDelta, int bufferingDelta) {
        PrepareTask site = owner;
        if (!site.controller.isGateOpen()
                || player != site.controller.mediaPlayer
                || site.controller.playbackState == 10) {
            return true;
        }
        site.controller.playbackState = 9;
        String errorText = "System MediaPlayer error what=" + seekDelta + " extra=" + bufferingDelta;
        PlaybackError error;
        if (seekDelta == 100) {
            error = new PlaybackError(
                    ErrorCategory.PLAYER_INTERNAL,
                    "SYSTEM_PLAYER_ERROR_SERVER_DIED",
                    errorText,
                    null,
                    1);
        } else if (bufferingDelta == -1004) {
            error = new PlaybackError(
                    ErrorCategory.NETWORK,
                    "SYSTEM_PLAYER_ERROR_IO",
                    errorText,
                    null,
                    1);
        } else if (bufferingDelta == -1007) {
            error = new PlaybackError(
                    ErrorCategory.DECODE,
                    "SYSTEM_PLAYER_ERROR_MALFORMED",
                    errorText,
                    null,
                    1);
        } else if (bufferingDelta == -1010) {
            error = new PlaybackError(
                    ErrorCategory.FORMAT_UNSUPPORTED,
                    "SYSTEM_PLAYER_ERROR_UNSUPPORTED",
                    errorText,
                    null,
                    1);
        } else if (bufferingDelta == -110) {
            error = new PlaybackError(
                    ErrorCategory.NETWORK,
                    "SYSTEM_PLAYER_ERROR_TIMED_OUT",
                    errorText,
                    null,
                    1);
        } else {
            error = new PlaybackError(
                    ErrorCategory.PLAYER_INTERNAL,
                    "SYSTEM_PLAYER_ERROR",
                    errorText,
                    null,
                    1);
        }
        site.controller.reportError(error);
        return true;
    }
}
