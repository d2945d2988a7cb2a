package com.pelvilia.receiver.player.exolegacy;

/** Text joining for the player view's debug label. */
public final class StringUtil {
    private StringUtil() {
    }

    /** The three texts joined in order. */
    public static String concat(String first, String second, String third) {
        return first + second + third;
    }
}
