/*
 * Persists one JSON string per file under files/screen-runtime through AtomicFile. The constructor
 * creates the directory; read returns null for a missing file and write replaces the content
 * atomically, both rejecting data that is empty or over 1 MiB in UTF-8 bytes.
 */
package app.state;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public final class AccessLinkStateStore {

    public static final Charset UTF8 = Charset.forName("UTF-8");
    public final AtomicFile stateFile;
    /** What the stored state is, for the error messages ("Access Link", "Controller authority"). */
    public final String label;

    public AccessLinkStateStore(File filesDir) {
        this(filesDir, "runtime-access-link-state-v1.json", "Access Link");
    }

    /** A store for one runtime state file, fileName, in files/screen-runtime. */
    public AccessLinkStateStore(File filesDir, String fileName, String label) {
        this.label = label;
        if (filesDir == null) {
            throw new IllegalArgumentException("filesDir is required");
        }
        File directory = new File(filesDir, "screen-runtime");
        // Rechecks isDirectory after a failed mkdirs, since another thread or process may have
        // just created it.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IllegalStateException(label + " state directory cannot be created");
        }
        this.stateFile = new AtomicFile(new File(directory, fileName));
    }

    public final String read() throws IOException {
        byte[] raw;
        try {
            // A missing file is not an error, so read returns null.
            raw = stateFile.readFully();
        } catch (FileNotFoundException missing) {
            return null;
        }
        // 1048576 is 1024 * 1024 bytes; an empty file counts as invalid, not absent.
        if (raw.length == 0 || raw.length > 1048576) {
            throw new IOException(label + " state size is invalid");
        }
        return new String(raw, UTF8);
    }

    public final void write(String json) throws IOException {
        if (json == null) {
            throw new IOException(label + " state is missing");
        }
        byte[] raw = json.getBytes(UTF8);
        // The limit is on encoded bytes, so non-ASCII text reaches it with fewer characters.
        if (raw.length == 0 || raw.length > 1048576) {
            throw new IOException(label + " state size is invalid");
        }
        FileOutputStream output = null;
        try {
            output = stateFile.startWrite();
            output.write(raw);
            stateFile.finishWrite(output);
        } catch (IOException writeFailure) {
            if (output != null) {
                // failWrite discards the partial new file and keeps the previous state before the
                // exception is rethrown.
                stateFile.failWrite(output);
            }
            throw writeFailure;
        }
    }
}
