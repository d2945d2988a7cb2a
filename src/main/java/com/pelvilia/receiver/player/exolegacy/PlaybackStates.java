package com.pelvilia.receiver.player.exolegacy;

/** The media operation status test under the name the extension service's replay checks use. */
public final class PlaybackStates {
    private PlaybackStates() {
    }

    /** Whether a media operation status is final (ReceiverConstants.isFinished). */
    public static boolean isTerminal(int status) {
        return ReceiverConstants.isFinished(status);
    }
}
