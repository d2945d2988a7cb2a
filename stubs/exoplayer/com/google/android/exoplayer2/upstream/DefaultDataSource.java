// Stand-in for ExoPlayer's com.google.android.exoplayer2.upstream.DefaultDataSource (no registry serves ExoPlayer):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;

/**
 * Reads http(s) URIs over URLConnection and file, content and android.resource URIs through the
 * ContentResolver, from the spec's position on.
 */
public final class DefaultDataSource implements DataSource {

    private final Context context;
    private TransferListener transferListener;
    private Uri uri;
    private InputStream stream;
    private Map responseHeaders = Collections.emptyMap();
    private long bytesRemaining;

    public DefaultDataSource(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        this.transferListener = transferListener;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            URLConnection connection = new URL(uri.toString()).openConnection();
            for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (dataSpec.position > 0 || dataSpec.length != -1) {
                connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-"
                        + (dataSpec.length == -1 ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1)));
            }
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code > 299) {
                    ((HttpURLConnection) connection).disconnect();
                    throw new HttpDataSource.InvalidResponseCodeException(code);
                }
            }
            responseHeaders = connection.getHeaderFields();
            stream = connection.getInputStream();
            long contentLength = connection.getContentLengthLong();
            bytesRemaining = dataSpec.length != -1 ? dataSpec.length : contentLength;
        } else {
            stream = context.getContentResolver().openInputStream(uri);
            if (stream == null) {
                throw new IOException("Cannot open " + uri);
            }
            long skipped = 0;
            while (skipped < dataSpec.position) {
                long n = stream.skip(dataSpec.position - skipped);
                if (n <= 0) {
                    throw new IOException("Position past the end of " + uri);
                }
                skipped += n;
            }
            bytesRemaining = dataSpec.length;
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return -1;
        }
        int toRead = bytesRemaining == -1 ? length : (int) Math.min(length, bytesRemaining);
        int read = stream.read(buffer, offset, toRead);
        if (read == -1) {
            return -1;
        }
        if (bytesRemaining != -1) {
            bytesRemaining -= read;
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public Map getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public void close() throws IOException {
        try {
            if (stream != null) {
                stream.close();
            }
        } finally {
            stream = null;
            uri = null;
        }
    }

    /** Makes DefaultDataSources for a context. */
    public static final class Factory implements DataSource.Factory {

        private final Context context;
        private TransferListener transferListener;

        public Factory(Context context) {
            this.context = context;
        }

        public Factory setTransferListener(TransferListener transferListener) {
            this.transferListener = transferListener;
            return this;
        }

        @Override
        public DataSource createDataSource() {
            DefaultDataSource dataSource = new DefaultDataSource(context);
            if (transferListener != null) {
                dataSource.addTransferListener(transferListener);
            }
            return dataSource;
        }
    }
}
