package com.pelvilia.receiver.airplay;

/** Message helpers under the name some callers use; the work is in {@link AirPlayStatusCodes}. */
public final class StringBuilders {
    private StringBuilders() {
    }

    public static String finish(StringBuilder builder, Object value, String tail) {
        return AirPlayStatusCodes.appendAndClose(builder, value, tail);
    }
}
