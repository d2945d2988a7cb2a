/*
 * Writes one startup record, with an optional exception chain, to a size-capped log under the
 * app's files directory, rotating into one older file. A caller builds it with the record's values
 * and runs it; the shared ErrorReporter.errorCount both counts failed writes and is printed in
 * each record.
 */
package app.update;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Appends one startup record to files/startup-evidence/current.log. Every failure only increments
 * ErrorReporter.errorCount, so nothing is ever thrown back to the caller.
 */
public final class StartupEvidenceLogger implements Runnable {
    public final long wallMillis;
    public final long elapsedMillis;
    public final String stage;
    public final Throwable error;
    public final Context context;

    public StartupEvidenceLogger(long wallMillis, long elapsedMillis, String stage, Throwable error, Context context) {
        this.wallMillis = wallMillis;
        this.elapsedMillis = elapsedMillis;
        this.stage = stage;
        this.error = error;
        this.context = context;
    }

    @Override
    public final void run() {
        // The count goes into the header before this run can add its own failure, so a record
        // shows drops from earlier attempts only.
        AtomicLong dropped = ErrorReporter.errorCount;
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("wall=").append(wallMillis)
                    .append(" elapsed=").append(elapsedMillis)
                    .append(" build=").append("20261126-154838-60d1c233")
                    .append(" stage=").append(stage)
                    .append(" dropped=").append(dropped.get());
            Throwable current = error;
            int depth = 0;
            // At most three throwables are printed, the error and two causes, each with at most 12
            // frames; a 20-frame error with a 5-frame cause yields 12 then 5 frame lines.
            while (current != null && depth < 3) {
                builder.append(depth == 0 ? " error=" : "\n caused-by=").append(current.getClass().getName());
                StackTraceElement[] frames = current.getStackTrace();
                int limit = Math.min(frames.length, 12);
                for (int index = 0; index < limit; index++) builder.append("\n at ").append(frames[index]);
                current = current.getCause();
                depth++;
            }
            // UTF-8 bytes are measured rather than characters, so the 32 768 limits below are byte
            // limits.
            byte[] bytes = builder.append('\n').toString().getBytes(Charset.forName("UTF-8"));
            File directory = new File(context.getFilesDir(), "startup-evidence");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                dropped.incrementAndGet();
                return;
            }
            File currentLog = new File(directory, "current.log");
            // A record this large would not fit even an empty file, so it is counted as dropped
            // instead of forcing a rotation.
            if (bytes.length > 32_768) {
                dropped.incrementAndGet();
                return;
            }
            // Rotate to previous.log once the current file would exceed 32 KiB.
            if (currentLog.length() + bytes.length > 32_768L) {
                // Example: current.log at 32 000 bytes plus a 900-byte record gives 32 900, so the
                // old previous.log is deleted, current.log is renamed to it and the record starts
                // a fresh file; at most two files are kept.
                File previous = new File(directory, "previous.log");
                if (previous.exists() && !previous.delete()) {
                    dropped.incrementAndGet();
                    return;
                }
                if (!currentLog.renameTo(previous)) {
                    dropped.incrementAndGet();
                    return;
                }
            }
            // Append mode keeps earlier records and adds this one at the end.
            try (FileOutputStream output = new FileOutputStream(currentLog, true)) {
                output.write(bytes);
            }
        } catch (Throwable ignored) {
            dropped.incrementAndGet();
        }
    }
}
