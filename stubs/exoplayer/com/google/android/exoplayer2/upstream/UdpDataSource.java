// Stand-in for ExoPlayer's com.google.android.exoplayer2.upstream.UdpDataSource (no registry serves
// ExoPlayer): only its nested UdpDataSourceException, the member that this project calls.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/** A data source that reads UDP datagrams. */
public final class UdpDataSource {

    /** A failure to receive from a UDP socket; errorCode is the player's I/O error code. */
    public static class UdpDataSourceException extends IOException {

        public final int errorCode;

        public UdpDataSourceException(Throwable cause, int errorCode) {
            super(cause);
            this.errorCode = errorCode;
        }
    }
}
