package app.castplayer;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/** Shared small helpers of the player: platform level, time units, searches over sorted times. */
public final class Util {

    /** The platform's API level; the same value is read under the names below. */
    public static final int SDK_INT = Build.VERSION.SDK_INT;
    public static final int SDK_VERSION = SDK_INT;
    public static final int sdkInt = SDK_INT;
    public static final int apiLevel = SDK_INT;

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /** CRC-8 table of polynomial 0x07 (as FLAC frame headers use), indexed by crc ^ byte. */
    public static final int[] CRC8_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
            CRC8_TABLE[i] = crc;
        }
    }

    private static final long TIME_UNSET = -9223372036854775807L;

    private Util() {
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }

    /** timestamp * multiplier / divisor without overflowing where the exact result fits. */
    public static long scaleLargeTimestamp(long timestamp, long multiplier, long divisor) {
        if (divisor >= multiplier && (divisor % multiplier) == 0) {
            return timestamp / (divisor / multiplier);
        } else if (divisor < multiplier && (multiplier % divisor) == 0) {
            return timestamp * (multiplier / divisor);
        } else {
            return (long) ((double) timestamp * ((double) multiplier / divisor));
        }
    }

    /** Milliseconds to microseconds; the unset time stays unset. */
    public static long msToUs(long timeMs) {
        return timeMs == TIME_UNSET || timeMs == Long.MIN_VALUE ? timeMs : timeMs * 1000;
    }

    /** Closes, ignoring an IOException; null is allowed. */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    public static String fromUtf8Bytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static final java.util.regex.Pattern XS_DATE_TIME = java.util.regex.Pattern.compile(
            "(\\d\\d\\d\\d)-(\\d\\d)-(\\d\\d)[Tt](\\d\\d):(\\d\\d):(\\d\\d)(\\.\\d+)?([Zz]|[+-]\\d\\d:?\\d\\d)?");

    /** Milliseconds since the epoch of an xs:dateTime such as 2024-01-02T03:04:05.250Z (no zone means UTC). */
    public static long parseXsDateTime(String value) throws com.google.android.exoplayer2.ParserException {
        java.util.regex.Matcher matcher = XS_DATE_TIME.matcher(value.trim());
        if (!matcher.matches()) {
            throw com.google.android.exoplayer2.ParserException.b("Invalid date/time format: " + value, null);
        }
        java.util.Calendar calendar = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("GMT"));
        calendar.clear();
        calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1,
                Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)),
                Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6)));
        long timeMs = calendar.getTimeInMillis();
        if (matcher.group(7) != null) {
            timeMs += Math.round(Double.parseDouble("0" + matcher.group(7)) * 1000);
        }
        String zone = matcher.group(8);
        if (zone != null && zone.length() > 1) {
            int sign = zone.charAt(0) == '-' ? -1 : 1;
            String digits = zone.substring(1).replace(":", "");
            int offsetMinutes = Integer.parseInt(digits.substring(0, 2)) * 60 + Integer.parseInt(digits.substring(2));
            timeMs -= sign * offsetMinutes * 60000L;
        }
        return timeMs;
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** A handler on the calling thread's looper (the main looper when the thread has none). */
    public static Handler createHandler(Handler.Callback callback) {
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper(), callback);
    }

    public static String trackTypeName(int trackType) {
        switch (trackType) {
            case -2: return "none";
            case -1: return "unknown";
            case 0: return "default";
            case 1: return "audio";
            case 2: return "video";
            case 3: return "text";
            case 4: return "image";
            case 5: return "metadata";
            case 6: return "camera motion";
            default: return trackType >= 10000 ? "custom (" + trackType + ")" : "?";
        }
    }

    /**
     * Index of the first element greater than {@code value} (or equal to it, the first such, when
     * {@code inclusive}); {@code array.length} when there is none.
     */
    public static int binarySearch(long[] array, long value, boolean inclusive) {
        int low = 0;
        int high = array.length;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (array[mid] < value || (!inclusive && array[mid] == value)) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    public static int binarySearchCeil(long[] array, long value, boolean inclusive) {
        return binarySearch(array, value, inclusive);
    }

    public static int ceilIndex(long[] array, long value, boolean inclusive) {
        return binarySearch(array, value, inclusive);
    }

    /**
     * Index of the last element at or before {@code value}; -1 when there is none, or 0 when
     * {@code stayInBounds}.
     */
    public static int floorIndex(long[] array, long value, boolean stayInBounds) {
        int index = binarySearch(array, value, false) - 1;
        return stayInBounds ? Math.max(0, index) : index;
    }

    /** {@link #floorIndex} over a sorted list. */
    public static <T extends Comparable<? super T>> int floorIndexInList(List<? extends T> list, T value, boolean stayInBounds) {
        int low = 0;
        int high = list.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (list.get(mid).compareTo(value) <= 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        int index = low - 1;
        return stayInBounds ? Math.max(0, index) : index;
    }
}
