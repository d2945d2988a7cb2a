/*
 * Matches names by the file sink's prefix and extension, ignoring the directory, and is used to
 * list files for cleanup.
 */
package app.receiver.log;

import java.io.File;
import java.io.FilenameFilter;

/** Selects the receiver's JSON-lines log files. */
public final class ReceiverLogFilter implements FilenameFilter {

    @Override
    public boolean accept(File d, String name) {
        return name.startsWith(JsonLinesFileSink.JSONL_FILE_PREFIX)
                && name.endsWith(JsonLinesFileSink.JSONL_FILE_EXTENSION);
    }
}
