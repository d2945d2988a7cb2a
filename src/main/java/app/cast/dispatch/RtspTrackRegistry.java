package app.cast.dispatch;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * RTSP connection registry; holds the charset RTSP messages are encoded in.
 */
public final class RtspTrackRegistry {
    /** RTSP messages are UTF-8 text (RFC 2326 section 4). */
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    /** As the media period's track-load callback sees it: set once the period is released. */
    public boolean closed;
    /** The RTSP client's message handler the period's loads report to. */
    public com.google.android.exoplayer2.source.rtsp.a_2 connection;
}
