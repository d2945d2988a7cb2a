/*
 * Closeable handle for a file. On the first close it optionally deletes the file and then passes
 * it to a handler's releaseFile; later closes return at once.
 */
package app.image;

import cast.extension.CastHandler;

import java.io.Closeable;
import java.io.File;

public final class TempFileHandle implements Closeable {
    public final File file;
    public final String label;
    public final boolean deleteOnClose;
    public final CastHandler callback;
    public boolean closed;

    public TempFileHandle(File file, String label, boolean deleteOnClose, CastHandler callback) {
        this.file = file;
        // A null label is stored as an empty string, so label is never null.
        if(label == null) {
            label = "";
        }

        this.label = label;
        this.deleteOnClose = deleteOnClose;
        this.callback = callback;
    }

    public final void close() {
        // The closed flag is checked and set under the lock, so only one caller runs the deletion
        // and the callback.
        synchronized(this) {
            if(this.closed) {
                return;
            }

            this.closed = true;
        }

        if(this.deleteOnClose && this.file.exists()) {
            this.file.delete();
        }

        CastHandler handler = this.callback;
        if(handler != null) {
            handler.releaseFile(this.file);
        }

    }
}
