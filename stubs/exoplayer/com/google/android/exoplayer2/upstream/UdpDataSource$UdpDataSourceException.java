// Stand-in for ExoPlayer's com.google.android.exoplayer2.upstream.UdpDataSource.UdpDataSourceException (no registry serves
// ExoPlayer, and this tree names the nested class by its binary name): only the members that this project calls.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/** A failure to receive from a UDP socket; errorCode is the player's I/O error code. */
public class UdpDataSource$UdpDataSourceException extends IOException {

    public final int errorCode;

    public UdpDataSource$UdpDataSourceException(Throwable cause, int errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }
}
