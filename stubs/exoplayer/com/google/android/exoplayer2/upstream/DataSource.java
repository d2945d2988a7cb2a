// Stand-in for ExoPlayer's com.google.android.exoplayer2.upstream.DataSource (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;

import loader.DataReader;

/** Reads bytes from a source: open, read until -1, close. */
public interface DataSource extends DataReader {

    void addTransferListener(TransferListener transferListener);

    /** Opens the source; the number of bytes that can be read, or -1 when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to length bytes; the count read, or -1 at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    Uri getUri();

    Map getResponseHeaders();

    void close() throws IOException;

    /** Makes data sources. */
    interface Factory {
        DataSource createDataSource();
    }
}
