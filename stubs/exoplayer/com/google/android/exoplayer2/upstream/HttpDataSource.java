// Stand-in for ExoPlayer's com.google.android.exoplayer2.upstream.HttpDataSource (no registry serves ExoPlayer):
// only what the stand-in's DefaultDataSource raises for an http(s) source, written from the project's error rules.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/** A data source over HTTP. */
public interface HttpDataSource extends DataSource {

    /** A failure of an HTTP request. */
    class HttpDataSourceException extends IOException {
        public HttpDataSourceException(String message) {
            super(message);
        }
    }

    /** The server answered with a status outside 2xx. */
    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }
}
