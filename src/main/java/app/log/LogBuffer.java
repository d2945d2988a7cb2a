/*
 * Keeps a capped in-memory log of receiver events and serves it as sequence-numbered pages or as a
 * plain-text dump. setListener turns each event into a level, sanitized text and, for quiet
 * messages, a dedupe key with volatile values masked; coalesce folds a repeat into its earlier
 * entry, otherwise a new entry is appended and the oldest are evicted. queryBatch filters entries
 * and pages them after a cursor, before a cursor or from the tail, while lookupName formats recent
 * matches line by line. configure, appends, clears and queries synchronize on the instance.
 */
package app.log;

import app.cast.BacklogReport;
import app.cast.CastChannel;
import app.cast.FeedbackBuffer;
import app.cast.LogEntryInfo;
import app.cast.LogSink;
import app.cast.SafeLogEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

public final class LogBuffer implements CastChannel, FeedbackBuffer, LogSink {
    /**
     * These patterns mask request ids, ip:port remotes, timing fields and counter fields to * in
     * dedupe keys, so messages differing only in those values coalesce.
     */
    public static final Pattern REQUEST_ID = Pattern.compile("requestId=\\d+");
    public static final Pattern REMOTE_ADDRESS = Pattern.compile("remote=([0-9]{1,3}\\.){3}[0-9]{1,3}:\\d+");
    public static final Pattern TIMING_FIELD = Pattern.compile("(durationMs|writeMs|readMs|bodyReadMs|parseMs|routeMs|soapHandlerMs|responseBuildMs|elapsedMs|lastPacketAgeMs|ageMs)=\\d+");
    public static final Pattern COUNTER_FIELD = Pattern.compile("(active|max|responses|responseBytes|contentLength|port)=\\d+");
    /**
     * Kept in ascending lastSeq order, since new entries take the next seq and coalesce moves an
     * updated entry to the end; the paging walks in queryBatch depend on this order.
     */
    public final ArrayList<LogEntry> entries = new ArrayList<>();
    /**
     * Default cap; configure never lets it fall below 100.
     */
    public int maxEntries = 2000;
    public boolean enabled;
    /**
     * Last sequence number handed out; a coalesced repeat also consumes one, so numbers stay
     * unique and increasing.
     */
    public long lastSeq;

    /**
     * With a page, true if any entry's lastSeq is past the page's last, e.g. a page ending at 49
     * and an entry at 60; with an empty page, true if any entry has lastSeq at or above sinceSeq.
     */
    public static boolean hasNewer(long sinceSeq, ArrayList<LogEntry> allEntries, ArrayList<LogEntry> page) {
        if (!page.isEmpty()) {
            long beforeSeq = page.get(page.size() - 1).lastSeq;
            Iterator<LogEntry> it = allEntries.iterator();
            while (it.hasNext()) {
                if (it.next().lastSeq > beforeSeq) {
                    return true;
                }
            }
            return false;
        }
        Iterator<LogEntry> it2 = allEntries.iterator();
        while (it2.hasNext()) {
            if (it2.next().lastSeq >= sinceSeq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flattens line breaks to spaces, trims and cuts to maxLength plus "..."; with 5, "ab\ncdefg "
     * becomes "ab cd...", so output may run three characters over.
     */
    public static String sanitize(int maxLength, String value) {
        String safe = value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').trim();
        return safe.length() > maxLength ? safe.substring(0, maxLength) + "..." : safe;
    }

    // Folds a repeat of the same message within 30 s into the matching entry and moves it to the end.
    public final boolean coalesce(long receivedAtMs, long uptimeMs, long nowMs, long seq, String key) {
        // Searches newest first; a match needs an equal key and a new uptime 0 to 30000 ms later,
        // so 25000 ms merges while 31000 ms or a backward clock does not and the caller appends
        // instead.
        for (int i = this.entries.size() - 1; i >= 0; i--) {
            LogEntry existing = this.entries.get(i);
            long ageMs = uptimeMs - existing.lastUptimeMs;
            if (key.equals(existing.dedupeKey) && ageMs >= 0 && ageMs <= 30000) {
                existing.lastSeq = seq;
                existing.lastTimestampMs = receivedAtMs;
                existing.lastUptimeMs = uptimeMs;
                existing.wallClockMs = nowMs;
                existing.repeatCount++;
                this.entries.remove(i);
                this.entries.add(existing);
                return true;
            }
        }
        return false;
    }

    /**
     * Disabling drops every entry; enabling applies the new cap, e.g. 50 becomes 100, and removes
     * the oldest entries beyond it.
     */
    public void configure(int maxEntries, boolean receiving) {
        synchronized (this) {
            this.enabled = receiving;
            this.maxEntries = Math.max(100, maxEntries);
            if (!receiving) {
                this.entries.clear();
                return;
            }
            while (this.entries.size() > this.maxEntries) {
                this.entries.remove(0);
            }
        }
    }

    @Override
    public void clear() {
        synchronized (this) {
            this.entries.clear();
        }
    }

    @Override
    public int size() {
        int size;
        synchronized (this) {
            size = this.entries.size();
        }
        return size;
    }

    @Override
    public BacklogReport queryBatch(int legacyLimit, long beforeSeq, long afterSeq, String filter) {
        synchronized (this) {
            // A limit of 0 or less means 300, and any limit is capped at 500, so 800 gives 500.
            int limit = Math.min(Math.max(1, legacyLimit <= 0 ? 300 : legacyLimit), 500);
            String value = filter == null ? "" : filter.trim();
            // Bounds come from the unfiltered buffer: oldest is the first entry's firstSeq, newest
            // the highest lastSeq.
            long oldestSeq = this.entries.isEmpty() ? 0L : this.entries.get(0).firstSeq;
            long newestSeq = 0;
            Iterator<LogEntry> it = this.entries.iterator();
            while (it.hasNext()) {
                LogEntry item = it.next();
                if (item.lastSeq > newestSeq) {
                    newestSeq = item.lastSeq;
                }
            }
            ArrayList<LogEntry> allEntries = new ArrayList<>();
            Iterator<LogEntry> it2 = this.entries.iterator();
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                LogEntry item2 = it2.next();
                if (value.length() == 0 || LogEntry.matches(item2, value)) {
                    allEntries.add(item2);
                }
            }
            ArrayList<LogEntry> result = new ArrayList<>(limit);
            boolean truncated = false;
            boolean hasNewer = false;
            // After-cursor mode returns the oldest matches past the cursor; hitting the limit with
            // more left sets hasNewer.
            if (afterSeq > 0) {
                Iterator<LogEntry> it3 = allEntries.iterator();
                while (true) {
                    if (!it3.hasNext()) {
                        break;
                    }
                    LogEntry item3 = it3.next();
                    if (item3.lastSeq > afterSeq) {
                        if (result.size() >= limit) {
                            hasNewer = true;
                            break;
                        }
                        result.add(item3);
                    }
                }
                // truncated here reports older matches: any before the first returned entry or,
                // for an empty page, any whose firstSeq is at or before the cursor.
                boolean hasOlder = false;
                if (!result.isEmpty()) {
                    long earliestReturnedSeq = result.get(0).lastSeq;
                    Iterator<LogEntry> it4 = allEntries.iterator();
                    while (true) {
                        if (!it4.hasNext()) {
                            break;
                        } else if (it4.next().lastSeq < earliestReturnedSeq) {
                            hasOlder = true;
                            break;
                        }
                    }
                } else {
                    Iterator<LogEntry> it5 = allEntries.iterator();
                    while (true) {
                        if (!it5.hasNext()) {
                            break;
                        } else if (it5.next().firstSeq <= afterSeq) {
                            hasOlder = true;
                            break;
                        }
                    }
                }
                truncated = hasOlder;
            } else if (beforeSeq > 0) {
                ArrayList<LogEntry> older = new ArrayList<>(limit);
                int i = allEntries.size() - 1;
                while (true) {
                    if (i < 0) {
                        break;
                    }
                    LogEntry item4 = allEntries.get(i);
                    if (item4.lastSeq >= beforeSeq) {
                        i--;
                    } else if (older.size() >= limit) {
                        truncated = true;
                        break;
                    } else {
                        older.add(item4);
                        i--;
                    }
                }
                for (int i2 = older.size() - 1; i2 >= 0; i2--) {
                    result.add(older.get(i2));
                }
                hasNewer = hasNewer(beforeSeq, allEntries, result);
            } else {
                // Tail mode returns the newest limit matches; with 350 matches and limit 300 it
                // starts at index 50 and sets truncated.
                int startIndex = Math.max(0, allEntries.size() - limit);
                truncated = startIndex > 0;
                for (int i3 = startIndex; i3 < allEntries.size(); i3++) {
                    result.add(allEntries.get(i3));
                }
                hasNewer = false;
            }
            ArrayList<LogEntryInfo> sampledEntries = new ArrayList<>(result.size());
            Iterator<LogEntry> it6 = result.iterator();
            while (it6.hasNext()) {
                sampledEntries.add(LogEntry.toInfo(it6.next()));
            }
            // The total is the filtered count; the last two values are the page's first and last
            // lastSeq, or 0 for an empty page.
            return new BacklogReport(sampledEntries, allEntries.size(), limit, value, oldestSeq, newestSeq, truncated, hasNewer, result.isEmpty() ? 0L : result.get(0).lastSeq, result.isEmpty() ? 0L : result.get(result.size() - 1).lastSeq);
        }
    }

    @Override
    public void setListener(SafeLogEvent event) {
        // Severity 1 to 4 maps to levels 3 to 6, printed as D, I, W and E; any other severity
        // throws NullPointerException.
        int severity = event.severity;
        int level;
        if (severity != 1) {
            if (severity != 2) {
                if (severity != 3) {
                    if (severity != 4) {
                        throw null;
                    }
                    level = 6;
                } else {
                    level = 5;
                }
            } else {
                level = 4;
            }
        } else {
            level = 3;
        }
        String rawMessage = event.describe();
        String throwableText = event.payload;
        long receivedAtMs = event.timestampMillis;
        long uptimeMs = event.monotonicMillis;
        // Every entry carries the fixed tag CastReceiver; message and throwable are cut to 2048
        // and 400 characters.
        String tag = sanitize(80, "CastReceiver");
        String message = sanitize(2048, rawMessage);
        String throwable = sanitize(400, throwableText);
        String normalized = "";
        if (level < 5 && (throwable == null || throwable.length() <= 0)) {
            // Masks volatile values so repeated messages share one dedupe key
            String masked = REQUEST_ID.matcher(message).replaceAll("requestId=*");
            masked = REMOTE_ADDRESS.matcher(masked).replaceAll("remote=*");
            masked = TIMING_FIELD.matcher(masked).replaceAll("$1=*");
            // For example "GET requestId=17 durationMs=42" gives the key "CastReceiver|GET
            // requestId=* durationMs=*".
            normalized = tag + '|' + COUNTER_FIELD.matcher(masked).replaceAll("$1=*");
        }
        synchronized (this) {
            if (this.enabled) {
                long nowMs = System.currentTimeMillis();
                // The seq is taken before coalescing so a merged repeat records it as its lastSeq.
                long seq = this.lastSeq + 1;
                if (normalized.length() > 0 && coalesce(receivedAtMs, uptimeMs, nowMs, seq, normalized)) {
                    this.lastSeq = seq;
                    return;
                }
                this.entries.add(new LogEntry(seq, receivedAtMs, uptimeMs, nowMs, level, tag, message, throwable, normalized));
                this.lastSeq = seq;
                // Appending past the cap evicts the oldest entries from the front.
                while (this.entries.size() > this.maxEntries) {
                    this.entries.remove(0);
                }
            }
        }
    }

    @Override
    public long getPosition() {
        return 0L;
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isEnabled() {
        synchronized (this) {
            return this.enabled;
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public String lookupName(int legacyLimit, String filter) {
        ArrayList<LogEntry> selected;
        synchronized (this) {
            int globalLimit = legacyLimit <= 0 ? this.maxEntries : Math.min(legacyLimit, this.maxEntries);
            int limit = Math.min(globalLimit, 300);
            String value = filter == null ? "" : filter.trim();
            ArrayList<LogEntry> chosen = new ArrayList<>(limit);
            for (int i = this.entries.size() - 1; i >= 0 && chosen.size() < limit; i--) {
                LogEntry item = this.entries.get(i);
                if (value.length() == 0 || LogEntry.matches(item, value)) {
                    chosen.add(item);
                }
            }
            selected = new ArrayList<>(chosen.size());
            for (int i2 = chosen.size() - 1; i2 >= 0; i2--) {
                selected.add(chosen.get(i2));
            }
        }
        StringBuilder out = new StringBuilder();
        Iterator<LogEntry> it = selected.iterator();
        while (it.hasNext()) {
            LogEntry item2 = it.next();
            StringBuilder line = new StringBuilder();
            // Timestamps use the first occurrence in the default time zone; repeated entries show
            // the seq range as first-last.
            line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(item2.firstTimestampMs))).append(" seq=").append(item2.firstSeq);
            if (item2.repeatCount > 1) {
                line.append("-").append(item2.lastSeq);
            }
            line.append(" level=");
            line.append(item2.level == 6 ? "E" : item2.level == 5 ? "W" : item2.level == 3 ? "D" : "I");
            line.append(" tag=").append(item2.tag).append(' ');
            line.append(item2.message);
            if (item2.repeatCount > 1) {
                line.append(" coalescedRepeatCount=").append(item2.repeatCount);
                line.append(" coalescedWindowMs=");
                // The window is the uptime span between first and last occurrence.
                line.append(item2.lastUptimeMs - item2.firstUptimeMs);
            }
            if (item2.throwable.length() > 0) {
                line.append(" throwable=").append(item2.throwable);
            }
            line.append('\n');
            String text = line.toString();
            // Output stops before the entry that would push it past 262144 characters and ends
            // with a truncation note instead.
            if (out.length() + text.length() > 262144) {
                out.append("[truncated: debug log response exceeded ");
                out.append(262144).append(" chars]\n");
                break;
            }
            out.append(text);
        }
        return out.toString();
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isSupported(int severity) {
        // Severity is ignored; every level is accepted while the buffer is enabled.
        return isEnabled();
    }
}
