package com.pelvilia.receiver.airplay;

/** Message helpers under the name some callers use; the work is in {@link AirPlayStatusCodes}. */
public final class StringHelpers {
    private StringHelpers() {
    }

    public static String appendAndBuild(StringBuilder builder, Object value, String tail) {
        return AirPlayStatusCodes.appendAndBuild(builder, value, tail);
    }
}
