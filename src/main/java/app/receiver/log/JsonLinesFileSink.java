/*
 * Buffers events that pass the minimum severity as JSON lines in memory and appends them to
 * rotating files in logDir once a batch count, byte limit or severity-based deadline is reached.
 * setListener formats and buffers each event, flush hands the buffer to writeBytes, and writeBytes
 * picks or opens the file and then prunes old and surplus files. reset and close count references,
 * and the file stream is closed only when the count drops to zero. After a failed write, events
 * are dropped for one second. Mutable state is guarded by the object monitor, while flushDeadline
 * is volatile so getPosition can read it without locking.
 */
package app.receiver.log;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;

import app.cast.CastChannel;
import app.cast.SafeLogEvent;
import app.image.FileModifiedComparator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Writes each receiver diagnostic as one schema-versioned JSON object per line. */
public final class JsonLinesFileSink implements CastChannel {

    static final String JSONL_FILE_PREFIX = "receiver-";
    static final String JSONL_FILE_EXTENSION = ".jsonl";

    private static final String ORIGIN = "receiver-android";
    private static final long CLEANUP_INTERVAL_MILLIS = 60_000L;
    private static final long MINIMUM_FILE_BYTES = 1024L;
    private static final long RETRY_BACKOFF_NANOS = 1_000_000_000L;
    private static final int BUFFER_LIMIT = 16 * 1024;
    private static final int BATCH_LIMIT = 64;
    private static final long INFO_FLUSH_NANOS = 250_000_000L;
    private static final long ERROR_FLUSH_NANOS = 50_000_000L;

    private final File logDir;
    private final int minLevel;
    private final long maxFileBytes;
    private final int bufferLimit;
    private final int maxFiles;
    private final long maxAgeMillis;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(BUFFER_LIMIT);
    private final AtomicInteger openRefs = new AtomicInteger();

    private FileOutputStream stream;
    private int fileIndex;
    private int pendingCount;
    private long currentFileSize;
    private long fileOpenedMillis;
    private long lastCleanupMillis;
    private volatile long flushDeadline;
    private long retryAfterNanos;
    private File currentFile;
    private boolean closed;

    public JsonLinesFileSink(File logDir, int minLevel, long maxFileBytes, int maxFiles, long maxAgeMillis) {
        this.logDir = logDir;
        // Level 0 defaults to level 3 (WARN).
        this.minLevel = minLevel == 0 ? 3 : minLevel;
        // A floor of 1024 bytes per file, and a buffer no larger than one file, so a single flush
        // fits in a fresh file. For example, maxFileBytes 4096 gives bufferLimit 4096.
        this.maxFileBytes = Math.max(MINIMUM_FILE_BYTES, maxFileBytes);
        this.bufferLimit = (int) Math.min(BUFFER_LIMIT, this.maxFileBytes);
        this.maxFiles = Math.max(1, maxFiles);
        // A negative age becomes 0, which turns off both age-based rotation and age-based
        // deletion.
        this.maxAgeMillis = Math.max(0L, maxAgeMillis);
    }

    @Override
    public void reset() {
        openRefs.incrementAndGet();
    }

    @Override
    public void close() {
        // Drops one reference, if any is held.
        while (true) {
            // Compare-and-set retry loop that decrements without ever going below zero, even when
            // close runs more times than reset.
            int refs = openRefs.get();
            if (refs == 0 || openRefs.compareAndSet(refs, refs - 1)) {
                break;
            }
        }
        synchronized (this) {
            flush();
            // The file closes only when no reference remains, and later events are then dropped
            // until reset is called again.
            if (openRefs.get() <= 0) {
                closed = true;
                try {
                    FileOutputStream current = stream;
                    stream = null;
                    if (current != null) {
                        current.close();
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @Override
    public synchronized void flush() {
        // With nothing buffered, the deadline is cleared so getPosition reports 0.
        if (pendingCount == 0) {
            flushDeadline = 0L;
            return;
        }
        try {
            byte[] pending = buffer.toByteArray();
            writeBytes(pending);
        } catch (Throwable ignored) {
            // Dropping the stream after a failure makes the next write open a fresh file.
            try {
                FileOutputStream current = stream;
                stream = null;
                if (current != null) {
                    current.close();
                }
            } catch (Throwable closeError) {
            }
            retryAfterNanos = System.nanoTime() + RETRY_BACKOFF_NANOS;
        } finally {
            // The buffer is cleared even when the write fails, so a failed batch is lost, not
            // retried.
            buffer.reset();
            pendingCount = 0;
            flushDeadline = 0L;
        }
    }

    @Override
    public synchronized void setListener(SafeLogEvent event) {
        if (!isSupported(event.severity)) {
            return;
        }
        if (openRefs.get() > 0) {
            closed = false;
        }
        if (closed) {
            return;
        }
        // The subtraction keeps the comparison correct if System.nanoTime values wrap around.
        if (retryAfterNanos != 0L && System.nanoTime() - retryAfterNanos < 0L) {
            return;
        }
        String line = toJsonLine(event) + "\n";
        byte[] bytes = line.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // A line longer than 64 KiB or than a whole file can never be written, so it is dropped.
        if (bytes.length > 65536 || bytes.length > maxFileBytes) {
            return;
        }
        // Flushing first keeps the buffer within bufferLimit. That flush can fail and start a
        // backoff, which is why the check is repeated below.
        if (pendingCount > 0 && buffer.size() + bytes.length > bufferLimit) {
            flush();
        }
        if (retryAfterNanos != 0L && System.nanoTime() - retryAfterNanos < 0L) {
            return;
        }
        buffer.write(bytes, 0, bytes.length);
        pendingCount++;

        long now = System.nanoTime();
        // Level 4 (ERROR) is flushed sooner.
        long deadline = now + (event.severity == 4 ? ERROR_FLUSH_NANOS : INFO_FLUSH_NANOS);
        // Keeps the earliest deadline. For example, if an INFO line is due at now+250 ms and an
        // ERROR arrives, its now+50 ms deadline replaces it.
        if (flushDeadline == 0L || deadline - flushDeadline < 0L) {
            flushDeadline = deadline;
        }
        // The deadline is checked only when an event arrives, so buffered lines wait for the next
        // event, a flush or a close.
        if (pendingCount >= BATCH_LIMIT || buffer.size() >= bufferLimit
                || System.nanoTime() - flushDeadline >= 0L) {
            flush();
        }
    }

    @Override
    public long getPosition() {
        // The earliest pending flush deadline in System.nanoTime terms, or 0 when nothing is
        // buffered.
        return flushDeadline;
    }

    @Override
    public boolean isSupported(int level) {
        // Level 0 is never accepted. Other levels are compared by severity rank, not by raw
        // number.
        return level != 0
                && (minLevel == 0
                || AirPlayStatusCodes.severityRank(level) >= AirPlayStatusCodes.severityRank(minLevel));
    }

    private void writeBytes(byte[] bytes) throws IOException {
        long now = System.currentTimeMillis();
        // Age rotation: a file open longer than maxAgeMillis is closed so a new one is started.
        if (stream != null && maxAgeMillis > 0L && now - fileOpenedMillis > maxAgeMillis) {
            FileOutputStream old = stream;
            stream = null;
            if (old != null) {
                old.close();
            }
            currentFile = null;
        }
        // Size rotation. For example, with 4000 bytes already written, a 200-byte batch and a
        // maxFileBytes of 4096, a new file is opened.
        boolean opened = stream == null || currentFileSize + bytes.length > maxFileBytes;
        if (opened) {
            FileOutputStream old = stream;
            stream = null;
            if (old != null) {
                old.close();
            }
            // isDirectory is checked again because mkdirs returns false when the directory appears
            // by other means in between.
            if (!logDir.isDirectory() && !logDir.mkdirs() && !logDir.isDirectory()) {
                throw new IOException("Log directory unavailable");
            }
            // fileIndex keeps names distinct when two files are opened within the same
            // millisecond.
            currentFile = new File(logDir,
                    JSONL_FILE_PREFIX + now + '-' + fileIndex++ + JSONL_FILE_EXTENSION);
            stream = new FileOutputStream(currentFile, true);
            // Append mode, with the size taken from the channel, so any existing content counts
            // toward maxFileBytes.
            currentFileSize = stream.getChannel().size();
            fileOpenedMillis = now;
        }
        stream.write(bytes);
        currentFileSize += bytes.length;
        // Cleanup runs after each new file and otherwise at most once a minute.
        if (opened || lastCleanupMillis == 0L || now - lastCleanupMillis >= CLEANUP_INTERVAL_MILLIS) {
            File[] files = logDir.listFiles(new ReceiverLogFilter());
            if (files == null) {
                files = new File[0];
            }
            for (File candidate : files) {
                // The current file is spared while its stream is open.
                if ((stream == null || !candidate.equals(currentFile))
                        && maxAgeMillis > 0L && now - candidate.lastModified() > maxAgeMillis) {
                    deleteLogFile(candidate);
                }
            }
            files = logDir.listFiles(new ReceiverLogFilter());
            if (files == null) {
                files = new File[0];
            }
            // Deletes from the front of the comparator's order until at most maxFiles remain,
            // skipping the current file. remaining is decremented even when the delete fails.
            java.util.Arrays.sort(files, new FileModifiedComparator(1));
            int remaining = files.length;
            for (File candidate : files) {
                if (remaining <= maxFiles) {
                    break;
                }
                if (!candidate.equals(currentFile)) {
                    deleteLogFile(candidate);
                    remaining--;
                }
            }
            lastCleanupMillis = now;
        }
    }

    /** Deletes the file only if it is a log file directly inside the log directory. */
    private void deleteLogFile(File candidate) {
        try {
            File canonicalRoot = logDir.getCanonicalFile();
            File canonicalCandidate = candidate.getCanonicalFile();
            // Canonical paths resolve links and relative segments, so only a prefixed .jsonl file
            // whose real parent is the log directory gets deleted.
            if (!canonicalRoot.equals(canonicalCandidate.getParentFile())
                    || !canonicalCandidate.getName().startsWith(JSONL_FILE_PREFIX)
                    || !canonicalCandidate.getName().endsWith(JSONL_FILE_EXTENSION)) {
                return;
            }
            canonicalCandidate.delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Every value, including schema, level and timestamps, is written as a JSON string in a fixed
     * order. Detail entries follow with keys prefixed by "field.".
     */
    private static String toJsonLine(SafeLogEvent entry) {
        StringBuilder b = new StringBuilder(512);
        b.append('{');
        appendJsonField("schema", "1", b);
        appendJsonField("origin", ORIGIN, b);
        appendJsonField("level", levelText(entry.severity), b);
        appendJsonField("module", entry.module, b);
        appendJsonField("event", entry.event, b);
        appendJsonField("message", entry.message, b);
        appendJsonField("wallTimeMs", Long.toString(entry.timestampMillis), b);
        appendJsonField("elapsedRealtimeMs", Long.toString(entry.monotonicMillis), b);
        appendJsonField("thread", entry.threadName, b);
        appendJsonField("sessionId", entry.summary, b);
        appendJsonField("mediaId", entry.category, b);
        appendJsonField("route", entry.source, b);
        appendJsonField("errorCode", entry.trace, b);
        appendJsonField("throwable", entry.payload, b);
        for (Map.Entry<String, String> entryValue : ((Map<String, String>) entry.details).entrySet()) {
            appendJsonField("field." + entryValue.getKey(), entryValue.getValue(), b);
        }
        b.append('}');
        return b.toString();
    }

    private static String levelText(int level) {
        switch (level) {
            case 4:
                return "ERROR";
            case 3:
                return "WARN";
            case 2:
                return "INFO";
            case 1:
                return "DEBUG";
            default:
                // Any severity outside 1 to 4 throws a NullPointerException out of setListener.
                throw new NullPointerException();
        }
    }

    private static void appendJsonField(String name, String value, StringBuilder b) {
        // A length above 1 means a field already follows the opening brace, so a comma is needed.
        if (b.length() > 1) {
            b.append(',');
        }
        b.append('"');
        appendEscaped(b, name);
        b.append("\":\"");
        appendEscaped(b, value);
        b.append('"');
    }

    private static void appendEscaped(StringBuilder b, String value) {
        // Null is written as an empty string.
        String safe = value == null ? "" : value;
        for (int i = 0; i < safe.length(); i++) {
            char c = safe.charAt(i);
            if (c == '\\' || c == '"') {
                b.append('\\').append(c);
                continue;
            }
            if (c < 0x20) {
                b.append("\\u00")
                        .append("0123456789abcdef".charAt(c >>> 4))
                        .append("0123456789abcdef".charAt(c & 0xF));
                continue;
            }
            b.append(c);
        }
    }
}
