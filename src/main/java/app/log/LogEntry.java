/*
 * One log record that absorbs repeats: the first fields fix the first occurrence, while lastSeq,
 * lastTimestampMs, lastUptimeMs, wallClockMs and repeatCount are advanced by LogBuffer.coalesce.
 */
package app.log;

import app.cast.LogEntryInfo;

import java.util.Locale;

public final class LogEntry {
    public final long firstSeq;
    public long lastSeq;
    public final long firstTimestampMs;
    public long lastTimestampMs;
    public final long firstUptimeMs;
    public long lastUptimeMs;
    public long wallClockMs;
    public int repeatCount;
    public final int level;
    public final String tag;
    public final String message;
    public final String throwable;
    public final String dedupeKey;

    /**
     * Starts with repeatCount 1 and first and last values equal; time sets both timestamps,
     * windowStart both uptimes and endTime the wall clock.
     */
    public LogEntry(long seq, long time, long windowStart, long endTime, int level, String tag, String message, String throwable, String dedupeKey) {
        this.repeatCount = 1;
        this.firstSeq = seq;
        this.lastSeq = seq;
        this.firstTimestampMs = time;
        this.lastTimestampMs = time;
        this.firstUptimeMs = windowStart;
        this.lastUptimeMs = windowStart;
        this.wallClockMs = endTime;
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;
        this.dedupeKey = dedupeKey;
    }

    /**
     * A non-empty filter never matches entries whose message contains path=/debug/logs; otherwise
     * matching is a case-insensitive substring test over tag, message and throwable using
     * Locale.ROOT.
     */
    public static boolean matches(LogEntry entry, String normalized) {
        if (normalized.length() > 0 && entry.message.contains("path=/debug/logs")) {
            return false;
        }
        Locale locale = Locale.ROOT;
        String lower = normalized.toLowerCase(locale);
        return entry.tag.toLowerCase(locale).contains(lower) || entry.message.toLowerCase(locale).contains(lower) || entry.throwable.toLowerCase(locale).contains(lower);
    }

    public static LogEntryInfo toInfo(LogEntry entry) {
        // Level 6 maps to E, 5 to W, 3 to D and anything else to I, the same letters lookupName
        // prints.
        int i = entry.level;
        return new LogEntryInfo(entry.firstSeq, entry.lastSeq, entry.firstTimestampMs, entry.lastTimestampMs, i == 6 ? "E" : i == 5 ? "W" : i == 3 ? "D" : "I", entry.tag, entry.message, entry.throwable, entry.repeatCount, entry.firstUptimeMs, entry.lastUptimeMs, entry.wallClockMs);
    }
}
