package app.cast.dispatch;

import java.util.regex.Pattern;

import collect.MediaSession;
import collect.SessionProvider;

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

    /** The request line and the status line under the names the message reader uses. */
    public static final Pattern REQUEST_LINE = START_LINE_PATTERN;
    public static final Pattern RESPONSE_LINE = ALTERNATE_START_LINE_PATTERN;
    /** Joins the lines of a message body. */
    public static final String HEADER_SEPARATOR = "\r\n";
    /** RTSP method names by method number (1 ANNOUNCE ... 12 TEARDOWN). */
    private static final String[] METHOD_NAMES = {"", "ANNOUNCE", "DESCRIBE", "GET_PARAMETER", "OPTIONS", "PAUSE", "PLAY",
            "PLAY_NOTIFY", "RECORD", "REDIRECT", "SETUP", "SET_PARAMETER", "TEARDOWN"};

    private LinePatterns() {
    }

    public static String methodName(int method) {
        if (method < 1 || method >= METHOD_NAMES.length) {
            throw new IllegalStateException("unknown RTSP method " + method);
        }
        return METHOD_NAMES[method];
    }

    /** The number of a request's method; a name RTSP doesn't have is rejected. */
    public static int validateVersion(String method) {
        for (int i = 1; i < METHOD_NAMES.length; i++) {
            if (METHOD_NAMES[i].equals(method)) {
                return i;
            }
        }
        throw new IllegalArgumentException("unknown RTSP method " + method);
    }

    /** The methods of a Public header ("OPTIONS, DESCRIBE, ..."); none when the header is absent. */
    public static MediaSession<Integer> parseMethods(String publicHeader) {
        SessionProvider<Integer> methods = new SessionProvider<>();
        if (publicHeader != null) {
            for (String method : publicHeader.split(",\\s?")) {
                methods.add(validateVersion(method.trim()));
            }
        }
        return methods.build();
    }
}
