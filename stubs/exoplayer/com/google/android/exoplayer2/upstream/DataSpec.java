// Stand-in for ExoPlayer's com.google.android.exoplayer2.upstream.DataSpec (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.util.Collections;
import java.util.Map;

/** Where and what to load: a URI, a byte range and the request to make. */
public final class DataSpec {

    public final Uri uri;

    /** 1 GET, 2 POST, 3 HEAD. */
    public final int httpMethod;

    public final byte[] httpBody;

    public final Map<String, String> httpRequestHeaders;

    public final long position;

    /** The number of bytes, or -1 when unbounded. */
    public final long length;

    public final String key;

    public final int flags;

    public DataSpec(Uri uri, int httpMethod, byte[] httpBody, Map<String, String> httpRequestHeaders, long position, long length, String key, int flags) {
        this.uri = uri;
        this.httpMethod = httpMethod;
        this.httpBody = httpBody;
        this.httpRequestHeaders = httpRequestHeaders == null ? Collections.emptyMap() : Collections.unmodifiableMap(httpRequestHeaders);
        this.position = position;
        this.length = length;
        this.key = key;
        this.flags = flags;
    }
}
