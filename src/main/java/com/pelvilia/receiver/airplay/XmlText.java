package com.pelvilia.receiver.airplay;

/** Message helpers under the name some callers use; the work is in {@link AirPlayStatusCodes}. */
public final class XmlText {
    private XmlText() {
    }

    public static String appendValue(StringBuilder builder, Object value, String tail) {
        return AirPlayStatusCodes.appendValue(builder, value, tail);
    }
}
