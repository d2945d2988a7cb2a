package app.cast.dispatch;

import java.util.regex.Pattern;

/**
 * The line patterns of RTSP messages (RFC 2326) that the RTSP message parsers match: request line,
 * status line and the Content-Length header.
 */
public final class LinePatterns {
    /** Request line, e.g. {@code OPTIONS rtsp://host/stream RTSP/1.0}. */
    public static final Pattern START_LINE_PATTERN = Pattern.compile("([A-Z_]+) (.*) RTSP/1\\.0");
    /** Status line, e.g. {@code RTSP/1.0 200 OK}. */
    public static final Pattern ALTERNATE_START_LINE_PATTERN = Pattern.compile("RTSP/1\\.0 (\\d+) (.+)");
    public static final Pattern CONTENT_LENGTH_PATTERN = Pattern.compile("Content-Length:\\s?(\\d+)",
            Pattern.CASE_INSENSITIVE);

    private LinePatterns() {
    }
}
