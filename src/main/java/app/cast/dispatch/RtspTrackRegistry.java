package app.cast.dispatch;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * RTSP connection registry; holds the charset RTSP messages are encoded in.
 */
public final class RtspTrackRegistry {
    /** RTSP messages are UTF-8 text (RFC 2326 section 4). */
    public static final Charset CHARSET = StandardCharsets.UTF_8;
}
