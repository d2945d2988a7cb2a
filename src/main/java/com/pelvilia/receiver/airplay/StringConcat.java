package com.pelvilia.receiver.airplay;

/** Message helpers under the name some callers use; the work is in {@link AirPlayStatusCodes}. */
public final class StringConcat {
    private StringConcat() {
    }

    public static StringBuilder beginFields(String first, Object value, String next) {
        return AirPlayStatusCodes.concat(first, value, next);
    }
}
