package com.pelvilia.receiver.player.exolegacy;

/** ReceiverConstants' builder helper under the name PlaybackSession's window-fullscreen request uses. */
public final class Builders {
    private Builders() {
    }

    /** Appends first and then second to sb and returns the whole text. */
    public static String appendAndBuild(String first, String second, StringBuilder sb) {
        return ReceiverConstants.appendTwoAndGet(first, second, sb);
    }
}
