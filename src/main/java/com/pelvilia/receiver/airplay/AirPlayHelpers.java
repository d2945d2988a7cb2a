package com.pelvilia.receiver.airplay;

/** Message helpers under the name some callers use; the work is in {@link AirPlayStatusCodes}. */
public final class AirPlayHelpers {
    private AirPlayHelpers() {
    }

    public static int ordinalOf(int code) {
        return AirPlayStatusCodes.ordinalOf(code);
    }

    public static StringBuilder builder(String first, Object value, String next) {
        return AirPlayStatusCodes.concat(first, value, next);
    }
}
