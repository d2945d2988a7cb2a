// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.rtsp.RtspRequest (ExoPlayer is not served by any registry here):
// an RTSP request as the message sender b_2 builds it. method is one of b_2's method numbers.
package com.google.android.exoplayer2.source.rtsp;

import android.net.Uri;

import java.util.Map;

public final class RtspRequest {
    public final Uri uri;
    public final int method;
    public final Map<String, String> headers;
    public final String body;

    public RtspRequest(Uri uri, int method, Map<String, String> headers, String body) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.body = body;
    }
}
