package com.pelvilia.receiver.airplay;

/** Message helpers under the name some callers use; the work is in {@link AirPlayStatusCodes}. */
public final class LogText {
    private LogText() {
    }

    public static StringBuilder start(String first, Object value, String next) {
        return AirPlayStatusCodes.concat(first, value, next);
    }

    public static StringBuilder builder(String first, Object value, String next) {
        return AirPlayStatusCodes.concat(first, value, next);
    }
}
