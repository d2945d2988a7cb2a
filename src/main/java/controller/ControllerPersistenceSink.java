package controller;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Stores the controller authority's state JSON in files/screen-runtime, replaced atomically, so a
 * restart restores owners and sessions. Sizes are bounded like the Access Link state.
 */
public final class ControllerPersistenceSink {
    public static final Charset UTF8 = Charset.forName("UTF-8");
    public final AtomicFile stateFile;

    public ControllerPersistenceSink(File filesDir) {
        if (filesDir == null) {
            throw new IllegalArgumentException("filesDir is required");
        }
        File directory = new File(filesDir, "screen-runtime");
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IllegalStateException("Controller authority state directory cannot be created");
        }
        this.stateFile = new AtomicFile(new File(directory, "runtime-controller-authority-state-v1.json"));
    }

    /** The stored state, or null when none has been written. */
    public String load() throws IOException {
        byte[] raw;
        try {
            raw = stateFile.readFully();
        } catch (FileNotFoundException missing) {
            return null;
        }
        if (raw.length == 0 || raw.length > 1048576) {
            throw new IOException("Controller authority state size is invalid");
        }
        return new String(raw, UTF8);
    }

    public void save(String json) throws IOException {
        if (json == null) {
            throw new IOException("Controller authority state is missing");
        }
        byte[] raw = json.getBytes(UTF8);
        if (raw.length == 0 || raw.length > 1048576) {
            throw new IOException("Controller authority state size is invalid");
        }
        FileOutputStream output = null;
        try {
            output = stateFile.startWrite();
            output.write(raw);
            stateFile.finishWrite(output);
        } catch (IOException writeFailure) {
            if (output != null) {
                stateFile.failWrite(output);
            }
            throw writeFailure;
        }
    }
}
