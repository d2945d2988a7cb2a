// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.rtsp.RtspAuthenticationInfo (ExoPlayer is not served by
// any registry here): a server's authentication challenge (WWW-Authenticate) as the RTSP client keeps it.
package com.google.android.exoplayer2.source.rtsp;

public final class RtspAuthenticationInfo {
    /** 1 basic, 2 digest. */
    public final int scheme;
    public final String realm;
    public final String nonce;
    public final String opaque;

    public RtspAuthenticationInfo(int scheme, String realm, String nonce, String opaque) {
        this.scheme = scheme;
        this.realm = realm;
        this.nonce = nonce;
        this.opaque = opaque;
    }
}
