package com.pelvilia.receiver.player.exolegacy;

/** ReceiverConstants' text helpers under the names the extension service and the player view use. */
public final class TextUtil {
    private TextUtil() {
    }

    /** Appends first and then second to sb and returns the whole text. */
    public static String concat(String first, String second, StringBuilder sb) {
        return ReceiverConstants.appendTwoAndGet(first, second, sb);
    }

    /** A builder holding first and then second. */
    public static StringBuilder builder(String first, String second) {
        return ReceiverConstants.builderOf(first, second);
    }
}
