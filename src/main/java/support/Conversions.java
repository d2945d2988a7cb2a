package support;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Value conversions. */
public final class Conversions {

    private static final Pattern XS_DATE_TIME = Pattern.compile(
            "(\\d\\d\\d\\d)-(\\d\\d)-(\\d\\d)[Tt](\\d\\d):(\\d\\d):(\\d\\d)(\\.\\d+)?([Zz]|([+-])(\\d\\d):?(\\d\\d))?");

    private Conversions() {
    }

    /**
     * An xs:dateTime such as "2024-05-01T12:30:00.250Z" as milliseconds since the epoch; a time
     * without a zone is UTC.
     */
    public static long parseDateTime(String value) throws com.google.android.exoplayer2.ParserException {
        Matcher m = value == null ? null : XS_DATE_TIME.matcher(value.trim());
        if (m == null || !m.matches()) {
            throw com.google.android.exoplayer2.ParserException.a("Invalid date/time format: " + value, null);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long timeMs;
        try {
            timeMs = format.parse(m.group(1) + "-" + m.group(2) + "-" + m.group(3) + "T" + m.group(4) + ":" + m.group(5) + ":" + m.group(6)).getTime();
        } catch (ParseException e) {
            throw com.google.android.exoplayer2.ParserException.a("Invalid date/time format: " + value, e);
        }
        if (m.group(7) != null) {
            timeMs += Math.round(Double.parseDouble("0" + m.group(7)) * 1000);
        }
        if (m.group(9) != null) {
            int offsetMinutes = Integer.parseInt(m.group(10)) * 60 + Integer.parseInt(m.group(11));
            timeMs -= ("-".equals(m.group(9)) ? -1 : 1) * offsetMinutes * 60_000L;
        }
        return timeMs;
    }
}
